/*
 * Tests the service's scan loop by driving it through the activity's buttons. Before launch, a
 * LocalBroadcastManager receiver is registered that records each JOB_COMPLETE. idleFor advances
 * the main looper's clock so the service's delayed rounds run. scansStarted counts the log lines
 * the service writes when it starts a scan. assertCompleteAfter checks that the loop is still
 * working one second before its time limit and has ended one second later, with exactly one
 * completion broadcast.
 */
package com.lannetor.project.bt_th_sensor.test;

import static com.lannetor.project.bt_th_sensor.test.BTConnectionActivityTest.JOB_COMPLETE;
import static com.lannetor.project.bt_th_sensor.test.BTConnectionActivityTest.click;
import static com.lannetor.project.bt_th_sensor.test.BTConnectionActivityTest.type;
import static com.lannetor.project.bt_th_sensor.test.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class THSensorServiceTest {
    private final THSensorApplication app = (THSensorApplication) RuntimeEnvironment.getApplication();
    /**
     * One entry per JOB_COMPLETE received; the tests expect exactly one.
     */
    private final List<String> completed = new ArrayList<>();
    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            completed.add(intent.getAction());
        }
    };
    private ActivityController<BTConnectionActivity> controller;
    private BTConnectionActivity activity;

    @Before
    public void setUp() {
        // Registered before launch so no completion is missed; unregistered in tearDown.
        LocalBroadcastManager.getInstance(app).registerReceiver(completeReceiver, new IntentFilter(JOB_COMPLETE));
        controller = Launcher.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(completeReceiver);
    }

    private void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long scansStarted() {
        // Skipped rounds log a different message, so they are not counted.
        return ShadowLog.getLogsForTag("BLEScanner_S").stream().filter(l -> l.msg.equals("startScan")).count();
    }

    private void assertCompleteAfter(long seconds) {
        // With a 25 second limit after 20 seconds, idling 4 leaves the loop working and idling 1
        // more ends it.
        idleFor(seconds - 1);
        assertTrue(app.mTHSensorService.isWorking);
        idleFor(1);
        assertFalse(app.mTHSensorService.isWorking);
        assertEquals(1, completed.size());
        assertEquals("Sensor Scanning : complete", text(activity, R.id.txturl));
    }

    @Test
    public void loopScansEachIntervalLogsResultsAndCompletesAtTimeLimit() {
        // Enabled, so the adapter hands the service a scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Trace: rounds at 0, 10 and 20 seconds each start a scan; the round at 20 waits min(10,
        // 25 - 20) = 5, and the round at 25 ends the loop.
        type(activity, "10", "25");
        click(activity, R.id.btn_start);
        assertNotNull(shadowOf(app.mTHSensorService).getLastForegroundNotification());
        assertTrue(app.mTHSensorService.isWorking);
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(1, scansStarted());

        // The service's callback is called directly to stand for a device advertisement; the three
        // bytes are logged as two-digit hex, 020106.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:11:22"),
                ScanRecord.parseFromBytes(new byte[] {0x02, 0x01, 0x06}), -60, 0));
        assertTrue(ShadowLog.getLogsForTag("BLEScanner_S").stream().anyMatch(l ->
                l.msg.equals("onScanResult address=A4:C1:38:00:11:22 rssi=-60 data=020106")));

        idleFor(10);
        assertEquals(2, scansStarted());
        idleFor(10);
        assertEquals(3, scansStarted());
        assertCompleteAfter(5);
        // stopTesting stopped the last scan.
        assertEquals(0, scanner.getActiveScans().size());
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void secondStartWhileWorkingDoesNotRestartTheLoop() {
        type(activity, "10", "20");
        click(activity, R.id.btn_start);
        idleFor(10);
        // A second Start at 10 seconds must not reset the limit: completion is still expected at
        // 20, not 30.
        click(activity, R.id.btn_start);
        assertCompleteAfter(10);
    }

    @Test
    public void loopEndsAtTimeLimitWithBluetoothOff() {
        // With Bluetooth off and BLE scanning not always available, no scanner is handed over, so
        // every round skips the scan but still reschedules.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        type(activity, "10", "15");
        click(activity, R.id.btn_start);
        assertEquals(0, scansStarted());
        // Rounds run at 0 and 10 seconds, then wait min(10, 15 - 10) = 5, so the loop ends at 15.
        assertCompleteAfter(15);
    }
}
