package com.example.VnProjectDemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tun.ShadowTunBuilder;

/**
 * LocalVPNService started as switching on starts it, routing what the device writes into the tun
 * stand-in through its own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVPNServiceTest {
    private static final String NAME = "peer.overlay.example.vnetdemo.example";
    private static final String TUN_DNS = "208.67.222.222";

    private Context app;
    private LocalVPNService service;
    private String vip;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fqdn)).setText("peer.overlay.example");
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        vip = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getString("vip", null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        if (LocalVPNService.isRunning()) {
            service.cleanup();
        }
    }

    /** The DNS message of a reply read from the tun, after checking its headers against the query. */
    private ByteBuffer dnsReply(byte[] query) throws Exception {
        byte[] reply = ShadowTunBuilder.read(3000);
        assertTrue("a reply on the tun", reply != null);
        TestSupport.assertChecksums(reply);
        ByteBuffer in = ByteBuffer.wrap(query), out = ByteBuffer.wrap(reply);
        assertEquals(in.getInt(12), out.getInt(16));
        assertEquals(in.getInt(16), out.getInt(12));
        assertEquals(in.getShort(20), out.getShort(22));
        assertEquals(in.getShort(22), out.getShort(20));
        assertEquals(in.getShort(28), out.getShort(28));
        return ByteBuffer.wrap(Arrays.copyOfRange(reply, 28, reply.length));
    }

    @Test
    public void overlayQueriesAreAnsweredByTheNativeLibrary() throws Exception {
        byte[] a = TestSupport.dnsQuery(vip, 40001, TUN_DNS, 0x1234, NAME, LocalVPNService.A);
        ShadowTunBuilder.write(a);
        ByteBuffer dns = dnsReply(a);
        assertEquals(1, dns.getShort(6));
        byte[] address = Arrays.copyOfRange(dns.array(), dns.limit() - 4, dns.limit());
        assertEquals(vip, InetAddress.getByAddress(address).getHostAddress());

        byte[] aaaa = TestSupport.dnsQuery(vip, 40002, TUN_DNS, 0x1235, NAME, LocalVPNService.AAAA);
        ShadowTunBuilder.write(aaaa);
        dns = dnsReply(aaaa);
        assertEquals(0, dns.getShort(6));
        assertEquals(0, dns.getShort(2) & 0x000F);

        String[] octets = vip.split("\\.");
        String reverse = octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".in-addr.arpa";
        byte[] ptr = TestSupport.dnsQuery(vip, 40003, TUN_DNS, 0x1236, reverse, LocalVPNService.PTR);
        ShadowTunBuilder.write(ptr);
        dns = dnsReply(ptr);
        assertEquals(1, dns.getShort(6));
        assertTrue(new String(dns.array(), 0).contains("\u0004peer\u0007overlay\u0007example\u0008vnetdemo"));
    }

    @Test
    public void unknownOverlayNameGetsNoAnswerAndTheDreToast() throws Exception {
        ShadowTunBuilder.write(TestSupport.dnsQuery(vip, 40004, TUN_DNS, 7, "nobody.overlay.example", LocalVPNService.A));
        assertTrue(TestSupport.idleUntil(() -> "そのようなFQDNは存在しません。".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowTunBuilder.read(200));
    }

    @Test
    public void packetForAVipComesBackThroughTheCapture() throws Exception {
        byte[] packet = TestSupport.udpPacket(vip, 5000, vip, 5001, "hello".getBytes());
        ShadowTunBuilder.write(packet);
        assertArrayEquals(packet, ShadowTunBuilder.read(3000));
    }

    @Test
    public void otherDnsIsForwardedAndItsAnswerComesBack() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
            server.setSoTimeout(3000);
            byte[] query = TestSupport.dnsQuery(vip, 40005, "127.0.0.1", 0x4242, "example.org", LocalVPNService.A);
            ShadowTunBuilder.write(query);
            DatagramPacket received = new DatagramPacket(new byte[512], 512);
            server.receive(received);
            assertArrayEquals(Arrays.copyOfRange(query, 28, query.length),
                    Arrays.copyOf(received.getData(), received.getLength()));
            byte[] answer = Arrays.copyOf(received.getData(), received.getLength());
            answer[2] |= 0x80;
            server.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));

            assertArrayEquals(answer, dnsReply(query).array());
        }
    }

    @Test
    public void stopCallStopsTheWorkersAndSendsTunStop() throws Exception {
        AtomicBoolean tunStop = TestSupport.localBroadcast(app, MainActivity.BROADCAST_TUN_STOP);
        new VnetClass().StopTun();

        assertTrue(TestSupport.idleUntil(tunStop::get));
        Field executor = LocalVPNService.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(service)).awaitTermination(2, TimeUnit.SECONDS));
        assertFalse(LocalVPNService.isRunning());
    }

    @Test
    public void destroyedServiceNoLongerAnswersStopCall() {
        service.onDestroy();
        new VnetClass().StopTun();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
