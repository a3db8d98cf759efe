/*
 * Reacts to each screen-on broadcast by checking whether the device's IPv4 address has changed
 * since it was last saved in the "DataSave" preferences. A changed address is saved and sent
 * through AndroidEnAdchWrapper; otherwise a refresh request goes out through
 * AndroidRRReqSendWrapper. Either way, the local "onStart" action is broadcast afterwards.
 * MainActivity registers this receiver while a session is on.
 */
package com.example.VnProjectDemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ScreenOn extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
            Log.d("vnet", "ScreenOn");
            String ip_address = null;
            SharedPreferences prefer;
            SharedPreferences.Editor editor;
            try {
                // This can return null when there is no IPv4 interface. A null address is neither
                // stored nor sent as a change; the refresh request goes out with it.
                ip_address = GetMyAddress();

            } catch (IOException e) {
                e.printStackTrace();
            }

            prefer = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            // No saved address gives an empty string, so the first non-null address counts as a
            // change.
            String ip = prefer.getString("ip", "");
            if (ip_address != null && !(ip_address.equals(ip))) {
                Log.d("vnet", "ip_address:" + ip_address);
                editor = prefer.edit();
                editor.putString("ip", ip_address);
                editor.apply();
                Log.d("vnet", "AndroidEnAdchWrapper");
                VnetClass.Clibrary.INSTANCE.AndroidEnAdchWrapper(ip_address);
            } else {
                Log.d("vnet", "AndroidRRReqSendWrapper");
                VnetClass.Clibrary.INSTANCE.AndroidRRReqSendWrapper(ip_address);
            }
            // The same action that MainActivity.onStart sends.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("onStart"));
    }
    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null.
     */
    private String GetMyAddress() throws IOException{
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
