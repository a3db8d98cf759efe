/*
 * Consumes parsed TCP packets from the tun on one thread and drives each connection through
 * TCPConnection's shared table. A missing entry means either a new SYN or a stray segment, and an
 * existing entry gets its data written and acknowledged. Replies to the device go onto outputQueue
 * as finished buffers. Connects are left to TCPInput's selector, which shares the SelectionKey and
 * the connection's status with this thread.
 */
package com.example.VnProjectDemo;

import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.example.VnProjectDemo.Packet.TCPHeader.ACK;
import static com.example.VnProjectDemo.Packet.TCPHeader.FIN;
import static com.example.VnProjectDemo.Packet.TCPHeader.RST;
import static com.example.VnProjectDemo.Packet.TCPHeader.SYN;

/**
 * Relays the device's TCP segments: a SYN opens a protected, non-blocking SocketChannel to the
 * destination (TCPInput answers SYN-ACK once it is connected), data is written to the channel and
 * acknowledged, and FIN and RST close the connection.
 */
public class TCPOutput implements Runnable {
    private static final String TAG = "vnet";

    private final ConcurrentLinkedQueue<Packet> inputQueue;
    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;
    private final VpnService vpnService;
    /**
     * Source of each connection's initial sequence number.
     */
    private final Random random = new Random();

    public TCPOutput(ConcurrentLinkedQueue<Packet> inputQueue, ConcurrentLinkedQueue<ByteBuffer> outputQueue,
                     Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                Packet packet = inputQueue.poll();
                if (packet == null) {
                    // Polls every 10 ms while the queue is empty; an interrupt during the sleep
                    // ends the loop.
                    Thread.sleep(10);
                    continue;
                }
                // Keyed by destination address, destination port and source port; the source
                // address is not part of the key.
                String key = packet.ip4Header.destinationAddress.getHostAddress() + ":"
                        + packet.tcpHeader.destinationPort + ":" + packet.tcpHeader.sourcePort;
                TCPConnection connection = TCPConnection.get(key);
                try {
                    if (connection == null) {
                        accept(key, packet);
                    } else {
                        relay(connection, packet);
                    }
                } catch (IOException e) {
                    // Only relay throws here, because accept answers its own failures.
                    Log.w(TAG, "TCPOutput: " + key + ": " + e);
                    if (connection != null) {
                        connection.send(outputQueue, RST | ACK);
                        connection.close();
                    }
                }
                // Replies are written from parsed header fields only, so every buffer is released
                // after its packet is handled, SYNs included.
                ByteBufferPool.release(packet.backingBuffer);
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "TCPOutput stopping");
        } finally {
            // However the loop ends, every open connection is closed.
            TCPConnection.closeAll();
        }
    }

    /** A segment with no connection: a SYN opens one, anything else but a RST is reset. */
    private void accept(String key, Packet packet) throws IOException {
        Packet.TCPHeader tcp = packet.tcpHeader;
        if (!tcp.is(SYN)) {
            if (!tcp.is(RST)) {
                ByteBuffer buffer = ByteBufferPool.acquire();
                // Acknowledges everything the stray segment carried: sequence 1000 with 100 bytes
                // and FIN gives 1101. The reset's own sequence is the segment's acknowledgement
                // number.
                long end = tcp.sequenceNumber + packet.backingBuffer.remaining() + (tcp.is(FIN) ? 1 : 0);
                packet.writeTCPReply(buffer, RST | ACK, tcp.acknowledgementNumber, end, 0);
                outputQueue.offer(buffer);
            }
            return;
        }
        SocketChannel channel = SocketChannel.open();
        // Created, and so put in the table, before the connect, so that segments arriving
        // meanwhile find it in SYN_SENT.
        TCPConnection connection = new TCPConnection(key, channel, packet, random.nextInt() & 0xFFFFFFFFL);
        try {
            channel.configureBlocking(false);
            // protect keeps this socket's traffic out of the VPN, so it is not routed back into
            // the tun.
            vpnService.protect(channel.socket());
            // A non-blocking connect returns true only if it completed at once; in that case the
            // SYN-ACK is sent here.
            boolean connected = channel.connect(
                    new InetSocketAddress(packet.ip4Header.destinationAddress, tcp.destinationPort));
            // OP_CONNECT lets TCPInput finish a pending connect, and the attachment is how it
            // finds the connection.
            SelectionKey selectionKey = channel.register(selector, SelectionKey.OP_CONNECT, connection);
            if (connected) {
                connection.connected(outputQueue, selectionKey);
            }
        } catch (IOException e) {
            // On failure the device gets a reset and the entry leaves the table.
            connection.send(outputQueue, RST | ACK);
            connection.close();
        }
    }

    private void relay(TCPConnection connection, Packet packet) throws IOException {
        Packet.TCPHeader tcp = packet.tcpHeader;
        ByteBuffer payload = packet.backingBuffer;
        int payloadSize = payload.remaining();
        if (tcp.is(RST)) {
            connection.close();
            return;
        }
        // Segments that arrive before the connect completes, and repeated SYNs, are dropped
        // without a reply.
        if (connection.status == TCPConnection.Status.SYN_SENT || tcp.is(SYN)) {
            return;
        }
        // Our FIN was already sent, so the device's next segment, its last ACK, ends the
        // connection.
        if (connection.status == TCPConnection.Status.LAST_ACK) {
            connection.close();
            return;
        }
        if (payloadSize > 0) {
            // A non-blocking write may take only part of the payload, so it repeats until all of
            // it is sent.
            while (payload.hasRemaining()) {
                connection.channel.write(payload);
            }
            // The next segment sent to the device then acknowledges these bytes.
            connection.acknowledge(payloadSize);
        }
        if (tcp.is(FIN)) {
            // A FIN takes one sequence number.
            connection.acknowledge(1);
            // If the far end has closed too, an ACK ends the connection; otherwise our FIN is sent
            // and the device's last ACK is awaited in LAST_ACK.
            if (connection.status == TCPConnection.Status.CLOSE_WAIT) {
                connection.send(outputQueue, ACK);
                connection.close();
            } else {
                connection.status = TCPConnection.Status.LAST_ACK;
                connection.send(outputQueue, FIN | ACK);
            }
        } else if (payloadSize > 0) {
            // Data without a FIN gets a bare ACK; segments with neither, such as the device's own
            // ACKs, get no reply.
            connection.send(outputQueue, ACK);
        }
    }
}
