/*
 * Decides, when the registration alarm fires, whether a virtual IP arrived in time, keeping the
 * last reported vip in a static field between deliveries.
 */
package com.example.VnProjectDemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ReqCheckTimer extends BroadcastReceiver {
    public static final int REQUEST_CODE = 1;
    private static String vip = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent.getStringExtra("vip").equals("")) && vip.equals("")) {
            VnetClass.Clibrary.StopListener stop_callback = new VnetClass.Clibrary.StopListener();
            VnetClass.Clibrary.INSTANCE.AndroidEnEndWrapper(stop_callback);
            Toast.makeText(context, "登録処理に失敗しました。", Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.ReqError"));
        } else {
            vip = intent.getStringExtra("vip");
        }
    }
}
