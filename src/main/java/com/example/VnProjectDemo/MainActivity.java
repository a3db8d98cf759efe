/*
 * Runs one VPN session from a single switch. Switching on registers vpnStateReceiver for six local
 * broadcasts and a ScreenOn receiver, then gets VpnService consent. onActivityResult saves the
 * inputs, starts the session through the native AndroidPonWrapper call and sets a 5-second alarm,
 * which ReqCheckTimer uses to catch a registration that never produced a virtual IP. From then on,
 * broadcasts drive the UI: TUN_START shows the virtual IP, while REQ_ERROR, TUN_STOP and the
 * SOCKET_STOP plus TIMER_STOP pair tear the session down. The flags isStartTun, isClickEnd,
 * isSocketStop, isTimerStop and isReqError carry state between these callbacks.
 */
package com.example.VnProjectDemo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends AppCompatActivity {

    /**
     * Ties the VpnService consent screen to onActivityResult; startVPN also passes it when consent
     * is already held.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;
    /**
     * Shared by the alarm PendingIntent and the permission request; it has the same value as
     * ReqCheckTimer.REQUEST_CODE.
     */
    static final int REQUEST_CODE = 1;
    /**
     * Local broadcast actions handled by vpnStateReceiver; ReqCheckTimer sends the REQ_ERROR
     * string literally, so the two must stay equal.
     */
    public static final String BROADCAST_DRE = "VnProject.DRE";
    public static final String BROADCAST_TUN_START = "VnProject.TunStart";
    public static final String BROADCAST_TUN_STOP = "VnProject.TunStop";
    public static final String BROADCAST_TIMER_STOP = "VnProject.TimerStop";
    public static final String BROADCAST_SOCKET_STOP = "VnProject.SocketStop";
    public static final String BROADCAST_REQ_ERROR = "VnProject.ReqError";

    private  Switch vpnButton;
    /**
     * True from TUN_START until the tunnel is stopped; onRestart, onResume and the switch-off path
     * read it.
     */
    private boolean isStartTun;
    public static boolean isConnection = false;
    /**
     * Set when the user switches off, so the TUN_STOP that follows is not treated as an unexpected
     * stop.
     */
    private boolean isClickEnd;
    private boolean isReqCheckTimer;
    private boolean isSocket;
    /**
     * Explicit intent to ReqCheckTimer, built in onActivityResult; the TUN_START branch reuses it,
     * so it must be set before that broadcast arrives.
     */
    private Intent check_intent;
    private PendingIntent reqCheckpendingIntent;
    private VnetClass vnet;
    /**
     * The three stop flags are cleared on TUN_START; the UI reset waits until TIMER_STOP has
     * arrived together with SOCKET_STOP or REQ_ERROR, in either order.
     */
    private boolean isTimerStop = false;
    private boolean isSocketStop = false;
    private boolean isReqError = false;
    /**
     * One receiver handles all six actions; each branch tests its own action string, so at most
     * one branch runs per broadcast.
     */
    private final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_TUN_START.equals(intent.getAction())) {
                vpnButton.setEnabled(true);
                vpnButton.setText(R.string.VNETON);
                enableButton(false);
                isTimerStop = false;
                isSocketStop = false;
                isReqError = false;
                Timer.isAM = true;
                isStartTun = true;
                isSocket = true;
                String vip = intent.getStringExtra("vip");
                // Sending the vip to ReqCheckTimer stores it there, so the pending alarm does not
                // report a failed registration.
                check_intent.putExtra("vip", vip);
                sendBroadcast(check_intent);
                TextView vipText = findViewById(R.id.vip);
                vipText.setText("VIP:" + vip);
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                // Writes the full name, the entered FQDN plus DOMAIN, to the shared file; the
                // teardown branches clear it with an empty string.
                writeMyFQDN(((EditText) findViewById(R.id.fqdn)).getText().toString() + DOMAIN);
            }
            // ReqCheckTimer sends this when no vip arrived within the alarm delay; the switch is
            // turned off here without waiting for TIMER_STOP.
            if (BROADCAST_REQ_ERROR.equals(intent.getAction())) {
                isReqError = true;
                vnet.StopTimer();
                DeleteScreenON();
                DeleteVpnStateReceiver();
                vnet.StopAdch();
                vpnButton.setEnabled(true);
                vpnButton.setChecked(false);
                vpnButton.setText(R.string.VNETOFF);
                enableButton(true);
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
            if (BROADCAST_TUN_STOP.equals(intent.getAction())) {
                Log.d("vnet","BROADCAST_TUN_STOP");
                // A stop that the user requested is ignored here; otherwise the session is cleaned
                // up and the activity finishes.
                if (isClickEnd == false) {
                    isStartTun = false;
                    vnet.StopTimer();
                    DeleteScreenON();
                    DeleteVpnStateReceiver();
                    vnet.StopAdch();
                    writeMyFQDN("");
                    TextView vipText = findViewById(R.id.vip);
                    vipText.setText("");
                    finish();
                }
            }
            if (BROADCAST_SOCKET_STOP.equals(intent.getAction())) {
                isSocketStop = true;
                vnet.StopTimer();
                Log.d("vnet", "BROADCAST_SOCKET_STOP");
                // isSocketStop is already true at this point, so the reset runs only if TIMER_STOP
                // came first; otherwise the TIMER_STOP branch completes it.
                if ((isSocketStop == true) && (isTimerStop == true)) {
                    DeleteScreenON();
                    DeleteVpnStateReceiver();
                    vnet.StopAdch();
                    vpnButton.setEnabled(true);
                    vpnButton.setChecked(false);
                    vpnButton.setText(R.string.VNETOFF);
                    enableButton(true);
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    writeMyFQDN("");
                    TextView vipText = findViewById(R.id.vip);
                    vipText.setText("");
                }
            }
            if (BROADCAST_TIMER_STOP.equals(intent.getAction())) {
                isTimerStop = true;
                Log.d("vnet", "BROADCAST_TIMER_STOP");
                // Completes the reset when SOCKET_STOP or REQ_ERROR already set its flag; unlike
                // the socket branch, it leaves the name file and the VIP text unchanged.
                if (((isSocketStop == true) && (isTimerStop == true))
                        || ((isReqError == true) && (isTimerStop == true))) {
                    DeleteScreenON();
                    DeleteVpnStateReceiver();
                    vnet.StopAdch();
                    vpnButton.setEnabled(true);
                    vpnButton.setChecked(false);
                    vpnButton.setText(R.string.VNETOFF);
                    enableButton(true);
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                }
            }

            if (BROADCAST_DRE.equals(intent.getAction())) {
                String mes = intent.getStringExtra("mes");
                // Picks the toast by substring of the native message, testing "Group" first; a
                // message that contains neither text shows nothing.
                if ((mes.indexOf("Group")) >= 0) {
                    ShowDREToast("グループが違うアカウント同士で、通信を行うことはできません。");
                }else if((mes.indexOf("No such"))>=0){
                    ShowDREToast("そのようなFQDNは存在しません。");
                }
            }
        }
    };
    private ScreenOn screenOn = null;
    private int apk_ver = 15;
    /**
     * Appended to the entered FQDN before it goes to the native call and to the name file.
     */
    private String DOMAIN = ".vnetdemo.example";

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        String html;
        String version;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Any LocalVPNService process still running is found by its service class name and killed
        // before the screen is set up.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocalVPNService.class.getName().equals(service.service.getClassName())) {
                android.os.Process.killProcess(service.pid);
            }
        }

        //リンクの有効化
        ((TextView) findViewById(R.id.videoPhoneLink)).setMovementMethod(LinkMovementMethod.getInstance());
        html = "<a href=\"https://vnetdemo.example/download/videophone/videophone.apk\">VideoPhone</a>";
        ((TextView) findViewById(R.id.videoPhoneLink)).setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));

        isStartTun = false;
        isSocket = false;

        // The label joins the native library version and apk_ver; a native version of 1.2 gives
        // Ver:1.2.15.
        version = VnetClass.Clibrary.INSTANCE.AndroidGetVersion().getString(0);
        ((TextView) findViewById(R.id.ver)).setText("Ver:" + version + "." + apk_ver);

        // Restores the last inputs that onActivityResult saved; a missing key gives an empty
        // field.
        SharedPreferences prefs = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        ((EditText) findViewById(R.id.asFqdn)).setText(prefs.getString("asFqdn", ""));
        ((EditText) findViewById(R.id.fqdn)).setText(prefs.getString("fqdn", ""));
        ((EditText) findViewById(R.id.group)).setText(prefs.getString("group", ""));

        // Only the FQDN field gets the filter; see FQDNInputFilter.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new FQDNInputFilter();
        ((EditText) findViewById(R.id.fqdn)).setFilters(filters);

        permissionCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("vnet", "onStart");
        // vnet is replaced on each onStart; the null check in onDestroy relies on it being set
        // here.
        vnet = new VnetClass();
        vnet.setContext(this);
        // Sends the same local "onStart" action that ScreenOn sends after a screen-on.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("onStart"));
        vpnButton = findViewById(R.id.switch1);
        // Checking and unchecking both go through startVPN, and the setChecked calls in the
        // receiver's teardown branches reach this listener too.
        vpnButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                startVPN(isChecked);
            }
        });
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("vnet", "onRestart");
        // While a tunnel is up, sends a refresh request with the current IPv4 address, which may
        // be null.
        String my_ip = GetMyAddress();
        if(isStartTun == true){
            VnetClass.Clibrary.INSTANCE.AndroidRRReqSendWrapper(my_ip);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A denied consent or any other result does nothing here.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            // The switch and the fields stay disabled until TUN_START or a teardown branch enables
            // them again.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            vpnButton.setEnabled(false);
            enableButton(false);

            SharedPreferences.Editor editor;
            /* 入力した情報を保存 */
            String my_ip = GetMyAddress();
            String as_fqdn = ((EditText) findViewById(R.id.asFqdn)).getText().toString();
            String fqdn = ((EditText) findViewById(R.id.fqdn)).getText().toString();
            String group = ((EditText) findViewById(R.id.group)).getText().toString();
            SharedPreferences prefer = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

            editor = prefer.edit();

            editor.putString("asFqdn", as_fqdn);
            editor.putString("fqdn", fqdn);
            editor.putString("group", group);
            // The stored IP is the baseline that ScreenOn compares against to detect an address
            // change.
            editor.putString("ip", my_ip);

            editor.apply();
            VnetClass.Clibrary.RReqListener rreq_callback = new VnetClass.Clibrary.RReqListener();
            VnetClass.Clibrary.StopListener stop_callback = new VnetClass.Clibrary.StopListener();
            // The two listeners go to the native call, and the FQDN gets DOMAIN appended; node1 is
            // sent as node1 followed by the suffix.
            VnetClass.Clibrary.INSTANCE.AndroidPonWrapper(my_ip,as_fqdn, fqdn + DOMAIN, group, rreq_callback, stop_callback);
            /* アラームを作成 */
            check_intent = new Intent(this, ReqCheckTimer.class);
            // The alarm carries an empty vip, so when it fires ReqCheckTimer reports failure
            // unless TUN_START has stored a vip first.
            check_intent.putExtra("vip","");
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // request code instead of making a second one.
            reqCheckpendingIntent = PendingIntent.getBroadcast(this,
                    REQUEST_CODE, check_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Fires 5000 ms from now on the elapsed-time clock, waking the device and allowed in
            // idle mode.
            long triggerTime = SystemClock.elapsedRealtime() + 5000;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, reqCheckpendingIntent);
        }
    }

    private void startVPN(boolean isChecked) {
        Intent vpnIntent;
        if (isChecked == true) {
            // Both flags are reset for the new attempt.
            isClickEnd = false;
            isReqCheckTimer = false;
            /* 状態通知を受信するレシーバを登録 */
            // Registrations left from an earlier attempt, such as one whose consent was denied,
            // are removed first.
            DeleteScreenON();
            DeleteVpnStateReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_TUN_START));
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_DRE));
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_TUN_STOP));
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_SOCKET_STOP));
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_TIMER_STOP));
            LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, new IntentFilter(BROADCAST_REQ_ERROR));

            // A new ScreenOn is created on each switch-on.
            screenOn = new ScreenOn();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen-on broadcasts reach only receivers registered in code, which is why ScreenOn
            // is registered here and removed by DeleteScreenON.
            registerReceiver(screenOn, filter);

            // prepare returns null when consent is already held; onActivityResult is then called
            // directly with RESULT_OK and no data.
            vpnIntent = VpnService.prepare(this);
            if (vpnIntent != null) {
                startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
            } else {
                onActivityResult(VPN_REQUEST_CODE, RESULT_OK,null);
            }
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            // Marks the stop as user-requested, so the TUN_STOP that follows does not finish the
            // activity.
            isClickEnd = true;

            // Only a started tunnel is stopped; the alarm PendingIntent is cancelled too, so
            // ReqCheckTimer is not fired by it.
            if (isStartTun == true) {
                if (vnet != null) {
                    isStartTun = false;
                    vnet.StopTun();
                    vnet.StopTimer();
                    DeleteReqCheck();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("vnet","onResume");
        // The fields are editable only when this activity has no tunnel started and
        // LocalVPNService does not report running.
        enableButton(!(isStartTun || LocalVPNService.isRunning()));
    }

    /**
     * true enables the three input fields with black text; false disables them with the disabled
     * color.
     */
    private void enableButton(boolean val) {
        if (val == true) {
            findViewById(R.id.asFqdn).setEnabled(true);
            findViewById(R.id.fqdn).setEnabled(true);
            findViewById(R.id.group).setEnabled(true);

            ((EditText) findViewById(R.id.asFqdn)).setTextColor(ContextCompat.getColor(this, R.color.black));
            ((EditText) findViewById(R.id.fqdn)).setTextColor(ContextCompat.getColor(this, R.color.black));
            ((EditText) findViewById(R.id.group)).setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            findViewById(R.id.asFqdn).setEnabled(false);
            findViewById(R.id.fqdn).setEnabled(false);
            findViewById(R.id.group).setEnabled(false);

            ((EditText) findViewById(R.id.asFqdn)).setTextColor(ContextCompat.getColor(this, R.color.material_on_background_disabled));
            ((EditText) findViewById(R.id.fqdn)).setTextColor(ContextCompat.getColor(this, R.color.material_on_background_disabled));
            ((EditText) findViewById(R.id.group)).setTextColor(ContextCompat.getColor(this, R.color.material_on_background_disabled));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("vnet", "onDestroy");

        // vnet is null only if onStart never ran. Otherwise, all session parts are stopped, the
        // receivers are unregistered and the name file is cleared.
        if (vnet != null) {
            vnet.StopAdch();
            vnet.StopTimer();
            vnet.StopTun();
            DeleteReqCheck();
            DeleteScreenON();
            DeleteVpnStateReceiver();
            writeMyFQDN("");
        }
    }
    public void ShowDREToast(String mes){
        Toast.makeText(this,mes ,Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrites VNET/fqdn.txt at the root of external storage, so an empty string empties the
     * file. Nothing is written unless the storage is mounted, and open or write errors are only
     * printed.
     */
    private void writeMyFQDN(String fqdn) {
        String dirPath;
        String status = Environment.getExternalStorageState();
        String fileName = "fqdn.txt";
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File appDir = new File(Environment.getExternalStorageDirectory() + "/VNET");
            if (!appDir.exists()) {
                // mkdir creates only the last directory; if it fails, the open below throws
                // FileNotFoundException.
                appDir.mkdir();
            }
            FileOutputStream fileOut = null;
            try {
                dirPath = Environment.getExternalStorageDirectory() + "/VNET";
                fileOut = new FileOutputStream(dirPath + "/" + fileName, false);
                fileOut.write(fqdn.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Works on each inserted chunk: the chunk is kept only when every character is a lowercase
     * letter, digit, underscore, dot or hyphen, and otherwise all of it is dropped. Typing A, or
     * pasting "ab c", inserts nothing. A deletion passes an empty source, which fails the pattern
     * and returns the empty string, so deleting still works.
     */
    public class FQDNInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String str = source.toString();
            if (str.matches("[a-z0-9_.-]+")) {
                return str;
            } else {
                return "";
            }
        }
    }
    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or a SocketException occurs.
     */
    private String GetMyAddress() {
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
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The reference is cleared, so a second call does nothing.
     */
    private void DeleteScreenON(){
       if(screenOn != null){
            unregisterReceiver(screenOn);
            screenOn = null;
        }
    }
    /**
     * Removes the receiver from all six actions at once; startVPN also calls it before
     * registering, so registrations do not pile up.
     */
    private void DeleteVpnStateReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);
    }
    /**
     * Cancelling the PendingIntent keeps the pending alarm from delivering it; clearing the field
     * makes a repeat call do nothing.
     */
    private void DeleteReqCheck(){
        if(reqCheckpendingIntent != null){
            reqCheckpendingIntent.cancel();
            reqCheckpendingIntent = null;
        }
    }

    /**
     * Checks the storage write permission that writeMyFQDN needs and the phone state permission,
     * and requests both together under REQUEST_CODE.
     */
    private boolean permissionCheck(){
        boolean res = false;
        int permission_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission_write == PackageManager.PERMISSION_GRANTED) {
            permission_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        int permission_phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permission_write == PackageManager.PERMISSION_GRANTED) {
            permission_phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        }

        // Permissions are requested when either is missing and no rationale is pending. If both
        // are granted, res is true.
        if ((permission_write != PackageManager.PERMISSION_GRANTED) || (permission_phone != PackageManager.PERMISSION_GRANTED)) {
            // 許可が出ていない
            // 許可を求めるダイアログを表示する
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE }, REQUEST_CODE);
                res = true;
            }
        }else{
            res = true;
        }
        return res;
    }
}
