/*
 * Checks touch handling in HListView over a row of five 100 px items in a 250 px list. A tap
 * clicks the item under it, and single choice mode activates only that item. A drag scrolls the
 * row without any click, and later taps land on the scrolled items. The click listener checks that
 * it receives the list itself and the child whose index equals the position, then logs
 * "position/id". touch sends one event at y 40, halfway down the 80 px row, and tap pairs a down
 * with an up at the same x.
 */
package com.samsung.directormode.widgets.horizontallistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HListViewTest {

    private HListView mList;
    private final List<String> mClicks = new ArrayList<String>();

    /** Five items of 100 px in a list 250 px wide. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new HListView(activity);
        // ArrayAdapter uses the position as the item id, so each logged click reads "n/n".
        mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                List.of("Normal", "Dante", "Vintage", "B&W", "Sepia")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Fixing each item at 100x80 puts item n at x 100n to 100n+100 before any scroll.
                view.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
                return view;
            }
        });
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                assertSame(mList, parent);
                assertSame(mList.getChildAt(position), view);
                mClicks.add(position + "/" + id);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(mList, new FrameLayout.LayoutParams(250, 80));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, 40, 0);
        mList.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        touch(MotionEvent.ACTION_UP, x);
    }

    @Test
    public void aTapClicksTheItemUnderItAndSingleChoiceMarksOnlyThatItem() {
        // All five items are laid out as children, although only 250 px of the row show.
        assertEquals(5, mList.getChildCount());
        // x 150 lies in 100-200, which is item 1.
        tap(150);
        assertEquals(List.of("1/1"), mClicks);
        assertTrue(mList.getChildAt(1).isActivated());

        tap(30);
        assertEquals(List.of("1/1", "0/0"), mClicks);
        assertTrue(mList.getChildAt(0).isActivated());
        assertFalse(mList.getChildAt(1).isActivated());
    }

    @Test
    public void aDragScrollsTheRowWithoutClickingAndLaterTapsHitTheScrolledItems() {
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_MOVE, 120);
        touch(MotionEvent.ACTION_MOVE, 20);
        touch(MotionEvent.ACTION_UP, 20);
        assertTrue(mClicks.isEmpty());
        // The full 180 px drag from x 200 to x 20 turns into scroll.
        assertEquals(180, mList.getScrollX());

        // From 180, a further 240 px drag would reach 420, past the end of the row.
        touch(MotionEvent.ACTION_DOWN, 240);
        touch(MotionEvent.ACTION_MOVE, 0);
        touch(MotionEvent.ACTION_UP, 0);
        // The row ends with its last item at the right edge: 500 px of items in 250 px.
        assertEquals(250, mList.getScrollX());

        // With the scroll at 250, x 10 maps to 260 in the row, inside item 2's span of 200-300.
        tap(10);
        assertEquals(List.of("2/2"), mClicks);
    }
}
