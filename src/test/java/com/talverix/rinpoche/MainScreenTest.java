/*
 * Starts the main screen through AppRun and checks, via the static fields of ShadowNativeAPI, what
 * the engine is given. That covers the data, shader, appdata and font paths, the locale, a size
 * entry, recurring render queries, a pause without save, and the project handed back after
 * recreation. A second test skips the permission grant and expects a request for three permissions
 * with the engine left unresumed.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import stubs.engine.ShadowNativeAPI;

/** The main screen's life cycle. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void engineIsStartedResumedAndGetsItsProjectBack() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        String dataDir = activity.getApplicationInfo().dataDir;

        assertEquals(dataDir, ShadowNativeAPI.initPaths[0]);
        assertEquals(dataDir + "/appdata/shaders", ShadowNativeAPI.initPaths[1]);
        assertEquals(dataDir + "/appdata", ShadowNativeAPI.initPaths[2]);
        assertEquals(dataDir + "/appdata/fonts", ShadowNativeAPI.initPaths[4]);
        assertTrue(ShadowNativeAPI.resumed);
        assertEquals(Locale.getDefault().toString(), ShadowNativeAPI.localString);
        // Of the recorded appIO entries, the first one whose leading value is 5 must carry two
        // positive values after it; get() throws if none was recorded.
        int[] size = ShadowNativeAPI.appIO.stream().filter(c -> c[0] == 5).findFirst().get();
        assertTrue(size[1] > 0 && size[2] > 0);

        // The render timer asks the engine each tick whether to draw, from 1 s after the resume.
        Thread.sleep(1200);
        // Any entry led by 2 passes, so one tick is enough; the sleep above waits in real time,
        // not looper time, giving 200 ms beyond the 1 s start.
        assertTrue(ShadowNativeAPI.appIO.stream().anyMatch(c -> c[0] == 2));

        main.pause();
        assertEquals(Boolean.FALSE, ShadowNativeAPI.pausedWithSave);
        // The project recorded at pause is the one the recreated activity must hand back when it
        // resumes.
        String project = ShadowNativeAPI.project;
        assertNotNull(project);
        // recreate destroys this activity and builds a fresh one, so the project has to survive
        // that round trip to match.
        main.recreate();
        assertEquals(project, ShadowNativeAPI.resumedWith);
        main.pause().stop().destroy();
    }

    @Test
    public void missingPermissionsAreRequestedBeforeTheEngineResumes() {
        // ShadowNativeAPI keeps its fields in statics, so an earlier test could leave resumed set;
        // reset clears them before the false check below.
        ShadowNativeAPI.reset();
        // Built directly rather than through AppRun, so no permission has been granted.
        ActivityController<RinpocheActivity> main = Robolectric.buildActivity(RinpocheActivity.class).setup();
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE },
                shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowNativeAPI.resumed);
        main.pause().stop().destroy();
    }
}
