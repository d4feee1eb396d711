/*
 * Drives a sensor-scanning screen. It starts and binds the background service through
 * THSensorApplication, lets the user enter a scan interval and a time limit that are saved in
 * private SharedPreferences, and starts or stops the service's test loop. Button taps post
 * messages to mHandler, which calls startTesting or stopTesting on the bound service only when its
 * isWorking flag allows. The start and stop buttons and the status text are kept in step three
 * ways: by the click handlers, by local broadcasts received between onStart and onStop, and by
 * reading isWorking again in onStart.
 */
package com.lannetor.project.bt_th_sensor.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BTConnectionActivity extends AppCompatActivity {
    private final String TAG = "BLEScanner_A";

    /* Bluetooth API */
    private BluetoothAdapter mBTAdapter;

    /**
     * Backing list for mDeviceAdapter; getView reads entries from this same list by position.
     */
    private List<ScannedDevice> mDeviceList = new ArrayList<>();

    private ListView deviceListView;
    private DeviceAdapter mDeviceAdapter;

    private Context mContext;

    RelativeLayout relative_layout;

    EditText edit_interval;

    EditText edit_time_limit;

    private static Button btn_start;

    private static Button btn_stop;

    private static Button btn_set;

    /**
     * Status line that shows "working", "stopped" or "complete" in step with which of the start
     * and stop buttons is enabled.
     */
    private static TextView txtUrl;

    private Handler mHandler;

    /**
     * Preferences file holding the two saved settings: onCreate reads it to refill the fields, and
     * both btn_start and btn_set write to it.
     */
    private static final String SORACOM_PREFS_NAME = "Lannetor_Soracom_BLE";

    private static final String SORACOM_INTERVAL_KEY_NAME = "interval";

    private static final String SORACOM_TIMELIMIT_KEY_NAME = "timelimit";

    /**
     * Message codes handled by mHandler's switch; any other what value falls to the default branch
     * and is ignored.
     */
    private static final int START_SERVICE_LOOP = 100011;

    private static final int STOP_SERVICE_LOOP = 100012;

    private static final int SERVICE_LOOP_COMPLETE = 100013;

    /**
     * Scanned BLE Device
     */
    public class ScannedDevice {
        private static final String BLANK = "---";

        private String mData;
        private String mTime;

        /**
         * The timestamp is formatted once, here, as hours, minutes, seconds and milliseconds in
         * the device locale, with the long taken as epoch milliseconds, so getTime returns a fixed
         * string such as "14:05:09.123".
         */
        public ScannedDevice(String data, long timestamp) {
            mData = data;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS",
                    Locale.getDefault());
            mTime = sdf.format(timestamp);
        }

        public String getData() {
            return mData;
        }

        public String getTime() {
            return mTime;
        }
    }

    /**
     * ListAdapter Class for Scanned Devices
     */
    public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {
        private static final String PREFIX_RSSI = "RSSI:";

        private int mResId;
        private List<ScannedDevice> mList;
        private LayoutInflater mInflater;

        public DeviceAdapter(Context context, int resId,
                             List<ScannedDevice> objects) {
            super(context, resId, objects);
            mResId = resId;
            mList = objects;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mResId, null);
            }

            ScannedDevice value = mDeviceList.get(position);

            // Data
            TextView data = convertView.findViewById(R.id.item_data);
            // Time
            TextView time = convertView.findViewById(R.id.item_time);

            data.setText(value.getData());
            time.setText(value.getTime());

            return convertView;
        }

        /**
         * To reload the data of this list view
         *
         * @param isDataSetChanged True if the data set is changed. Otherwise,
         *                         false.
         */
        public void update(boolean isDataSetChanged) {
            // Passing false leaves the list view as drawn; true makes it re-query getView for the
            // current contents of mDeviceList.
            if (isDataSetChanged) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Activity Overrided Function
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate start");

        // The call is wrapped because getSupportActionBar returns null when the theme has no
        // action bar; the exception is only printed and creation continues.
        try {
            //アクションバーの非表示
            getSupportActionBar().hide();
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_bluetooth_list);


        mContext = getApplicationContext();

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the method stops here, so the service is not started and no
        // views, listeners or handler are set up.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        THSensorApplication myApp = (THSensorApplication)this.getApplication();
        // Starts the service in the foreground and binds to it; binding completes later, so
        // mTHSensorService can still be null when the buttons are first used, which the handler
        // checks for.
        myApp.startService();

        /* BluetoothListAdapter */
        deviceListView = findViewById(R.id.listView1);
        mDeviceAdapter = new DeviceAdapter(this, R.layout.listitem_device, mDeviceList);
        deviceListView.setAdapter(mDeviceAdapter);
        // Row taps are accepted but do nothing.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
            }
        });

        /* Relative Layout */
        relative_layout = findViewById(R.id.relative_layout);

        /* Button Events */
        btn_start = findViewById(R.id.btn_start);
        btn_stop = findViewById(R.id.btn_stop);
        btn_set = findViewById(R.id.btn_set);
        edit_interval = findViewById(R.id.edit_interval);
        edit_time_limit = findViewById(R.id.edit_time_limit);
        txtUrl = findViewById(R.id.txturl);

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn_start onClick");
                // The service call is posted, not made here, so it runs on mHandler after this
                // click handler has finished saving the settings and updating the buttons.
                mHandler.sendEmptyMessage(START_SERVICE_LOOP);

                SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME,
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myprefs.edit();

                // Interval rules: an empty field keeps the default 30; text that does not parse
                // also keeps 30 because the catch leaves the value unchanged; any parsed value
                // below 10 is raised to 10. For example "5" gives 10, "abc" gives 30 and "45"
                // gives 45.
                long mInterval = 30;
                String strInterval = edit_interval.getText().toString();
                if (strInterval != null && !strInterval.equals(""))
                {
                    try {
                        mInterval = Long.parseLong(strInterval);
                    } catch (Exception ex) {
                    }
                    if (mInterval < 10) mInterval = 10;
                }
                Log.d(TAG, "btn_start onClick mInterval=" + mInterval);
                myprefs.edit().putLong(SORACOM_INTERVAL_KEY_NAME, mInterval).apply();
                // The field is rewritten with the value actually stored, so the user sees the
                // clamped or default number.
                edit_interval.setText(mInterval + "");

                // Time limit: empty or unparseable input gives 60, and there is no lower bound, so
                // "0" or "-5" is stored as typed.
                long mTimeLimit = 60;
                String strTimeLimit = edit_time_limit.getText().toString();
                if (strTimeLimit != null && !strTimeLimit.equals(""))
                {
                    try {
                        mTimeLimit = Long.parseLong(strTimeLimit);
                    } catch (Exception ex) {
                        mTimeLimit = 60;
                        ex.printStackTrace();
                    }
                }
                Log.d(TAG, "btn_start onClick mTimeLimit=" + mTimeLimit);
                myprefs.edit().putLong(SORACOM_TIMELIMIT_KEY_NAME, mTimeLimit).apply();
                prefsEditor.commit();
                edit_time_limit.setText(mTimeLimit + "");

                // Start is disabled and stop enabled at once, before the service responds; the
                // grey drawable marks the disabled button. The same four calls, with the roles
                // swapped as needed, recur in stop, SERVICE_LOOP_COMPLETE, the receiver and
                // onStart.
                btn_start.setEnabled(false);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                btn_stop.setEnabled(true);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
                txtUrl.setText("Sensor Scanning : working");

                hideKeyboard(BTConnectionActivity.this);
                findViewById(R.id.relative_layout).requestFocus();  //EditTextからのフォーカス解除↑
            }
        });

        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn_stop onClick");
                // Stop posts STOP_SERVICE_LOOP and resets the buttons immediately; the status
                // reads "stopped" here, whereas a finished run shows "complete".
                mHandler.sendEmptyMessage(STOP_SERVICE_LOOP);

                btn_start.setEnabled(true);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
                btn_stop.setEnabled(false);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                txtUrl.setText("Sensor Scanning : stopped");
            }
        });

        // Saves the same two settings with the same parsing rules as btn_start, but does not touch
        // the service or the button states, then confirms with a toast.
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn_set onClick");
                SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME,
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myprefs.edit();

                long mInterval = 30;
                String strInterval = edit_interval.getText().toString();
                if (strInterval != null && !strInterval.equals(""))
                {
                    try {
                        mInterval = Long.parseLong(strInterval);
                    } catch (Exception ex) {
                    }
                    if (mInterval < 10) mInterval = 10;
                }
                Log.d(TAG, "btn_start onClick mInterval=" + mInterval);
                myprefs.edit().putLong(SORACOM_INTERVAL_KEY_NAME, mInterval).apply();
                edit_interval.setText(mInterval + "");

                long mTimeLimit = 60;
                String strTimeLimit = edit_time_limit.getText().toString();
                if (strTimeLimit != null && !strTimeLimit.equals(""))
                {
                    try {
                        mTimeLimit = Long.parseLong(strTimeLimit);
                    } catch (Exception ex) {
                        mTimeLimit = 60;
                        ex.printStackTrace();
                    }
                }
                Log.d(TAG, "btn_start onClick mTimeLimit=" + mTimeLimit);
                myprefs.edit().putLong(SORACOM_TIMELIMIT_KEY_NAME, mTimeLimit).apply();
                prefsEditor.commit();
                edit_time_limit.setText(mTimeLimit + "");

                hideKeyboard(BTConnectionActivity.this);
                findViewById(R.id.relative_layout).requestFocus();  //EditTextからのフォーカス解除↑

                Toast.makeText(BTConnectionActivity.this, "Setting saved!!!", Toast.LENGTH_SHORT).show();
            }
        });

        /* Handler */
        mHandler = new Handler() {
            // The handler is created without a Looper argument during onCreate on the UI thread,
            // so it is tied to the main looper and this method runs on the UI thread, where the
            // views may be changed.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case START_SERVICE_LOOP:
                        Log.d(TAG, "START_SERVICE_LOOP start");
                        THSensorApplication myApp = (THSensorApplication)getApplication();
                        // START does nothing until the service is bound, and a tap while isWorking
                        // is true does not call startTesting again.
                        if (myApp.mTHSensorService != null)
                        {
                            if (!myApp.mTHSensorService.isWorking)
                            {
                                myApp.mTHSensorService.startTesting();
                            }
                        }

                        break;

                    case STOP_SERVICE_LOOP:
                        Log.d(TAG, "STOP_SERVICE_LOOP start");
                        THSensorApplication myApp2 = (THSensorApplication)getApplication();
                        // STOP likewise needs the binding and calls stopTesting only while
                        // isWorking is true.
                        if (myApp2.mTHSensorService != null)
                        {
                            if (myApp2.mTHSensorService.isWorking)
                            {
                                myApp2.mTHSensorService.stopTesting();
                            }
                        }
                        break;

                    case SERVICE_LOOP_COMPLETE:
                        Log.d(TAG, "SERVICE_LOOP_COMPLETE start");
                        // Posts STOP_SERVICE_LOOP back to this same handler, so stopTesting runs
                        // in a later message, after the buttons below are reset, and only if the
                        // service still reports isWorking.
                        mHandler.sendEmptyMessage(STOP_SERVICE_LOOP);
                        btn_start.setEnabled(true);
                        btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
                        btn_stop.setEnabled(false);
                        btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                        txtUrl.setText("Sensor Scanning : complete");
                        break;

                    default:
                        break;
                }
            }
        };

        //前回値設定
        Log.d(TAG, "onCreate setText from SharedPreferences");
        SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME,
                Activity.MODE_PRIVATE);
        // -1 marks a value that was never saved. A missing interval shows 30, and a stored value
        // below 10 shows as 10, e.g. stored 5 becomes 10.
        long mInterval = myprefs.getLong(SORACOM_INTERVAL_KEY_NAME, -1);
        if (mInterval == -1)
        {
            mInterval = 30;
        }
        else if (mInterval < 10)
            mInterval = 10;
        edit_interval.setText(String.valueOf(mInterval));

        // A missing time limit shows 60; any stored value, including 0 or a negative one, is shown
        // unchanged.
        long mTimeLimit = myprefs.getLong(SORACOM_TIMELIMIT_KEY_NAME, -1);
        if (mTimeLimit == -1)
        {
            mTimeLimit = 60;  //default 60sec
        }
        edit_time_limit.setText(String.valueOf(mTimeLimit));
    }

    /**
     * Static, so it needs only the activity passed in; flag 0 hides the keyboard whether it was
     * shown implicitly or explicitly.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        // Only logs; the button state is refreshed in onStart instead.
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");
        // Without READ_PHONE_STATE onCreate returned before the views were found, so there is
        // nothing to register for or update.
        if (btn_start == null) return;

        //ブロードキャストレシーバーからの情報を登録する
        IntentFilter UIControlIntentFilter = new IntentFilter("com.lannetor.demo.android.soracom.ble.intent.JOB_COMPLETE");
        UIControlIntentFilter.addAction("com.lannetor.demo.android.soracom.ble.intent.JOB_START");
        // Registration goes through LocalBroadcastManager, so only broadcasts sent through the
        // same manager within this app arrive; onStop unregisters the receiver, so these calls
        // must stay paired across onStart and onStop.
        LocalBroadcastManager.
                getInstance(this).
                registerReceiver(receiver, UIControlIntentFilter);

        // Broadcasts sent while the activity was stopped are missed, so the buttons are rebuilt
        // from the service's isWorking flag; an unbound service is treated as not working.
        THSensorApplication myApp = (THSensorApplication)this.getApplication();
        if (myApp.mTHSensorService != null)
        {
            if (!myApp.mTHSensorService.isWorking)
            {
                btn_start.setEnabled(true);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
                btn_stop.setEnabled(false);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                txtUrl.setText("Sensor Scanning : complete");
            }
            else
            {
                btn_start.setEnabled(false);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                btn_stop.setEnabled(true);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
                txtUrl.setText("Sensor Scanning : working");
            }
        }
        else
        {
            btn_start.setEnabled(true);
            btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
            btn_stop.setEnabled(false);
            btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
            txtUrl.setText("Sensor Scanning : complete");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");

        //ブロードキャストレシーバーからの情報解除
        LocalBroadcastManager.
                getInstance(this).
                unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in the filter reach this receiver, so any action other than
            // JOB_COMPLETE is handled as JOB_START.
            if (intent.getAction().equals("com.lannetor.demo.android.soracom.ble.intent.JOB_COMPLETE")) {
                Log.d(TAG, "com.lannetor.demo.android.soracom.ble.intent.JOB_COMPLETE  onReceive");

                btn_start.setEnabled(true);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
                btn_stop.setEnabled(false);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                txtUrl.setText("Sensor Scanning : complete");
            }
            else
            {
                Log.d(TAG, "com.lannetor.demo.android.soracom.ble.intent.JOB_START  onReceive");
                btn_start.setEnabled(false);
                btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
                btn_stop.setEnabled(true);
                btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
                txtUrl.setText("Sensor Scanning : working");
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "Focus changed !");
        // On losing window focus it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system
        // to close its dialogs such as the notification shade or recent apps; gaining focus only
        // logs.
        if (!hasFocus) {
            Log.d(TAG, "Lost focus !");
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
