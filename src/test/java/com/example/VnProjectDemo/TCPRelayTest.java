package com.example.VnProjectDemo;

import static com.example.VnProjectDemo.Packet.TCPHeader.ACK;
import static com.example.VnProjectDemo.Packet.TCPHeader.FIN;
import static com.example.VnProjectDemo.Packet.TCPHeader.PSH;
import static com.example.VnProjectDemo.Packet.TCPHeader.RST;
import static com.example.VnProjectDemo.Packet.TCPHeader.SYN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * TCPOutput and TCPInput as LocalVPNService creates them, on segments to a server of the test's own
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPRelayTest {
    private static final String DEVICE = "198.18.0.7";

    private final ConcurrentLinkedQueue<Packet> deviceToNetwork = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ByteBuffer> networkToDevice = new ConcurrentLinkedQueue<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private Selector selector;

    @Before
    public void setUp() throws Exception {
        selector = Selector.open();
        LocalVPNService service = Robolectric.buildService(LocalVPNService.class).get();
        executor.submit(new TCPInput(networkToDevice, selector));
        executor.submit(new TCPOutput(deviceToNetwork, networkToDevice, selector, service));
    }

    @After
    public void tearDown() throws Exception {
        executor.shutdownNow();
        selector.close();
    }

    private void send(int port, int flags, long seq, long ack, byte[] payload) throws Exception {
        ByteBuffer buffer = ByteBufferPool.acquire();
        buffer.put(TestSupport.ipHeader(DEVICE, "127.0.0.1", 6, 20 + payload.length).array(), 0, 20)
                .putShort((short) 40000).putShort((short) port).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 0xFFFF).putInt(0).put(payload).flip();
        deviceToNetwork.offer(new Packet(buffer));
    }

    /** The next segment to the device, checked for its checksums; its buffer is left at the payload. */
    private Packet receive() throws Exception {
        for (int i = 0; i < 300; i++) {
            ByteBuffer buffer = networkToDevice.poll();
            if (buffer != null) {
                buffer.flip();
                TestSupport.assertChecksums(Arrays.copyOf(buffer.array(), buffer.limit()));
                Packet packet = new Packet(buffer);
                assertEquals(InetAddress.getByName(DEVICE), packet.ip4Header.destinationAddress);
                assertEquals(40000, packet.tcpHeader.destinationPort);
                return packet;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no segment to the device");
    }

    @Test
    public void dnsOverTcpGoesThroughAWholeConnection() throws Exception {
        byte[] query = {0, 5, 'q', 'u', 'e', 'r', 'y'};
        byte[] answer = {0, 6, 'a', 'n', 's', 'w', 'e', 'r'};
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<byte[]> served = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] received = new byte[in.readUnsignedShort()];
                    in.readFully(received);
                    new DataOutputStream(socket.getOutputStream()).write(answer);
                    return received;
                }
            });
            int port = server.getLocalPort();

            send(port, SYN, 1000, 0, new byte[0]);
            Packet synAck = receive();
            assertEquals(SYN | ACK, synAck.tcpHeader.flags);
            assertEquals(1001, synAck.tcpHeader.acknowledgementNumber);
            long seq = synAck.tcpHeader.sequenceNumber + 1;

            send(port, ACK, 1001, seq, new byte[0]);
            send(port, PSH | ACK, 1001, seq, query);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            Packet segment;
            do {
                segment = receive();
                if (segment.tcpHeader.is(PSH)) {
                    assertEquals(seq + data.size(), segment.tcpHeader.sequenceNumber);
                    data.write(segment.backingBuffer.array(), 40, segment.backingBuffer.remaining());
                } else if (!segment.tcpHeader.is(FIN)) {
                    assertEquals(ACK, segment.tcpHeader.flags);
                    assertEquals(1001 + query.length, segment.tcpHeader.acknowledgementNumber);
                }
            } while (!segment.tcpHeader.is(FIN));
            assertArrayEquals(Arrays.copyOfRange(query, 2, query.length), served.get());
            assertArrayEquals(answer, data.toByteArray());

            long end = segment.tcpHeader.sequenceNumber + 1;
            send(port, FIN | ACK, 1001 + query.length, end, new byte[0]);
            Packet last;
            do {
                last = receive();
            } while (last.tcpHeader.acknowledgementNumber != 1001 + query.length + 1);
            assertEquals(ACK, last.tcpHeader.flags);
            for (int i = 0; i < 100 && TCPConnection.get("127.0.0.1:" + port + ":40000") != null; i++) {
                Thread.sleep(10);
            }
            assertEquals(null, TCPConnection.get("127.0.0.1:" + port + ":40000"));
        }
    }

    @Test
    public void synToAClosedPortIsReset() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        send(port, SYN, 5000, 0, new byte[0]);
        Packet reset = receive();
        assertNotNull(reset.tcpHeader);
        assertTrue(reset.tcpHeader.is(RST));
        assertEquals(5001, reset.tcpHeader.acknowledgementNumber);
    }
}
