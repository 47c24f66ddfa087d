package com.talverix.rinpoche;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.engine.ShadowNativeAPI;

/** Starts the app as its users do: LaunchActivity, then the RinpocheActivity it opens. */
final class AppRun {

    static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA };

    private AppRun() {
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the splash and waits until its data copy is done and it has scheduled what follows. */
    static ActivityController<LaunchActivity> launch() {
        ShadowNativeAPI.reset();
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> shadowOf(splash.get()).getLastRequestedPermission() != null
                || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        return splash;
    }

    /** Launches with every permission granted and resumes the main screen it opens. */
    static ActivityController<RinpocheActivity> start() {
        grantPermissions();
        ActivityController<LaunchActivity> splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(RinpocheActivity.class, next).setup();
    }

    /** The last message the engine got with this code, after waiting for it. */
    static ShadowNativeAPI.Message lastMessage(int code) {
        waitFor(() -> ShadowNativeAPI.messages.stream().anyMatch(m -> m.code == code));
        ShadowNativeAPI.Message found = null;
        for (ShadowNativeAPI.Message m : ShadowNativeAPI.messages) {
            if (m.code == code) {
                found = m;
            }
        }
        return found;
    }
}
