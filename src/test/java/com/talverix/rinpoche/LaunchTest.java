/*
 * Drives the splash activity through Robolectric in two cases. With permissions granted, it
 * expects data files copied under the app's data directory right away. It also expects a
 * main-screen start no sooner than 1.8 s and by 2 s of looper time, and a resumed engine once that
 * screen is set up. With one of the four permissions denied, it expects a dialog whose OK button
 * finishes the splash, and no main-screen start afterwards.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** The launch. The README's start command runs {@link #launchCopiesDataAndOpensMainScreen}. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchCopiesDataAndOpensMainScreen() {
        AppRun.grantPermissions();
        // Read before the launch so the elapsed check further down covers the whole splash;
        // idleFor moves SystemClock along, so the 1800 + 200 ms idled below add up to the 2000 ms
        // asserted.
        long started = SystemClock.uptimeMillis();
        ActivityController<LaunchActivity> splash = AppRun.launch();

        // Both files are expected as soon as AppRun.launch returns, before any looper idling; the
        // second is named by the generated BuildConfig.Md5ForResource value.
        File appdata = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "appdata");
        assertTrue(new File(appdata, "placeholder.txt").isFile());
        assertTrue(new File(appdata, BuildConfig.Md5ForResource).isFile());

        // Splitting the wait at 1800 ms makes the test fail both when the main screen starts too
        // early and when it has not started by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(RinpocheActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - started >= 2000);
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();

        // The main screen is built from the very intent the splash started, as the platform would
        // start it.
        ActivityController<RinpocheActivity> main = Robolectric.buildActivity(RinpocheActivity.class, next).setup();
        assertTrue(stubs.engine.ShadowNativeAPI.resumed);
        main.pause().stop().destroy();
    }

    @Test
    public void deniedStoragePermissionShowsDialogWhoseOkFinishes() {
        // Without AppRun.grantPermissions the splash asks for its four permissions, and the test
        // answers that request itself.
        ActivityController<LaunchActivity> splash = AppRun.launch();
        LaunchActivity activity = splash.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);

        // Denying just one of the four is enough to bring up the dialog.
        int[] results = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
        // The request code 101 is passed as it stands; idling then runs whatever the activity
        // posted in answer.
        activity.onRequestPermissionsResult(101, asked, results);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.write_permission_request), shadowOf(dialog).getMessage().toString());
        // The splash stays open while the dialog shows; only the positive button finishes it.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Idling past the 2 s splash delay, the loop drains every started intent and fails on any
        // with a component, such as one aimed at the main screen; intents without a component
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
        splash.pause().stop().destroy();
    }
}
