package com.example.VnProjectDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The session jobs, driven as Android drives MainActivity and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Switch vpnSwitch() {
        return activity.findViewById(R.id.switch1);
    }

    private void switchOn(String fqdn) {
        ((EditText) activity.findViewById(R.id.fqdn)).setText(fqdn);
        vpnSwitch().setChecked(true);
        idle();
    }

    private ServiceController<LocalVPNService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1);
    }

    private String fqdnFile() throws Exception {
        return Files.readString(new File(Environment.getExternalStorageDirectory(), "VNET/fqdn.txt").toPath());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm that would start the given receiver, or null. */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private void assertFieldsEnabled(boolean enabled) {
        for (int id : new int[] {R.id.asFqdn, R.id.fqdn, R.id.group}) {
            assertEquals(enabled, activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void mainScreenShowsVersionAndSavedFieldsAndFiltersTheFqdn() {
        prefs.edit().putString("asFqdn", "as.example").putString("fqdn", "phone1").putString("group", "g1").commit();
        open();

        assertEquals("Ver:1.0.15", text(R.id.ver));
        assertEquals("as.example", text(R.id.asFqdn));
        assertEquals("phone1", text(R.id.fqdn));
        assertEquals("g1", text(R.id.group));
        assertFieldsEnabled(true);
        assertEquals("VideoPhone", text(R.id.videoPhoneLink));
        assertEquals(MainActivity.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        EditText fqdn = activity.findViewById(R.id.fqdn);
        fqdn.setText("");
        fqdn.getText().append("phone-1.a");
        fqdn.getText().append(".Bad");
        assertEquals("phone-1.a", fqdn.getText().toString());
    }

    @Test
    public void switchingOnRegistersAndStartsTheTunnel() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.asFqdn)).setText("as.example");
        ((EditText) activity.findViewById(R.id.group)).setText("g1");
        switchOn("phone1");

        assertEquals("as.example", prefs.getString("asFqdn", null));
        assertEquals("phone1", prefs.getString("fqdn", null));
        assertEquals("g1", prefs.getString("group", null));
        assertNotNull(prefs.getString("ip", null));
        String vip = prefs.getString("vip", "");
        assertTrue(vip, vip.matches("198\\.1[89]\\.\\d+\\.\\d+"));
        assertNotNull(alarmFor(ReqCheckTimer.class));
        assertNotNull(alarmFor(Timer.class));

        assertEquals("VNET ON", vpnSwitch().getText().toString());
        assertEquals("VIP:" + vip, text(R.id.vip));
        assertFieldsEnabled(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("phone1.vnetdemo.example", fqdnFile());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        LocalVPNService service = startService().get();
        assertEquals("VNET-DEMO起動中", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));
        assertTrue(LocalVPNService.isRunning());
        service.cleanup();
    }

    @Test
    public void registrationWithoutAnswerFailsAfterTheCheck() throws Exception {
        open();
        switchOn("");
        assertEquals("", text(R.id.vip));
        assertNull(alarmFor(Timer.class));

        alarmFor(ReqCheckTimer.class).operation.send();
        idle();

        assertEquals("登録処理に失敗しました。", ShadowToast.getTextOfLatestToast());
        assertFalse(vpnSwitch().isChecked());
        assertEquals("VNET OFF", vpnSwitch().getText().toString());
        assertFieldsEnabled(true);
    }

    @Test
    public void switchingOffStopsEveryPartAndResetsTheScreen() throws Exception {
        open();
        switchOn("phone1");
        startService();
        PendingIntent check = alarmFor(ReqCheckTimer.class).operation;

        vpnSwitch().setChecked(false);
        idle();

        assertEquals("VNET OFF", vpnSwitch().getText().toString());
        assertEquals("", text(R.id.vip));
        assertFieldsEnabled(true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("", fqdnFile());
        assertTrue(shadowOf(check).isCanceled());
        assertNull(alarmFor(Timer.class));
        assertFalse(LocalVPNService.isRunning());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void tunnelStoppedWithoutTheUserFinishesTheActivity() throws Exception {
        open();
        switchOn("phone1");
        startService().destroy();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals("", text(R.id.vip));
        assertEquals("", fqdnFile());
        assertNull(alarmFor(Timer.class));
    }

    @Test
    public void keepAliveTicksUntilTheTunnelStops() throws Throwable {
        open();
        switchOn("phone1");
        String ip = prefs.getString("ip", null);
        PendingIntent first = alarmFor(Timer.class).operation;
        String log = TestSupport.nativeStderr(() -> {
            first.send();
            idle();
        });
        assertTrue(log, log.contains("keep-alive from " + ip));
        ScheduledAlarm next = alarmFor(Timer.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);

        AtomicBoolean timerStop = TestSupport.localBroadcast(app, MainActivity.BROADCAST_TIMER_STOP);
        new VnetClass().StopTun();
        next.operation.send();
        idle();
        assertNull(alarmFor(Timer.class));
        assertTrue(timerStop.get());
    }

    @Test
    public void connectivityChangeSendsANewAddress() throws Throwable {
        open();
        switchOn("phone1");
        String ip = prefs.getString("ip", null);
        prefs.edit().putString("ip", "203.0.113.9").commit();
        String log = TestSupport.nativeStderr(() -> {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        });
        assertEquals(ip, prefs.getString("ip", null));
        assertTrue(log, log.contains("new address " + ip));
    }

    @Test
    public void screenOnRefreshesOrSendsTheNewAddress() throws Throwable {
        open();
        switchOn("phone1");
        String ip = prefs.getString("ip", null);
        String same = TestSupport.nativeStderr(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle();
        });
        assertTrue(same, same.contains("refresh request from " + ip));

        prefs.edit().putString("ip", "203.0.113.9").commit();
        String moved = TestSupport.nativeStderr(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle();
        });
        assertTrue(moved, moved.contains("new address " + ip));
        assertEquals(ip, prefs.getString("ip", null));
    }

    @Test
    public void returningWithTheTunnelUpSendsARefresh() throws Throwable {
        open();
        switchOn("phone1");
        controller.pause().stop();
        String log = TestSupport.nativeStderr(() -> controller.restart());
        assertTrue(log, log.contains("refresh request from " + prefs.getString("ip", null)));
    }

    @Test
    public void destroyingTheActivityStopsEveryPart() throws Exception {
        open();
        switchOn("phone1");
        startService();
        PendingIntent check = alarmFor(ReqCheckTimer.class).operation;

        controller.pause().stop().destroy();
        idle();

        assertEquals("", fqdnFile());
        assertTrue(shadowOf(check).isCanceled());
        assertNull(alarmFor(Timer.class));
        assertFalse(LocalVPNService.isRunning());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void destroyingBeforeTheAnswerReleasesTheReceivers() {
        open();
        switchOn("");
        controller.pause().stop().destroy();
        new VnetClass().ShowDREToast("No such FQDN");
        idle();

        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
