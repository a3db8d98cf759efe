/*
 * Runs the selector loop for the UDP channels. Each datagram read is placed after reserved header
 * space and wrapped using the packet attached at registration, so the reply's addresses and ports
 * are that packet's, swapped.
 */
package com.example.VnProjectDemo;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the answers on the channels that UDPOutput registered, and puts each one, as an IPv4/UDP
 * packet back to the sender of the packet that opened its channel, into networkToDeviceQueue.
 */
public class UDPInput implements Runnable {
    private static final String TAG = "vnet";
    /**
     * 28 bytes are reserved for the IPv4 and UDP headers.
     */
    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.UDP_HEADER_SIZE;

    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;

    public UDPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                // The timeout lets channels registered meanwhile by UDPOutput join the next select.
                if (selector.select(10) == 0) {
                    continue;
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (key.isValid() && key.isReadable()) {
                        ByteBuffer buffer = ByteBufferPool.acquire();
                        buffer.position(HEADER_SIZE);
                        try {
                            // A read on a datagram channel takes one datagram, and bytes that do
                            // not fit the buffer are dropped.
                            int read = ((DatagramChannel) key.channel()).read(buffer);
                            if (read > 0) {
                                ((Packet) key.attachment()).writeUDPReply(buffer, read);
                                outputQueue.offer(buffer);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "UDPInput: " + e);
                            // The failing channel stops being selected, and the loop goes on with
                            // the rest.
                            key.cancel();
                        }
                    }
                }
            }
        } catch (IOException | ClosedSelectorException e) {
            Log.i(TAG, "UDPInput stopping: " + e);
        }
    }
}
