/*
 * Robolectric tests of the alert dialogs the main activity shows when the engine asks, and of the
 * back key on both screens. Each engine event goes through NativeAPI.onNativeMessage and the main
 * looper is idled. The dialog shown is read from ShadowAlertDialog.getLatestAlertDialog, and the
 * app's replies are found in ShadowNativeAPI.messages with AppRun.lastMessage. That list is never
 * cleared in this file, so lastMessage returns the newest matching reply.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.ShadowNativeAPI;

/** The engine's dialogs, and back and exit. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Returns the latest dialog overall, so if nothing new is shown the result is the previous
     * dialog, or null after a reset.
     */
    private static AlertDialog engineAsks(int event, int controlId, Object obj) {
        NativeAPI.getNativeAPI().onNativeMessage(event, controlId, obj);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click delivers the reply that the button posts.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both key down and key up are dispatched, as a real key press would send them.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageBoxAnswersOkAndCancelWithItsId() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        AlertDialog box = engineAsks(NativeAPI.OS_SHOW_MESSAGE_BOX, 7, "Delete it?");
        assertEquals("Delete it?", shadowOf(box).getMessage().toString());
        assertEquals(main.get().getString(R.string.app_name), shadowOf(box).getTitle().toString());
        press(box, DialogInterface.BUTTON_POSITIVE);
        // The controlId sent with the box (7) comes back as the arg of the yes reply.
        assertEquals(7, AppRun.lastMessage(NativeAPI.OS_MESSAGE_BOX_YES).arg);

        press(engineAsks(NativeAPI.OS_SHOW_MESSAGE_BOX, 9, "Again?"), DialogInterface.BUTTON_NEGATIVE);
        // The no reply carries the second box's id (9).
        assertEquals(9, AppRun.lastMessage(NativeAPI.OS_MESSAGE_BOX_NO).arg);
        main.pause().stop().destroy();
    }

    @Test
    public void notificationHasOnlyOkAndEmptyTextShowsNothing() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        AlertDialog note = engineAsks(NativeAPI.OS_SHOW_NOTIFICATION, 0, "Saved");
        assertEquals("Saved", shadowOf(note).getMessage().toString());
        // A notification hides its negative button, leaving only OK.
        assertEquals(View.GONE, note.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(note, DialogInterface.BUTTON_POSITIVE);
        assertFalse(note.isShowing());

        // Empty or null text shows no new dialog, so the latest one is still the first
        // notification.
        assertSame(note, engineAsks(NativeAPI.OS_SHOW_NOTIFICATION, 0, ""));
        assertSame(note, engineAsks(NativeAPI.OS_SHOW_NOTIFICATION, 0, null));
        main.pause().stop().destroy();
    }

    @Test
    public void backKeyGoesToEngineWhoseAnswerOpensExitDialog() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        pressBack(activity);
        // The back key is not handled locally; this waits for it to reach the engine, and the exit
        // dialog comes from the engine's answer.
        AppRun.lastMessage(NativeAPI.OS_BACK_BUTTON_TAPPED);
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());

        press(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        main.pause();
        // Confirming exit finishes the activity, and the pause that follows tells the engine to
        // save.
        assertEquals(Boolean.TRUE, ShadowNativeAPI.pausedWithSave);
        main.stop().destroy();
    }

    @Test
    public void exitCancelledOrNotAskedForKeepsRunning() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        pressBack(activity);
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // After a reset the latest dialog is null, so a null result proves that
        // OS_BACK_BUTTON_HANDLED with 1 opened no dialog.
        ShadowAlertDialog.reset();
        assertNull(engineAsks(NativeAPI.OS_BACK_BUTTON_HANDLED, 1, null));
        main.pause().stop().destroy();
    }

    @Test
    public void splashIgnoresBackKey() {
        // Permissions are granted first, so the splash does not stop to ask for them.
        AppRun.grantPermissions();
        LaunchActivity splash = AppRun.launch().get();
        pressBack(splash);
        assertFalse(splash.isFinishing());
    }
}
