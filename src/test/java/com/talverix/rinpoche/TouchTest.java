/*
 * Feeds synthetic MotionEvents to the main screen's GL view and reads back the gesture messages
 * recorded by ShadowNativeAPI. gestures() turns those messages into short words, and collapsed()
 * can squash repeats. touch() builds each event from a millisecond offset and pointer coordinates,
 * and wait() advances the main looper so timed gestures such as the single-tap confirmation and
 * long press fire. start() clears start-up messages before each test.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.ShadowNativeAPI;

/** Touches on the GL view reach the engine as gestures (NativeAPI.DJ3D_GESTURE). */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    private RinpocheGLView m_view;
    /**
     * Down time of the current gesture, set by each ACTION_DOWN; later offsets are added to it.
     */
    private long m_down;
    /** The id of the first pointer given to touch; the rest follow it. */
    private int m_first_id;

    private void touch(int action, long at, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer, and pointer i gets id m_first_id +
        // i.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = m_first_id + i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A DOWN sets the down time to now plus its offset, and each event time is the down
            // time plus its own offset: a DOWN at 0 and an UP at 50 land 50 ms apart, while a DOWN
            // at 100 gets down time now + 100 and event time now + 200.
            m_down = SystemClock.uptimeMillis() + at;
        }
        MotionEvent event = MotionEvent.obtain(m_down, m_down + at, action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        m_view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the engine got, a word a message: begin, tap, double, long, fling, pan1, pan2, end. */
    private static List<String> gestures() {
        List<String> words = new ArrayList<>();
        for (ShadowNativeAPI.Message m : ShadowNativeAPI.messages) {
            // Any message other than a gesture fails the test, which is why start() clears the
            // start-up messages.
            assertEquals(NativeAPI.DJ3D_GESTURE, m.code);
            Touch2 t = (Touch2) m.obj;
            if (m.arg == NativeAPI.DJ3D_GESTURE_CTRLID_TOUCH_BEGAN) {
                words.add(t == null ? "begin" : "?");
            } else if (t.m_gesture_category == Touch2.GC_PAN_GESTURE) {
                // m_pointer_status is read as a bit set of pointer slots: 0 is end, 1 is pan1, and
                // otherwise the bit count names it, so 3 gives pan2 and 2, the second slot alone,
                // gives pan1.
                words.add(t.m_pointer_status == 0 ? "end" : t.m_pointer_status == 1 ? "pan1" : "pan" + Integer.bitCount(t.m_pointer_status));
            } else {
                words.add(t.m_gesture_category == Touch2.GC_ONE_FINGER_SINGLE_TAP ? "tap"
                        : t.m_gesture_category == Touch2.GC_ONE_FINGER_DOUBLE_TAP ? "double"
                        : t.m_gesture_category == Touch2.GC_ONE_FINGER_LONG_PRESS ? "long"
                        : t.m_gesture_category == Touch2.GC_ONE_FINGER_FLICK ? "fling" : "?");
            }
        }
        // Cleared after reading, so each call reports only what arrived since the previous one.
        ShadowNativeAPI.messages.clear();
        return words;
    }

    private static String collapsed(List<String> words) {
        List<String> out = new ArrayList<>();
        for (String w : words) {
            // Drops runs of the same word, so [begin, pan1, pan1, fling, end] becomes "begin pan1
            // fling end"; each move repeats pan1.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(w)) {
                out.add(w);
            }
        }
        return String.join(" ", out);
    }

    private ActivityController<RinpocheActivity> start() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        // The view is read from the activity's private m_glView field.
        m_view = ReflectionHelpers.getField(main.get(), "m_glView");
        ShadowNativeAPI.messages.clear();
        return main;
    }

    @Test
    public void tapsAndLongPressReachTheEngine() {
        ActivityController<RinpocheActivity> main = start();
        touch(MotionEvent.ACTION_DOWN, 0, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 50, 60);
        // 400 ms passes the platform's double-tap timeout, so the single tap is confirmed, and it
        // arrives after the end, as the expected order shows.
        wait(400);
        // Copied before gestures() clears the list; index 2 is the tap.
        List<ShadowNativeAPI.Message> tap = new ArrayList<>(ShadowNativeAPI.messages);
        assertEquals("[begin, end, tap]", gestures().toString());
        Touch2 t = (Touch2) tap.get(2).obj;
        assertEquals(50f, t.m_locations[0].x, 0f);
        assertEquals(60f, t.m_locations[0].y, 0f);
        assertEquals(1, t.m_pointer_status);

        // By the trace in touch(), the second DOWN's event lands at now + 200, 160 ms after the
        // first UP at now + 40, inside the double-tap window, so a double is reported instead of a
        // second tap.
        touch(MotionEvent.ACTION_DOWN, 0, 50, 60);
        touch(MotionEvent.ACTION_UP, 40, 50, 60);
        touch(MotionEvent.ACTION_DOWN, 100, 52, 61);
        touch(MotionEvent.ACTION_UP, 140, 52, 61);
        wait(400);
        assertEquals("[begin, end, begin, double, end]", gestures().toString());

        touch(MotionEvent.ACTION_DOWN, 0, 80, 80);
        // 1000 ms of looper time passes the long-press timeout, so long comes before the move
        // turns into pan1.
        wait(1000);
        touch(MotionEvent.ACTION_MOVE, 1010, 90, 120);
        touch(MotionEvent.ACTION_UP, 1020, 90, 120);
        assertEquals("[begin, long, pan1, end]", gestures().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void flingAndScrollsReachTheEngine() {
        ActivityController<RinpocheActivity> main = start();
        touch(MotionEvent.ACTION_DOWN, 0, 100, 50);
        // Each move covers 100 px in 10 ms, a fling speed; the three moves each report pan1,
        // collapsed to one word.
        touch(MotionEvent.ACTION_MOVE, 10, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 20, 100, 250);
        touch(MotionEvent.ACTION_UP, 30, 100, 350);
        List<ShadowNativeAPI.Message> fling = new ArrayList<>(ShadowNativeAPI.messages);
        assertEquals("begin pan1 fling end", collapsed(gestures()));
        // The flick is the last message but one, just before end; its first location holds the
        // down y of 50, and its second is expected past 1000.
        Touch2 flick = (Touch2) fling.get(fling.size() - 2).obj;
        assertEquals(50f, flick.m_locations[0].y, 0f);
        assertTrue(flick.m_locations[1].y > 1000);

        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        // POINTER_DOWN with index 1 shifted in: a second finger joins at (200, 100), and the move
        // then reports both slots, pan2.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 100, 200, 200, 200);
        touch(MotionEvent.ACTION_CANCEL, 300, 100, 200, 200, 200);
        assertEquals("begin pan2 end", collapsed(gestures()));

        // The first finger lifts and the second, id 1, pans on in its own slot.
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_POINTER_UP, 150, 100, 100, 200, 100);
        // The remaining finger keeps id 1 after the POINTER_UP, so later events must give it that
        // id; JUnit builds a new test object per test, so this does not carry over into another
        // test.
        m_first_id = 1;
        touch(MotionEvent.ACTION_MOVE, 200, 200, 300);
        // The last pan before the cancel is kept: status 2 has only the second bit set, which
        // gestures() names pan1, and the location in slot 1 holds the y of 300.
        Touch2 pan = (Touch2) ShadowNativeAPI.messages.get(ShadowNativeAPI.messages.size() - 1).obj;
        touch(MotionEvent.ACTION_CANCEL, 300, 200, 300);
        assertEquals("begin pan1 end", collapsed(gestures()));
        assertEquals(2, pan.m_pointer_status);
        assertEquals(300f, pan.m_locations[1].y, 0f);
        main.pause().stop().destroy();
    }
}
