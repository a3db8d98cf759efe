package com.example.VnProjectDemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A TCP connection of the device that TCPOutput and TCPInput relay over a SocketChannel: its state
 * and the sequence numbers on the device's side. The connections are kept in one table, keyed by
 * destination and source; one evicted from it is closed.
 */
class TCPConnection {
    enum Status { SYN_SENT, ESTABLISHED, CLOSE_WAIT, LAST_ACK }

    private static final int MAX_CONNECTIONS = 50;
    /**
     * Both TCPOutput and TCPInput reach the table, so every access holds its monitor.
     */
    private static final LRUCache<String, TCPConnection> table =
            new LRUCache<>(MAX_CONNECTIONS, eldest -> ((TCPConnection) eldest.getValue()).closeChannel());

    final String key;
    final SocketChannel channel;
    /** The device's SYN, from which the headers of the segments to the device are written. */
    private final Packet referencePacket;
    volatile Status status = Status.SYN_SENT;
    /** The next sequence number that we send, and the next one that we expect from the device. */
    private long mySequence;
    private long myAcknowledgement;

    /**
     * The constructor enters the connection in the table, so a failed setup must call close() to
     * take it out again.
     */
    TCPConnection(String key, SocketChannel channel, Packet syn, long initialSequence) {
        this.key = key;
        this.channel = channel;
        this.referencePacket = syn;
        this.mySequence = initialSequence;
        // The device's SYN takes one sequence number: SYN 1000 is acknowledged as 1001, and
        // 0xFFFFFFFF wraps to 0.
        this.myAcknowledgement = (syn.tcpHeader.sequenceNumber + 1) & 0xFFFFFFFFL;
        synchronized (table) {
            table.put(key, this);
        }
    }

    static TCPConnection get(String key) {
        synchronized (table) {
            return table.get(key);
        }
    }

    /** The channel is connected: answers the device's SYN and starts reading. */
    void connected(ConcurrentLinkedQueue<ByteBuffer> outputQueue, SelectionKey key) {
        // Set before the SYN-ACK goes out, so relay does not drop the device's answer as arriving
        // during SYN_SENT.
        status = Status.ESTABLISHED;
        send(outputQueue, Packet.TCPHeader.SYN | Packet.TCPHeader.ACK);
        // Replaces the connect interest with read.
        key.interestOps(SelectionKey.OP_READ);
    }

    /**
     * Synchronized with send so a segment never carries a half-updated acknowledgement.
     */
    synchronized void acknowledge(int length) {
        myAcknowledgement = (myAcknowledgement + length) & 0xFFFFFFFFL;
    }

    void send(ConcurrentLinkedQueue<ByteBuffer> outputQueue, int flags) {
        send(outputQueue, ByteBufferPool.acquire(), flags, 0);
    }

    /**
     * Sends the device a segment whose payload already follows the headers' place in buffer; SYN,
     * FIN and the payload advance our sequence number.
     */
    synchronized void send(ConcurrentLinkedQueue<ByteBuffer> outputQueue, ByteBuffer buffer, int flags,
                           int payloadSize) {
        referencePacket.writeTCPReply(buffer, flags, mySequence, myAcknowledgement, payloadSize);
        // SYN and FIN each take one number: FIN|ACK at 5000 leaves 5001, and a 100-byte payload
        // adds 100.
        int control = (flags & (Packet.TCPHeader.SYN | Packet.TCPHeader.FIN)) != 0 ? 1 : 0;
        mySequence = (mySequence + payloadSize + control) & 0xFFFFFFFFL;
        outputQueue.offer(buffer);
    }

    void close() {
        synchronized (table) {
            table.remove(key);
        }
        closeChannel();
    }

    /**
     * Iterates over a copy because close() removes entries; the monitor is reentrant for close().
     */
    static void closeAll() {
        synchronized (table) {
            for (TCPConnection connection : new ArrayList<>(table.values())) {
                connection.close();
            }
        }
    }

    private void closeChannel() {
        try {
            channel.close();
        } catch (IOException e) {
            // Ignore
        }
    }
}
