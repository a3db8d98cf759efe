package com.example.VnProjectDemo;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Buffers of VnetClass.BUFFER_SIZE bytes, shared by the tun threads and the workers. They are heap
 * buffers, because VPNRunnable hands their array() to the native library.
 */
public class ByteBufferPool {
    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(VnetClass.BUFFER_SIZE);
        }
        // Cleared here as well as on release, so a buffer always comes out with position 0 and
        // limit at its capacity.
        buffer.clear();
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        buffer.clear();
        pool.offer(buffer);
    }

    /**
     * Drops only the pooled buffers; buffers out on loan can still be released back afterwards.
     */
    public static void clear() {
        pool.clear();
    }
}
