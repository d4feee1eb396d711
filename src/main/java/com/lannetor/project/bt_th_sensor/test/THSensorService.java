package com.lannetor.project.bt_th_sensor.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Foreground service that runs the sensor scan loop: a Bluetooth LE scan at once and again every
 * interval seconds, until the time limit. The interval and time limit are the ones that
 * BTConnectionActivity saved. JOB_START is sent when the loop starts and JOB_COMPLETE when it
 * reaches its time limit; stopTesting ends it without a broadcast.
 */
public class THSensorService extends Service {
    private final String TAG = "BLEScanner_S";

    private static final String CHANNEL_ID = "th_sensor_service";

    private static final int NOTIFICATION_ID = 1;

    private static final String SORACOM_PREFS_NAME = "Lannetor_Soracom_BLE";

    private static final String SORACOM_INTERVAL_KEY_NAME = "interval";

    private static final String SORACOM_TIMELIMIT_KEY_NAME = "timelimit";

    private static final String JOB_START = "com.lannetor.demo.android.soracom.ble.intent.JOB_START";

    private static final String JOB_COMPLETE = "com.lannetor.demo.android.soracom.ble.intent.JOB_COMPLETE";

    public boolean isWorking = false;

    private final IBinder mBinder = new LocalBinder();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothLeScanner mScanner;

    private long mIntervalMillis;

    private long mEndTime;

    public class LocalBinder extends Binder {
        THSensorService getService() {
            return THSensorService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Started with startForegroundService, so the service must go to the foreground soon.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starts the loop with the saved interval and time limit, in seconds (30 and 60 when nothing
     * is saved). A time limit of 0 or below ends the loop at once.
     */
    public void startTesting() {
        SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME, MODE_PRIVATE);
        mIntervalMillis = myprefs.getLong(SORACOM_INTERVAL_KEY_NAME, 30) * 1000;
        mEndTime = SystemClock.elapsedRealtime() + myprefs.getLong(SORACOM_TIMELIMIT_KEY_NAME, 60) * 1000;
        Log.d(TAG, "startTesting interval=" + mIntervalMillis + "ms");
        isWorking = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(JOB_START));
        mScanRound.run();
    }

    /**
     * Ends the loop and the running scan. No broadcast is sent, so the screen keeps what the Stop
     * button set.
     */
    public void stopTesting() {
        Log.d(TAG, "stopTesting");
        mHandler.removeCallbacks(mScanRound);
        stopScan();
        isWorking = false;
    }

    /**
     * One round of the loop: at the time limit it ends the loop and sends JOB_COMPLETE, otherwise
     * it restarts the scan and comes back after the interval, or at the time limit if that is
     * sooner.
     */
    private final Runnable mScanRound = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            if (now >= mEndTime) {
                Log.d(TAG, "time limit reached");
                stopTesting();
                LocalBroadcastManager.getInstance(THSensorService.this).sendBroadcast(new Intent(JOB_COMPLETE));
                return;
            }
            stopScan();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mScanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
            if (mScanner == null) {
                Log.d(TAG, "no Bluetooth LE scanner, scan skipped");
            } else {
                Log.d(TAG, "startScan");
                mScanner.startScan(mScanCallback);
            }
            mHandler.postDelayed(this, Math.min(mIntervalMillis, mEndTime - now));
        }
    };

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            StringBuilder hex = new StringBuilder();
            if (record != null) {
                for (byte b : record.getBytes()) {
                    hex.append(String.format("%02X", b));
                }
            }
            Log.d(TAG, "onScanResult address=" + result.getDevice().getAddress()
                    + " rssi=" + result.getRssi() + " data=" + hex);
        }
    };

    @Override
    public void onDestroy() {
        stopTesting();
        super.onDestroy();
    }
}
