package com.lannetor.project.bt_th_sensor.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which stands in for the Android device: it does the host's
 * part (the permission a user grants in the settings, creating the service and handing its binder
 * to bindService) and launches BTConnectionActivity as the launcher icon does, then prints the
 * screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static ActivityController<BTConnectionActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(app, THSensorService.class);
        THSensorService service = Robolectric.buildService(THSensorService.class, intent)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, THSensorService.class), service.onBind(intent));
        ActivityController<BTConnectionActivity> controller =
                Robolectric.buildActivity(BTConnectionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        BTConnectionActivity activity = launch().get();
        System.out.println("Interval (seconds):   " + text(activity, R.id.edit_interval));
        System.out.println("Time limit (seconds): " + text(activity, R.id.edit_time_limit));
        System.out.println(text(activity, R.id.txturl));
        for (int id : new int[] {R.id.btn_start, R.id.btn_stop, R.id.btn_set}) {
            TextView button = activity.findViewById(id);
            System.out.println("[" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
