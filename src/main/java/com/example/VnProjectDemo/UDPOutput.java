/*
 * Forwards UDP packets on one thread. It looks up a channel by destination address, destination
 * port and source port, and opens one on first use. The first packet of each pair is attached to
 * the channel's registration for UDPInput. Every packet's buffer returns to the pool once its
 * payload is written or the write fails.
 */
package com.example.VnProjectDemo;

import android.net.VpnService;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the payload of each UDP packet from the tun to its destination, over one protected,
 * non-blocking DatagramChannel per source and destination pair. Each channel is registered on the
 * selector with the first packet of its pair, from which UDPInput writes the answers.
 */
public class UDPOutput implements Runnable {
    private static final String TAG = "vnet";
    private static final int MAX_CHANNELS = 50;

    private final ConcurrentLinkedQueue<Packet> inputQueue;
    private final Selector selector;
    private final VpnService vpnService;
    private final LRUCache<String, DatagramChannel> channels =
            new LRUCache<>(MAX_CHANNELS, eldest -> close((Closeable) eldest.getValue()));

    public UDPOutput(ConcurrentLinkedQueue<Packet> inputQueue, Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                Packet packet = inputQueue.poll();
                if (packet == null) {
                    Thread.sleep(10);
                    continue;
                }
                String key = packet.ip4Header.destinationAddress.getHostAddress() + ":"
                        + packet.udpHeader.destinationPort + ":" + packet.udpHeader.sourcePort;
                DatagramChannel channel = channels.get(key);
                try {
                    if (channel == null) {
                        channel = DatagramChannel.open();
                        // Stored before set-up, so that a failure below can remove and close it by
                        // key.
                        channels.put(key, channel);
                        vpnService.protect(channel.socket());
                        // Connecting fixes the peer, so the channel reads datagrams only from that
                        // destination, and UDPInput can use read.
                        channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress,
                                packet.udpHeader.destinationPort));
                        // Non-blocking mode is required before the channel is registered with a
                        // selector.
                        channel.configureBlocking(false);
                        // The attached packet's headers are used later, but its buffer is still
                        // released below.
                        channel.register(selector, SelectionKey.OP_READ, packet);
                    }
                    while (packet.backingBuffer.hasRemaining()) {
                        channel.write(packet.backingBuffer);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "UDPOutput: " + key + ": " + e);
                    // A failing channel is closed and dropped, so the next packet of the pair
                    // opens a new one.
                    close(channels.remove(key));
                }
                ByteBufferPool.release(packet.backingBuffer);
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "UDPOutput stopping");
        } finally {
            // Closes every cached channel when the thread stops.
            for (DatagramChannel channel : channels.values()) {
                close(channel);
            }
        }
    }

    /**
     * null is accepted, since remove may find no entry.
     */
    private static void close(Closeable channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            // Ignore
        }
    }
}
