/*
 * Checks the events Wheel reports to its OnScrollListener during a horizontal drag. Started comes
 * on the down with the current value, one scroll comes per move with the value and rounded ticks,
 * and finished comes on the up. Then setValue(0.0f, false) brings the value back to 0 without a
 * scroll event. Values are printed with Locale.ROOT and four decimals, so the expected strings do
 * not depend on the default locale.
 */
package com.samsung.directormode.widgets.wheel.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WheelTest {

    private static void touch(Wheel wheel, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, 50, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDragReportsStartScrollAndFinishWithTheWheelsValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Wheel wheel = new Wheel(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(wheel, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(root);
        // Layout runs first, so the wheel has its 400 px width, which the drag-to-value scale is
        // measured against.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> events = new ArrayList<String>();
        wheel.setOnScrollListener(new Wheel.OnScrollListener() {
            @Override
            public void onScrollStarted(Wheel view, float value, int roundValue) {
                events.add(String.format(Locale.ROOT, "started %.4f %d", value, roundValue));
            }

            @Override
            public void onScroll(Wheel view, float value, int roundValue) {
                events.add(String.format(Locale.ROOT, "scroll %.4f %d", value, roundValue));
            }

            @Override
            public void onScrollFinished(Wheel view, float value, int roundValue) {
                events.add(String.format(Locale.ROOT, "finished %.4f %d", value, roundValue));
            }
        });

        // 18 ticks a turn, 3 turns each way: a drag across the whole 400 px width is half a
        // turn, a value of 1/6 and 9 ticks.
        touch(wheel, MotionEvent.ACTION_DOWN, 200);
        // 100 px right of the down point is 100/400 of 1/6, about 0.0417, and 2.25 ticks, which
        // round to 2.
        touch(wheel, MotionEvent.ACTION_MOVE, 300);
        // Values follow the distance from the down point: x 20 is 180 px left of 200, and 180/400
        // of 1/6 gives -0.075 and -4.05 ticks, which round to -4.
        touch(wheel, MotionEvent.ACTION_MOVE, 20);
        // The up lands where the last move did, so finished repeats the last scroll value.
        touch(wheel, MotionEvent.ACTION_UP, 20);
        assertEquals(List.of("started 0.0000 0", "scroll 0.0417 2", "scroll -0.0750 -4",
                "finished -0.0750 -4"), events);

        // Playback start puts the wheel back to 0 without a scroll event.
        events.clear();
        wheel.setValue(0.0f, false);
        touch(wheel, MotionEvent.ACTION_DOWN, 100);
        assertEquals(List.of("started 0.0000 0"), events);
    }
}
