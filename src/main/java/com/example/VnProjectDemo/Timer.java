/*
 * Keeps a ten-second tick alive with AlarmManager. Each broadcast that reaches onReceive passes
 * the device's first non-loopback IPv4 address to the native timer hook and then books the next
 * exact alarm, so the chain goes on only while the static isAM flag is true. Once the flag is
 * false, the next tick cancels the alarm instead. The static alarmManager and pendingIntent are
 * shared with VnetClass, which books the first alarm, and with cancelAlarmManager, which clears
 * them.
 */
package com.example.VnProjectDemo;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
            AlarmManager의 기능
            일정 시간이 지난 후에 작업을 실행하도록 요구

            StartTun()에서 사용 될 receiver
*/
public class Timer extends BroadcastReceiver {
    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent = null;
    public final static int REQUEST_CODE = 0;
    /**
     * Read on every tick: true keeps rescheduling, false makes the next tick cancel.
     * VnetClass.StopTun clears it.
     */
    public static boolean isAM = false;
    public static int tickCount = 0;

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isAM) {
            String ip_address = GetMyAddress();
            VnetClass.Clibrary.INSTANCE.AndroidEnTimerWrapper(ip_address); // sent every 10s
            // tickCount is 0 on the first tick, so "onStart" goes out then and again every 600
            // ticks; at 10 s per tick that is every 6000 s.
            if(tickCount%600 ==0) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("onStart"));
                tickCount = 0;
            }
            tickCount++;
            // Rebuilt from the delivered intent with FLAG_UPDATE_CURRENT on each tick, so the
            // stored handle stays the one that cancelAlarmManager cancels.
            pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long TEN_SECONDS = 1000 * 10;
            long nextNotifyTime = SystemClock.elapsedRealtime() + TEN_SECONDS;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextNotifyTime, pendingIntent);
        } else {
            Log.d("vnet" , "Timer delete");
            cancelAlarmManager(context);
        }
    }
    /*
        알람 매니저 자체 취소하기
        PendingIntent : 결과가 사용될 Intent 객체를 감싸는 클래스, 즉시 Intent를 사용할 수 없으나 나중에 보내야 할 경우 사용
     */
    public static void cancelAlarmManager(Context context) {
        // The null check makes a second call a no-op, so TimerStop is broadcast once per booked
        // alarm.
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            pendingIntent=null;
            alarmManager=null;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.TimerStop"));
        }
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback; IPv6 addresses are passed over. Returns null when no address
     * qualifies or when the lookup throws SocketException.
     */
    private String GetMyAddress() {
        try
        {
            Enumeration<NetworkInterface> netIFs = NetworkInterface.getNetworkInterfaces();

            while (netIFs.hasMoreElements())
            {
                NetworkInterface currentIf = netIFs.nextElement();
                Enumeration<InetAddress> ipAddrs = currentIf.getInetAddresses();
                while(ipAddrs.hasMoreElements()) {
                    InetAddress ip = ipAddrs.nextElement();

                    if(!ip.isLoopbackAddress()) {
                        if(ip instanceof Inet4Address) {
                            return ip.getHostAddress();
                        }
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
