/*
 * Checks that ShowcaseUtils.showShowcase places one hint view over the activity's window, even
 * when it is called twice with the same "groups" key, and that a tap on the hint removes it. The
 * decor view's child count, taken before the calls, marks the index where the new view lands.
 */
package com.samsung.directormode.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.espian.showcaseview.ShowcaseView;
import com.samsung.groupcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseUtilsTest {

    /** GroupCamera shows the connectivity hint once over its window; a tap takes it away. */
    @Test
    public void hintShowsOnceAndGoesOnTap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View button = new View(activity);
        activity.setContentView(button);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();

        ShowcaseUtils.showShowcase(button, R.string.showcase_connectivity, R.string.showcase_connectivity_details, "groups");
        // A second call with the same key and texts must not add another view, so the count grows
        // by exactly one.
        ShowcaseUtils.showShowcase(button, R.string.showcase_connectivity, R.string.showcase_connectivity_details, "groups");
        assertEquals(children + 1, decor.getChildCount());
        View hint = decor.getChildAt(children);
        assertTrue(hint instanceof ShowcaseView);

        long now = SystemClock.uptimeMillis();
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper clock by a second, so work the hint schedules after the tap
        // runs, with or without a delay, before its parent is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(hint.getParent());
    }
}
