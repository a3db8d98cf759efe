/*
 * Runs the selector loop for the TCP channels. A connectable key finishes the connect that
 * TCPOutput started, and a readable key turns the bytes read into a segment for the device, using
 * the connection's shared sequence state. The TCPConnection attached to each key links the two
 * threads; either thread may close it, and closing the channel cancels the key.
 */
package com.example.VnProjectDemo;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.example.VnProjectDemo.Packet.TCPHeader.ACK;
import static com.example.VnProjectDemo.Packet.TCPHeader.FIN;
import static com.example.VnProjectDemo.Packet.TCPHeader.PSH;
import static com.example.VnProjectDemo.Packet.TCPHeader.RST;

/**
 * Finishes the connects that TCPOutput started, answering the device's SYN, or its RST when the
 * connect fails, and turns what each channel reads into segments to the device; when the far end
 * closes, the device gets a FIN.
 */
public class TCPInput implements Runnable {
    private static final String TAG = "vnet";
    /**
     * 40 bytes are left free at the start of each buffer for the headers written later.
     */
    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.TCP_HEADER_SIZE;
    /** The tun's MTU, as LocalVPNService sets it. */
    private static final int MTU = 1400;

    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;

    public TCPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                // The timeout lets channels registered meanwhile by TCPOutput join the next select.
                if (selector.select(10) == 0) {
                    continue;
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // Removed so the key is handled again only when it is selected anew.
                    keys.remove();
                    TCPConnection connection = (TCPConnection) key.attachment();
                    try {
                        if (key.isValid() && key.isConnectable()) {
                            finishConnect(connection, key);
                        } else if (key.isValid() && key.isReadable()) {
                            read(connection, key);
                        }
                    } catch (CancelledKeyException e) {
                        // Closed by TCPOutput meanwhile
                    }
                }
            }
        } catch (IOException | ClosedSelectorException e) {
            Log.i(TAG, "TCPInput stopping: " + e);
        }
    }

    private void finishConnect(TCPConnection connection, SelectionKey key) {
        try {
            // false means the connect is still pending, and the key stays interested in
            // OP_CONNECT.
            if (connection.channel.finishConnect()) {
                connection.connected(outputQueue, key);
            }
        } catch (IOException e) {
            connection.send(outputQueue, RST | ACK);
            connection.close();
        }
    }

    private void read(TCPConnection connection, SelectionKey key) {
        ByteBuffer buffer = ByteBufferPool.acquire();
        // The payload goes after the header space, and the limit caps it at 1360 bytes so the
        // whole packet fits the MTU.
        buffer.position(HEADER_SIZE).limit(MTU);
        int read;
        try {
            read = connection.channel.read(buffer);
        } catch (IOException e) {
            // The acquired buffer carries the RST instead of going back to the pool.
            connection.send(outputQueue, buffer, RST | ACK, 0);
            connection.close();
            return;
        }
        buffer.limit(buffer.capacity());
        if (read == -1) {
            // At end of stream the key stops selecting, and CLOSE_WAIT tells TCPOutput that the
            // device's FIN needs only an ACK.
            key.interestOps(0);
            connection.status = TCPConnection.Status.CLOSE_WAIT;
            connection.send(outputQueue, buffer, FIN | ACK, 0);
        } else if (read > 0) {
            // Inside send, the bytes read advance our sequence number.
            connection.send(outputQueue, buffer, PSH | ACK, read);
        } else {
            // Nothing was read, so the buffer goes back to the pool.
            ByteBufferPool.release(buffer);
        }
    }
}
