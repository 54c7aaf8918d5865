// Stands in for the launcher, the device's home screen: it starts the manifest's MAIN/LAUNCHER
// activity under Robolectric, brings it to resumed, prints the app's label and the title and
// message of any dialog it shows, then destroys it. Run it with: mvn test -Dtest=Launcher
package io.github.talvetor.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the app's launcher activity as the home screen does, up to resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(type, launch).setup();
    }

    @Test
    public void launch() throws Exception {
        ActivityController<Activity> app = start();
        Activity activity = app.get();
        System.out.println("started: "
            + activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
        app.destroy();
    }
}
