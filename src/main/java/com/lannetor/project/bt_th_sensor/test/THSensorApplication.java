/*
 * Owns the app-wide link to THSensorService. startService starts it as a foreground service and
 * binds to it, and the connection callback stores the bound service in mTHSensorService.
 * Activities read that field and must null-check it until the bind completes and again after a
 * disconnect.
 */
package com.lannetor.project.bt_th_sensor.test;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class THSensorApplication extends Application {
    /**
     * Set in onCreate; startService and stopService use it, so they work only after
     * Application.onCreate has run.
     */
    public static Context context;

    public THSensorService mTHSensorService = null;

    @Override
    public void onCreate() {
        super.onCreate();
        //Context型変数contextに自分のApplicationを代入
        context = getApplicationContext();
    }

    public void startService () {
        Intent i = new Intent();
        i.setClass(context, THSensorService.class);
        context.startForegroundService(i);  //最初にサービス起動
        context.bindService(i, mConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
    }

    public void stopService() {
        Intent i = new Intent();
        i.setClass(context, THSensorService.class);
        context.unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // サービス接続時に呼ばれる
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            //サービスとの通信用
            mTHSensorService = ((THSensorService.LocalBinder) iBinder).getService();
        }

        // サービス切断時に呼ばれる(異常処理時にしか呼ばれない)
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mTHSensorService = null;
        }
    };
}
