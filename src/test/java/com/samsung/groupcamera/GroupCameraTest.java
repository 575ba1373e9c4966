package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcamera.data.MediaFileHeader;
import com.samsung.groupcamera.data.UserContract;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcamera.providers.utils.Track;
import com.samsung.ssl.chordservice.services.SharingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

/** The camera screen and the group camera service on one phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupCameraTest {
    static final String STOP = "com.samsung.groupcamera.action.STOP_GROUP_CAMERA";

    private final Host host = Host.phoneOnWifi("samsung", "Alex");

    /** Opens the app from the launcher and waits for this device's row in the user list. */
    static GroupCamera start(Host host) throws Exception {
        GroupCamera screen = (GroupCamera) host.launch();
        ListView list = (ListView) screen.findViewById(com.samsung.groupcamera.sdk.R.id.user_list);
        assertTrue("own row shown", host.runUntil(20000, () -> list.getChildCount() >= 1));
        return screen;
    }

    /** The names in the screen's user list, in their order. */
    static String rows(GroupCamera screen) {
        ListView list = (ListView) screen.findViewById(com.samsung.groupcamera.sdk.R.id.user_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            names.append(names.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("name")));
        }
        return names.toString();
    }

    /** A clip this device announced: a tracked transfer and a source of the live project, as announceFileReady leaves them. */
    static void announceClip(Host host) throws Exception {
        SharingService sharing = SharingService.getInstance(host.app);
        MediaFileHeader clip = new MediaFileHeader("VID_1.mp4", "video/mp4", sharing.getTimeSync(), 1L);
        clip.setUser(sharing.getMyUser());
        sharing.trackCompletion(clip);
        VideoTrackProvider.openProject(host.app, GroupCameraContract.LIVE_PROJECT_URI);
        VideoTrackProvider.insert(host.app, new Track(clip.getUser()));
        VideoTrackProvider.insert(host.app, new Source(clip, false, 100));
    }

    static int liveSources(Host host) {
        Uri sources = VideoTrackProvider.SOURCES_URI.buildUpon()
                .appendQueryParameter(VideoTrackProvider.QUERY_PARAMETER_PROJECT_FILE, GroupCameraContract.LIVE_PROJECT_URI).build();
        try (Cursor c = host.app.getContentResolver().query(sources, null, null, null, null)) {
            return c.getCount();
        }
    }

    static void clickSetting(GroupCamera screen, String label) {
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.left_drawer_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(label)) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no setting " + label);
    }

    @After
    public void stopService() {
        GroupCameraService service = (GroupCameraService) host.runningService(GroupCameraService.class);
        if (service != null && !shadowOf(service).isStoppedBySelf()) {
            host.app.sendBroadcast(new android.content.Intent(STOP));
            host.run(200);
        }
    }

    /** The camera screen opens with this device in the list, over the service and the network session behind it. */
    @Test
    public void startShowsCameraScreenWithThisDevice() throws Exception {
        GroupCamera screen = start(host);

        assertTrue(screen.findViewById(R.id.camera_preview).isShown());
        assertEquals(GroupCamera.CameraPreview.class, ((ViewGroup) screen.findViewById(R.id.camera_preview)).getChildAt(0).getClass());
        assertTrue(screen.findViewById(R.id.button_capture).isShown());
        assertEquals("Alex", rows(screen));

        GroupCameraService service = (GroupCameraService) host.runningService(GroupCameraService.class);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("runs in the foreground", n);
        assertEquals(STOP, shadowOf(n.contentIntent).getSavedIntent().getAction());

        SharingService sharing = SharingService.getInstance(host.app);
        assertEquals("com.samsung.groupcamera:Public Group Video Channel", sharing.getChannelName());
        assertEquals("127.0.0.1", sharing.getMyUser().getSocketAddress());
        assertTrue(sharing.getMyUser().getUdpPort() >= 23283);
        new Socket("127.0.0.1", sharing.getMyUser().getUdpPort() + 2).close(); // the HTTP file server
        try (Cursor own = host.app.getContentResolver().query(UserContract.CONTENT_URI, UserContract.PROJECTION, null, null, null)) {
            assertEquals(1, own.getCount());
        }
    }

    /** Tapping the service's notification stops the service, and the screen hears that group camera stopped. */
    @Test
    public void notificationStopsTheService() throws Exception {
        GroupCamera screen = start(host);
        GroupCameraService service = (GroupCameraService) host.runningService(GroupCameraService.class);

        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        host.run(500);

        assertTrue(shadowOf(service).isStoppedBySelf()); // it ends when the screen unbinds
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("", rows(screen));
        assertTrue(ShadowLog.getLogsForTag("GroupCamera").stream()
                .anyMatch(l -> l.msg.startsWith("Group camera stopped")));
    }

    /** When the screen goes (here to "Your info") and no peer needs its files, the service releases itself; it comes back with the screen. */
    @Test
    public void leavingTheScreenReleasesTheService() throws Exception {
        GroupCamera screen = start(host);

        screen.findViewById(R.id.settings_button).performClick();
        clickSetting(screen, "Your info");
        host.run(500);
        assertTrue(host.top() instanceof UserInfoActivity);
        assertNull(host.runningService(GroupCameraService.class));
        try (Cursor rows = host.app.getContentResolver().query(UserContract.CONTENT_URI, UserContract.PROJECTION, null, null, null)) {
            assertEquals(0, rows.getCount());
        }

        host.top().onBackPressed();
        assertTrue("own row back", host.runUntil(10000, () -> "Alex".equals(rows(screen))));
        assertEquals("com.samsung.groupcamera:Public Group Video Channel", SharingService.getInstance(host.app).getChannelName());
    }

    /** "New session" in the drawer clears this device's director-mode session and says so. */
    @Test
    public void newSessionClearsDirectorMode() throws Exception {
        GroupCamera screen = start(host);
        announceClip(host);
        assertTrue(screen.isDirectorModeReady());
        assertEquals(1, liveSources(host));

        screen.findViewById(R.id.settings_button).performClick();
        clickSetting(screen, "New session");
        host.run(200);

        assertEquals("Starting a new session.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isDirectorModeReady());
        assertEquals(0, liveSources(host));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_edit).getVisibility());
    }

    /**
     * The drawer opens and closes, flash and guides are switched and kept for the next start, a pinch zooms with
     * the indicator; all on the camera and preview surface the phone gives.
     */
    @Test
    public void drawerFlashGuidesAndPinchZoom() throws Exception {
        GroupCamera screen = start(host);
        tap(screen); // away with the first-run hint
        host.run(500);

        View drawer = screen.findViewById(R.id.left_drawer);
        screen.findViewById(R.id.settings_button).performClick();
        host.run(800);
        assertEquals(0f, drawer.getTranslationX(), 0f);
        assertTrue(screen.findViewById(R.id.drawer_backing).isShown());

        clickSetting(screen, "Flash");
        clickSetting(screen, "Guides");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("flash", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("guides", false));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());

        screen.findViewById(R.id.drawer_backing).performClick();
        host.run(800);
        assertEquals(-drawer.getWidth(), drawer.getTranslationX(), 0f);
        assertFalse(screen.findViewById(R.id.drawer_backing).isShown());
        host.describe(screen);
        assertTrue("guide lines", guidesDrawn(screen));

        ZoomIndicator zoom = (ZoomIndicator) screen.findViewById(R.id.zoom_indicator);
        pinch(screen, 180, 300);
        assertTrue(zoom.isShown());
        assertTrue(zoom.getCurrentZoom() > 0);
        assertEquals(zoom.getCurrentZoom(), Camera.open(0).getParameters().getZoom());
        host.run(1500);
        assertFalse(zoom.isShown());

        // Closed and started again: the torch, out since the camera's release, comes on again, and the guides show.
        screen.finish();
        host.run(500);
        Camera released = Camera.open(0);
        Camera.Parameters p = released.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        released.setParameters(p);
        released.release();
        screen = start(host);
        host.run(500);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        assertTrue("guide lines after a restart", guidesDrawn(screen));
    }

    /** The settings button turns back as the drawer closes, so each open and close leaves it as it was. */
    @Test
    public void drawerButtonTurnsBackWhenTheDrawerCloses() throws Exception {
        GroupCamera screen = start(host);
        tap(screen); // away with the first-run hint
        host.run(500);

        screen.findViewById(R.id.settings_button).performClick();
        host.run(800);
        screen.findViewById(R.id.drawer_backing).performClick();
        host.run(800);
        assertEquals(0f, screen.findViewById(R.id.settings_button).getRotation(), 0f);
    }

    /** The recording time shows the time recorded, also where the clock is half an hour off the hour. */
    @Test
    public void recordingTimeInAHalfHourTimeZone() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            GroupCamera screen = start(host);
            tap(screen); // away with the first-run hint
            host.run(500);

            screen.findViewById(R.id.button_capture).performClick();
            assertTrue("recording", host.runUntil(5000, screen::isRecording));
            host.run(1200);
            assertTrue(((TextView) screen.findViewById(R.id.record_time)).getText().toString().startsWith("0:0"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** Whether the preview shows the rule-of-thirds lines: light at a third of its width and of its height. */
    private static boolean guidesDrawn(GroupCamera screen) {
        View preview = ((ViewGroup) screen.findViewById(R.id.camera_preview)).getChildAt(0);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(preview.getWidth(), preview.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        preview.draw(new android.graphics.Canvas(picture));
        int w = preview.getWidth(), h = preview.getHeight();
        boolean across = false, down = false;
        for (int d = -1; d <= 1; d++) {
            down |= white(picture.getPixel(w / 3 + d, h / 2));
            across |= white(picture.getPixel(w / 2, h / 3 + d));
        }
        return across && down;
    }

    private static boolean white(int pixel) {
        return android.graphics.Color.alpha(pixel) > 200 && android.graphics.Color.red(pixel) > 200
                && android.graphics.Color.blue(pixel) > 200;
    }

    private static void tap(GroupCamera screen) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 100, 0));
    }

    /** Two fingers on the screen moving apart from the given distance to the other. */
    private static void pinch(GroupCamera screen, int from, int to) {
        long down = SystemClock.uptimeMillis();
        int cx = 160, cy = 80; // above the user list
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            int half = (from + (to - from) * step / 10) / 2;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - half; a.y = cy;
            b.x = cx + half; b.y = cy;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, props,
                new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()}, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
