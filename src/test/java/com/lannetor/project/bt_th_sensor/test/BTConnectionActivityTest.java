/*
 * Robolectric tests of BTConnectionActivity and its link to THSensorService. Most tests call
 * launch, which uses Launcher.launch to grant the phone-state permission, create the service and
 * hand its binder to bindService before the activity is set up. Tests then type into the interval
 * and time-limit fields, click a button and run the main looper. Afterwards they check the saved
 * preferences, the button states and the status text. Tests share the preference file the service
 * reads, and reach the bound service through app.mTHSensorService. The helpers type, click and
 * prefs are also used by THSensorServiceTest.
 */
package com.lannetor.project.bt_th_sensor.test;

import static com.lannetor.project.bt_th_sensor.test.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BTConnectionActivityTest {
    /**
     * These must equal the service's private action strings, or broadcasts sent here would reach
     * no receiver on the screen.
     */
    static final String JOB_START = "com.lannetor.demo.android.soracom.ble.intent.JOB_START";
    static final String JOB_COMPLETE = "com.lannetor.demo.android.soracom.ble.intent.JOB_COMPLETE";

    private final THSensorApplication app = (THSensorApplication) RuntimeEnvironment.getApplication();
    private ActivityController<BTConnectionActivity> controller;
    private BTConnectionActivity activity;

    /**
     * Keeps the controller so tearDown can destroy the activity after each test.
     */
    private void launch() {
        controller = Launcher.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Null when a test never called launch; the permission test destroys its own controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Same file and keys the service reads, so tests can seed values before launch or check what a
     * button saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Lannetor_Soracom_BLE", Context.MODE_PRIVATE);
    }

    /**
     * Only sets the fields; nothing is saved until a button click.
     */
    static void type(Activity activity, String interval, String timeLimit) {
        ((EditText) activity.findViewById(R.id.edit_interval)).setText(interval);
        ((EditText) activity.findViewById(R.id.edit_time_limit)).setText(timeLimit);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the main looper so posted work, such as LocalBroadcastManager deliveries, is done
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreen(boolean working, String status) {
        // Start and Stop must always be enabled the opposite way round, and the status text must
        // match exactly.
        assertEquals(!working, activity.findViewById(R.id.btn_start).isEnabled());
        assertEquals(working, activity.findViewById(R.id.btn_stop).isEnabled());
        assertEquals(status, text(activity, R.id.txturl));
    }

    @Test
    public void launchShowsDefaultsAndBindsForegroundService() {
        launch();
        assertFalse(activity.getSupportActionBar().isShowing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(THSensorService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(shadowOf(app.mTHSensorService).getLastForegroundNotification());
        assertEquals("30", text(activity, R.id.edit_interval));
        assertEquals("60", text(activity, R.id.edit_time_limit));
        assertScreen(false, "Sensor Scanning : complete");
    }

    @Test
    public void launchRaisesStoredIntervalBelowTen() {
        // The screen is expected to raise a stored interval of 5 to 10 but to show the negative
        // time limit unchanged.
        prefs().edit().putLong("interval", 5).putLong("timelimit", -3).commit();
        launch();
        assertEquals("10", text(activity, R.id.edit_interval));
        assertEquals("-3", text(activity, R.id.edit_time_limit));
    }

    @Test
    public void withoutPhoneStatePermissionScreenOpensWithoutService() throws Exception {
        // A fresh process has found no buttons yet; earlier tests in this JVM have.
        for (String name : new String[] {"btn_start", "btn_stop", "btn_set", "txtUrl"}) {
            // set(null, ...) works only because these fields are static.
            Field field = BTConnectionActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Built without Launcher, so READ_PHONE_STATE is not granted and no service may be started
        // or bound.
        ActivityController<BTConnectionActivity> denied = Robolectric.buildActivity(BTConnectionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(app.mTHSensorService);
        denied.pause().stop().destroy();
    }

    @Test
    public void startSavesValuesAndStartsTheService() {
        launch();
        type(activity, "15", "40");
        click(activity, R.id.btn_start);
        // 15 and 40 are both at least 10, so they are saved as typed.
        assertEquals(15, prefs().getLong("interval", -1));
        assertEquals(40, prefs().getLong("timelimit", -1));
        assertEquals("15", text(activity, R.id.edit_interval));
        assertEquals("40", text(activity, R.id.edit_time_limit));
        assertScreen(true, "Sensor Scanning : working");
        assertTrue(app.mTHSensorService.isWorking);
    }

    @Test
    public void stopEndsTheLoopEarly() {
        launch();
        click(activity, R.id.btn_start);
        click(activity, R.id.btn_stop);
        // Sixty seconds covers the default time limit, so a loop that survived Stop would have
        // sent JOB_COMPLETE and the status would read complete instead of stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(app.mTHSensorService.isWorking);
        assertScreen(false, "Sensor Scanning : stopped");
    }

    @Test
    public void setSavesWithTheRulesAndStartsNothing() {
        launch();
        // An empty interval and a non-numeric time limit fall back to the defaults, 30 and 60.
        type(activity, "", "x");
        click(activity, R.id.btn_set);
        assertEquals(30, prefs().getLong("interval", -1));
        assertEquals(60, prefs().getLong("timelimit", -1));
        assertEquals("Setting saved!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(app.mTHSensorService.isWorking);

        // Bad input is also written back to the fields as the defaults.
        type(activity, "abc", "");
        click(activity, R.id.btn_set);
        assertEquals("30", text(activity, R.id.edit_interval));
        assertEquals("60", text(activity, R.id.edit_time_limit));

        // An interval below 10 is saved as 10, while a negative time limit is kept.
        type(activity, "5", "-5");
        click(activity, R.id.btn_set);
        assertEquals(10, prefs().getLong("interval", -1));
        assertEquals(-5, prefs().getLong("timelimit", -1));
        assertEquals("10", text(activity, R.id.edit_interval));
    }

    @Test
    public void screenFollowsTheServiceWhileStarted() {
        launch();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent(JOB_START));
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(true, "Sensor Scanning : working");
        broadcasts.sendBroadcast(new Intent(JOB_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(false, "Sensor Scanning : complete");

        // While the activity is stopped, JOB_START must not change the screen.
        controller.pause().stop();
        broadcasts.sendBroadcast(new Intent(JOB_START));
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(false, "Sensor Scanning : complete");

        // Nobody on screen hears this JOB_START, yet after resuming the screen must show working,
        // so it has to follow the service's state.
        app.mTHSensorService.startTesting();
        controller.start().resume();
        assertScreen(true, "Sensor Scanning : working");
        // Cancels the loop's pending rounds so they do not run into the next test.
        app.mTHSensorService.stopTesting();
    }

    @Test
    public void losingWindowFocusClosesSystemDialogs() {
        launch();
        activity.onWindowFocusChanged(false);
        // The close-dialogs intent must be the first broadcast the app sends.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.getAction());
    }

    @Test
    public void stopServiceUnbindsTheConnection() {
        launch();
        app.stopService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void deviceListShowsAddedDeviceAsRow() {
        launch();
        // A fixed instant; the expected time text is formatted the same way so the check holds in
        // any time zone.
        long timestamp = 1_700_000_000_123L;
        ListView list = activity.findViewById(R.id.listView1);
        BTConnectionActivity.DeviceAdapter adapter = (BTConnectionActivity.DeviceAdapter) list.getAdapter();
        // ScannedDevice is an inner class, so it needs an activity instance.
        adapter.add(activity.new ScannedDevice("AA:BB:CC:DD:EE:FF", timestamp));
        View row = adapter.getView(0, null, list);
        assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) row.findViewById(R.id.item_data)).getText().toString());
        assertEquals(new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(timestamp),
                ((TextView) row.findViewById(R.id.item_time)).getText().toString());
    }
}
