/*
 * Checks that GLTextureView passes its SurfaceTexture lifecycle on to the listener set with
 * setCollapsePlayerCallback. The first test attaches the view at 320x180, resizes it to 640x360
 * and detaches it. It expects available, size change and destroyed in that order, with the view's
 * own texture. The second test attaches the view while invisible and expects no available call
 * until it is shown. Each layout change is followed by idling the main looper, so the layout and
 * attach work it posts runs before the assertions.
 */
package com.samsung.directormode.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLTextureViewTest {

    @Test
    public void surfaceEventsReachTheCollapsePlayerCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        final List<SurfaceTexture> surfaces = new ArrayList<SurfaceTexture>();
        GLTextureView view = new GLTextureView(activity);
        view.setCollapsePlayerCallback(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                events.add("available " + width + "x" + height);
                surfaces.add(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                events.add("size " + width + "x" + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                events.add("destroyed");
                // In the SurfaceTextureListener contract, false leaves releasing the texture to
                // the listener's side; this listener only records the event.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // This layout size is the size reported in the first available event.
        root.addView(view, new FrameLayout.LayoutParams(320, 180));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("available 320x180"), events);
        assertNotNull(surfaces.get(0));
        // The texture handed to the callback is the same one the view itself reports.
        assertEquals(surfaces.get(0), view.getSurfaceTexture());

        view.setLayoutParams(new FrameLayout.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        // Removal comes straight after the resize settles, so destroyed follows the size event and
        // ends the list.
        root.removeView(view);

        assertEquals(List.of("available 320x180", "size 640x360", "destroyed"), events);
    }

    @Test
    public void aHiddenViewGetsItsSurfaceOnlyOnceShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        GLTextureView view = new GLTextureView(activity);
        view.setCollapsePlayerCallback(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                events.add("available");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // Made invisible before it is attached, so its first layout pass happens while it is
        // hidden.
        view.setVisibility(View.INVISIBLE);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);

        // Making it visible, with no size change, brings the single available event.
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("available"), events);
    }
}
