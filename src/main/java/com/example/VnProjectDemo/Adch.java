/*
 * Tracks network changes and hands the device's current IPv4 address to the native library
 * whenever it changes. On each broadcast, an active Wi-Fi or mobile network sets
 * MainActivity.isConnection to true. GetMyAddress then looks up a local address, which is compared
 * with the one kept under "ip" in the "DataSave" preferences. A new address is saved first and
 * then passed to AndroidEnAdchWrapper. Any other network state sets the flag to false.
 */
package com.example.VnProjectDemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Adch extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("vnet", "Network connectivity change");
        String ip_address = "";
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        // Wi-Fi and mobile data take identical branches; an active network of another type, or no
        // active network at all, only marks the app disconnected.
        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            MainActivity.isConnection = true;
            try {
                ip_address = GetMyAddress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("DataSave",Context.MODE_PRIVATE);
            // A null lookup result is skipped. A non-null address is acted on only when it differs
            // from the saved one: if A is saved and a broadcast finds B, B is stored and sent on,
            // and a later broadcast finding B again does nothing.
            if(ip_address != null && !ip_address.equals(sharedPreferences.getString("ip",""))) {
                Log.d("vnet", "ip_address:" + ip_address);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ip", ip_address);
                editor.apply();
                // The native call comes after the new value is stored, so repeated broadcasts for
                // an unchanged address never reach it.
                VnetClass.Clibrary.INSTANCE.AndroidEnAdchWrapper(ip_address);
            }
        } else if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            MainActivity.isConnection = true;
            try {
                ip_address = GetMyAddress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("DataSave",Context.MODE_PRIVATE);
            if(ip_address != null && !ip_address.equals(sharedPreferences.getString("ip",""))) {
                Log.d("vnet", "ip_address:" + ip_address);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ip", ip_address);
                editor.apply();
                VnetClass.Clibrary.INSTANCE.AndroidEnAdchWrapper(ip_address);
            }
        } else {
            MainActivity.isConnection = false;
        }
    }

    // ローカルIPアドレス(IPv4)返却メソッド
    private String GetMyAddress() throws IOException {
        try {
            // Walks interfaces and their addresses in enumeration order and returns the first IPv4
            // address that is not loopback, so with several active interfaces the result depends
            // on that order.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enAddress = networkInterface
                        .getInetAddresses(); enAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface has a non-loopback IPv4 address or the scan threw
        // SocketException.
        return null;
    }
}
