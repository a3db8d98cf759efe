/*
 * Bridges Java to a native library loaded through JNA and carries out the tunnel lifecycle that
 * the native side asks for. Native code calls back into the nested listener classes. These start
 * the tunnel (saving the addresses, watching connectivity, starting LocalVPNService and booking
 * the first Timer alarm), stop the socket, show a message, or copy packet bytes into a queue. The
 * listeners create fresh VnetClass objects, so all their work relies on the static context, and
 * setContext must run before any of them fire.
 */
package com.example.VnProjectDemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VnetClass {
    private static final String TAG = "vnet";
    /**
     * Static and shared by every instance; the methods below dereference it, so a call made before
     * setContext throws NullPointerException.
     */
    static Context context;
    public static Intent vpnIntent = null;
    /**
     * Holds the one connectivity receiver currently registered, or null; StopAdch uses it to
     * unregister.
     */
    public static Adch adch = null;
    /**
     * Capacity of each ByteBuffer that the packet listeners queue; a payload longer than this
     * makes put throw BufferOverflowException.
     */
    static public final int BUFFER_SIZE = 16384;
    public Intent timer_intent = null;

    public void setContext(Context context){
        VnetClass.context= context;
    }

    public void StartTun(String vip, String dns) {
        // vip and dns are saved under DataSave with apply, which updates memory at once and writes
        // to disk in the background.
        SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("vip", vip);
        edit.putString("dns", dns);
        edit.apply();

        // A receiver from an earlier call is unregistered before the new one replaces it.
        StopAdch();
        adch = new Adch();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(adch, filter);

        vpnIntent = new Intent(context, LocalVPNService.class);
        vpnIntent.putExtra("CODE",1);
        // Android 8.0 (API 26) and later require startForegroundService for a service that may be
        // started while the app is in the background.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(vpnIntent);
        } else {
            context.startService(vpnIntent);
        }

        timer_intent = new Intent(context, Timer.class);
        // Timer.REQUEST_CODE matches Timer.onReceive, so later ticks update this same
        // PendingIntent.
        Timer.pendingIntent = PendingIntent.getBroadcast(context, Timer.REQUEST_CODE, timer_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Timer.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long TEN_SECONDS = 1000 * 10;
        long nextNotifyTime = SystemClock.elapsedRealtime() + TEN_SECONDS;
        // The first alarm uses ELAPSED_REALTIME, which does not wake a sleeping device; the ticks
        // that Timer books afterwards use the wakeup variant.
        Timer.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, nextNotifyTime, Timer.pendingIntent);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.TunStart").putExtra("vip",vip));
    }

    public void StopTun() {
        Log.d(TAG,"StopTun");
        // The alarm is not cancelled here; the next Timer tick sees the cleared flag and cancels
        // it, up to ten seconds later.
        Timer.isAM = false;
        Intent intent = new Intent("stopCall");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void ShowDREToast(String mes) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.DRE").putExtra("mes",mes));
    }
    public void StopSocket() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.SocketStop"));
    }

    public void StopAdch() {
        Log.d(TAG,"StopAdch");

        // The null guard keeps unregisterReceiver from throwing IllegalArgumentException for a
        // receiver that is not registered, and it lets StartTun call this unconditionally.
        if(adch != null) {
            context.unregisterReceiver(adch);
            adch = null;
        }
    }
    public void StopTimer() {
        Timer.cancelAlarmManager(context);
    }


    public interface Clibrary extends Library {
        /**
         * Loaded when INSTANCE is first touched; JNA binds each method below to the native
         * function of the same name, so a missing library fails at that first access.
         */
        Clibrary INSTANCE = Native.loadLibrary("VnProjectForAndroid", Clibrary.class);  // dll load and class return;

        void AndroidEnEndWrapper(StopCallbacks stopCallback);

        int AndroidPonWrapper(String ip, String as_fqdn, String fqdn, String group, RReqCallbacks rReqCallback, StopCallbacks stopCallback);
        void AndroidRRReqSendWrapper(String ip);
        void AndroidEnAdchWrapper(String ip);
        void AndroidEnTimerWrapper(String ip);
        void AndroidPnicCapMWrapper(PnicCapMCallbacks CapMCallback);
        void AndroidEnVnicAAAADNSWrapper(ACKCallbacks ackCallback, byte[] send_dns_buf, String address, int label_length, int q_type, int id, int port);
        void AndroidEnVnicPTRDNSWrapper(ACKCallbacks ackCallback, byte[] send_dns_buf, String address, int label_length);
        int AndroidEnVnicDNSWrapper(ACKCallbacks ackCallback, DRECallbacks DRECallback, byte[] send_dns_buf, String address, int label_length, int q_type, int id, int port);
        void AndroidVnicPacWrapper(byte[] send_buf, String address, int length);
        Pointer AndroidGetVersion();

        interface RReqCallbacks extends Callback {
            void invoke(String vip,String dns);
        }

        /**
         * Called by native code with the assigned virtual IP and DNS. It hands both to StartTun on
         * a new VnetClass, which works only because context is static.
         */
        class RReqListener implements RReqCallbacks {
            @Override
            public void invoke(String vip ,String dns) {
                Log.d("vnet", "vip: " + vip);
                Log.d("vnet", "dns: " + dns);
                VnetClass vnet = new VnetClass();
                vnet.StartTun(vip,dns);
            }
        }

        interface StopCallbacks extends Callback {
            void invoke();
        }

        /**
         * Fits the StopCallbacks parameter of AndroidPonWrapper and AndroidEnEndWrapper, and turns
         * each call into a SocketStop broadcast.
         */
        class StopListener implements StopCallbacks {
            @Override
            public void invoke() {
                VnetClass vnet = new VnetClass();
                vnet.StopSocket();
            }
        }

        interface ACKCallbacks extends Callback {
            void dns_response(Pointer data, int len, String address);
        }

        class ACKListener implements ACKCallbacks {
            private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
            public ACKListener(ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue, Packet packetOrg) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }

            @Override
            public void dns_response(Pointer data, int len, String address) {
                byte[] bytesArray;
                // A leading zero byte marks a 4-byte prefix. Copying starts after it and reads the
                // len bytes of the payload.
                if(data.getByte(0)==0) {
                    bytesArray = data.getByteArray(4, len);
                }
                else {
                    bytesArray = data.getByteArray(0, len);
                }
                // After put, flip sets the limit to len and the position to 0, then position(len)
                // moves to the end. A 60-byte reply is therefore queued with position 60, limit 60
                // and capacity 16384. The casts call Buffer's own methods and avoid the ByteBuffer
                // overrides that newer JDKs add.
                ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE);
                bb.put(bytesArray);
                ((Buffer) bb).flip();
                ((Buffer) bb).position(len);
                this.networkToDeviceQueue.offer(bb);
            }
        }

        interface DRECallbacks extends Callback {
            void ShowDRE(String mes);
        }

        class DREListener implements DRECallbacks {
            @Override
            public void ShowDRE(String mes) {
                VnetClass vnet = new VnetClass();
                vnet.ShowDREToast(mes);
            }
        }

        interface PnicCapMCallbacks extends Callback {
            void vnic_w(Pointer data, int len );
        }
        class PnicCapMListener implements PnicCapMCallbacks {
            private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
            private final int HEADER_SIZE = 28;
            public PnicCapMListener(ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }
            @Override
            public void vnic_w(Pointer data, int len) {
                byte[] bytesArray;
                // Same prefix handling as ACKListener.dns_response: a zero first byte skips 4
                // bytes and copies len.
                if(data.getByte(0) == 0 ) {
                    bytesArray = data.getByteArray(4, len);
                }
                else
                    bytesArray = data.getByteArray(0, len);
                // Builds each captured packet the same way as dns_response: position and limit
                // both end at len in a 16384-byte buffer.
                ByteBuffer bb_h = ByteBuffer.allocate(BUFFER_SIZE);
                bb_h.put(bytesArray);
                ((Buffer) bb_h).flip();
                ((Buffer) bb_h).position(len);
                // offer on this unbounded concurrent queue always succeeds, so the native callback
                // thread never blocks here.
                this.networkToDeviceQueue.offer(bb_h);
            }
        }
    }
}
