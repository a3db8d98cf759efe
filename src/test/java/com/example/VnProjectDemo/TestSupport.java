package com.example.VnProjectDemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Packets as the phone sends them, what the native library prints, and a fresh process's state. */
final class TestSupport {
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int dup(int fd);

        int dup2(int from, int to);

        int creat(String path, int mode);

        int close(int fd);
    }

    /**
     * Robolectric keeps one class loader for every test, so static state that a new process of the
     * app starts without is put back, and VPN consent is given.
     */
    static void freshProcess() throws ReflectiveOperationException {
        setStatic(ReqCheckTimer.class, "vip", "");
        setStatic(LocalVPNService.class, "isRunning", false);
        Timer.pendingIntent = null;
        Timer.alarmManager = null;
        Timer.isAM = false;
        Timer.tickCount = 0;
        VnetClass.adch = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowVpnService.setPrepareResult(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What the native library writes on stderr while action runs. */
    static String nativeStderr(ThrowingRunnable action) throws Throwable {
        File log = File.createTempFile("native", ".log");
        int saved = LibC.INSTANCE.dup(2);
        int fd = LibC.INSTANCE.creat(log.getPath(), 0600);
        LibC.INSTANCE.dup2(fd, 2);
        LibC.INSTANCE.close(fd);
        try {
            action.run();
        } finally {
            LibC.INSTANCE.dup2(saved, 2);
            LibC.INSTANCE.close(saved);
        }
        return Files.readString(log.toPath());
    }

    /** A flag that the delivery of the app's local broadcast of action sets. */
    static AtomicBoolean localBroadcast(Context context, String action) {
        AtomicBoolean received = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper until condition holds, for work that other threads post to it. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    static byte[] dnsQuery(String source, int sourcePort, String destination, int id, String name, int type)
            throws Exception {
        ByteBuffer dns = ByteBuffer.allocate(512);
        dns.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes());
        }
        dns.put((byte) 0).putShort((short) type).putShort((short) 1);
        return udpPacket(source, sourcePort, destination, 53, Arrays.copyOf(dns.array(), dns.position()));
    }

    static byte[] udpPacket(String source, int sourcePort, String destination, int destinationPort, byte[] payload)
            throws Exception {
        ByteBuffer packet = ipHeader(source, destination, 17, 8 + payload.length);
        packet.putShort((short) sourcePort).putShort((short) destinationPort)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
        return packet.array();
    }

    static ByteBuffer ipHeader(String source, String destination, int protocol, int transportLength)
            throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(20 + transportLength);
        packet.putInt(0x45000000 | (20 + transportLength)).putInt(0).putInt(64 << 24 | protocol << 16)
                .put(InetAddress.getByName(source).getAddress()).put(InetAddress.getByName(destination).getAddress());
        return packet;
    }

    /** The ones' complement sum over data, which is 0xFFFF where a checksum in it is right. */
    static int sum(ByteBuffer data, int from, int to, int start) {
        int sum = start;
        for (int i = from; i < to; i += 2) {
            sum += i + 1 < to ? data.getShort(i) & 0xFFFF : (data.get(i) & 0xFF) << 8;
        }
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return sum;
    }

    /** Checks the IPv4 header checksum and the UDP or TCP checksum of a reply. */
    static void assertChecksums(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        assertEquals("total length", packet.length, buffer.getShort(2) & 0xFFFF);
        assertEquals("IP checksum", 0xFFFF, sum(buffer, 0, 20, 0));
        int pseudo = sum(buffer, 12, 20, (buffer.get(9) & 0xFF) + packet.length - 20);
        if (buffer.get(9) == 6 || buffer.getShort(26) != 0) {
            assertEquals("transport checksum", 0xFFFF, sum(buffer, 20, packet.length, pseudo));
        }
    }
}
