package com.samsung.directormode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.espian.showcaseview.ShowcaseView;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.directormode.widgets.horizontallistview.HListView;
import com.samsung.directormode.widgets.wheel.view.Wheel;
import com.samsung.groupcamera.GroupCamera;
import com.samsung.groupcamera.Host;
import com.samsung.groupcamera.VideoTrackProvider;
import com.samsung.groupcamera.providers.utils.Track;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * The editor as a new user meets it: three clips from two cameras of a group recording (ffmpeg-made), put into the
 * live project as the group camera service puts them, opened with the EDIT intent as the group camera opens it.
 * Camera A recorded 0-3 s and 4-6 s, camera B 1-4 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private static final long T0 = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host host;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private File a1, b1, a2;

    @Before
    public void recordedClips() throws Exception {
        host = Host.phoneOnWifi("samsung", "Alex");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        a1 = video("a1.mp4", 3);
        b1 = video("b1.mp4", 3);
        a2 = video("a2.mp4", 2);
        received("camA", a1, T0, 3000);
        received("camB", b1, T0 + 1000, 3000);
        received("camA", a2, T0 + 4000, 2000);
    }

    @Test
    public void introShowsOnFirstOpenAndDoNotShowAgainKeepsItAway() {
        FrameSelectorActivity editor = openEditor();
        assertTrue(host.top() instanceof DirectorModeIntro);
        host.top().findViewById(R.id.do_not_show).performClick();
        host.top().findViewById(R.id.ok).performClick();
        host.run(100);
        assertEquals(editor, host.top());

        editor.finish();
        host.run(100);
        openEditor();
        assertTrue(host.top() instanceof FrameSelectorActivity);
        assertNotEquals(editor, host.top());
    }

    @Test
    public void framesOfBothCamerasShowAlongOneTimelineAndScroll() throws Exception {
        FrameSelector selector = (FrameSelector) openEditorIntroSeen().findViewById(R.id.frame_selector);
        assertEquals(2, selector.getRowCount());
        // 0-0.5 s: only camera A; 1-1.5 s: both, one row each.
        int a = awaitPictures(selector, 0, 1).get(0), b = otherRow(awaitPictures(selector, 2, 2), a);

        touch(selector, 0, 300, a, 300 - 4 * 48, a);
        // Four columns on: 3.5-4 s only camera B, 4-4.5 s only camera A's second clip, in A's row.
        assertEquals(b, awaitPictures(selector, 3, 1).get(0), 8);
        assertEquals(a, awaitPictures(selector, 4, 1).get(0), 8);
    }

    @Test
    public void fourCamerasAtOnceAlsoShowInARowOfFourWayPictures() throws Exception {
        received("camC", video("c1.mp4", 3), T0 + 1000, 3000);
        received("camD", video("d1.mp4", 3), T0 + 1000, 3000);
        FrameSelector selector = (FrameSelector) openEditorIntroSeen().findViewById(R.id.frame_selector);
        assertEquals(5, selector.getRowCount());
        // 1-1.5 s: the four cameras, and below them the four at once, a quarter each (the picture parted across
        // its middle).
        List<Integer> rows = awaitPictures(selector, 2, 6);
        assertEquals(selector.getFrameHeight(), rows.get(3) - rows.get(2), 8);
        assertEquals(selector.getFrameHeight() / 2, rows.get(5) - rows.get(4), 8);
    }

    @Test
    public void draggingSelectsOneCameraAtATimeAndATapDeselectsAColumn() throws Exception {
        FrameSelector selector = (FrameSelector) openEditorIntroSeen().findViewById(R.id.frame_selector);
        int a = awaitPictures(selector, 0, 1).get(0), b = otherRow(awaitPictures(selector, 2, 2), a);

        touch(selector, 0, 24, a, 24 + 3 * 48, a);                         // camera A 0-2 s, from the first column
        touch(selector, 600, 120, a, 120, b, 120 + 2 * 48, b);             // long press at 1 s, down to B, on to 2.5 s
        touch(selector, 0, 48 + 24, a);                                    // a tap takes A's 0.5-1 s column out

        // Kept per 0.5 s column, each from its camera's clip.
        assertEquals(List.of(a1 + " 0-500", b1 + " 1000-1500", b1 + " 1500-2000", b1 + " 2000-2500"),
                selections(selector));
    }

    @Test
    public void liveEditorPlaysEveryCameraAndThePickedCameraBecomesTheSelection() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        shadowOf(editor).clickMenuItem(R.id.action_live_edit);
        passUntil(2000, () -> !playing().isEmpty());       // flipped in; camera A's first clip plays
        assertEquals(List.of(a1.getPath()), playing());
        pass(1100);                                        // camera B's clip joins 1 s in
        assertEquals(List.of(a1.getPath(), b1.getPath()), playing());
        SeekBar seekBar = (SeekBar) editor.findViewById(R.id.seek_bar);
        assertEquals(6000, seekBar.getMax());

        editor.findViewById(R.id.stream_player_1).performClick();   // B's stream to the main view
        List<Source> cut = selector.getSelectedSources();
        assertEquals(List.of(a1.getPath(), b1.getPath()), List.of(cut.get(0).getFile(), cut.get(1).getFile()));
        long at = cut.get(1).getOffsettedStart();
        assertTrue(at > 1000 && at < 2000);                // the moment of the pick, B playing
        assertEquals(List.of(a1 + " 0-" + at, b1 + " " + at + "-4000"), selections(selector));

        Wheel wheel = (Wheel) editor.findViewById(R.id.wheel);
        touch(wheel, 0, 100, 10, 200, 10);                // turning the wheel pauses and steps on
        pass(200);
        assertEquals(List.of(), playing());
        assertTrue(seekBar.getProgress() > at);

        editor.findViewById(R.id.flip_actionbar_landscape).performClick();
        pass(1500);
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("liveEditorFragment"));
        assertEquals(List.of(a1 + " 0-" + at, b1 + " " + at + "-4000"), selections(selector));
    }

    @Test
    public void aCameraThatJoinsLaterWaitsWhileTheLiveEditorIsPausedAndJoinsOnTimeAfterIt() throws Exception {
        received("camC", video("c1.mp4", 1), T0 + 5000, 1000);     // a fourth stream, so each player has one
        FrameSelectorActivity editor = openEditorIntroSeen();
        shadowOf(editor).clickMenuItem(R.id.action_live_edit);
        passUntil(2000, () -> !playing().isEmpty());
        editor.findViewById(R.id.play_button).performClick();      // paused before camera B's clip is due
        pass(1500);
        assertEquals(List.of(), playing());

        editor.findViewById(R.id.play_button).performClick();
        pass(300);
        assertEquals(List.of(a1.getPath()), playing());
        pass(1200);                                                // B joins 1 s into the timeline
        assertEquals(List.of(a1.getPath(), b1.getPath()), playing());
    }

    @Test
    public void playPreviewsTheSelectionClipAfterClipAndThePopUpPlayerPlaysAClipList() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        int a = awaitPictures(selector, 0, 1).get(0), b = otherRow(awaitPictures(selector, 2, 2), a);
        touch(selector, 0, 24, a, 72, a);                  // camera A 0-1 s
        touch(selector, 0, 120, b);                        // camera B 1-2 s, a column a tap
        touch(selector, 0, 168, b);

        shadowOf(editor).clickMenuItem(R.id.action_play);
        passUntil(1000, () -> !playing().isEmpty());
        ProgressBar progress = (ProgressBar) editor.findViewById(R.id.progress_bar);
        assertEquals(2000, progress.getMax());
        assertEquals(List.of(a1.getPath()), playing());
        pass(1000);                                        // B's picture, A's sound on under it
        assertEquals(List.of(a1.getPath(), b1.getPath()), playing());
        pass(1000);
        assertEquals(List.of(), playing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.play_overlay).getVisibility());

        // The same cut as a clip list for the pop-up player: A's first second, then B's.
        VideoPlayer.createPopupVideoPlayer(editor, VideoPlayer.generateClipsFromMediaSources(new Source[] {
                new Source(a1.getPath(), 0, 1000, 0), new Source(b1.getPath(), 0, 1000, 1000)}));
        host.run(100);
        assertTrue(host.top() instanceof PopUpPlayerActivity);
        passUntil(1000, () -> !playing().isEmpty());
        assertEquals(List.of(a1.getPath()), playing());
        pass(1000);
        assertEquals(List.of(b1.getPath()), playing());
        pass(1000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.play_overlay).getVisibility());
    }

    @Test
    public void backRightAfterAReplayClosesThePlayer() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        int a = awaitPictures(selector, 0, 1).get(0);
        touch(selector, 0, 24, a, 72, a);                  // camera A 0-1 s
        shadowOf(editor).clickMenuItem(R.id.action_play);
        passUntil(1000, () -> !playing().isEmpty());
        passUntil(2000, () -> editor.findViewById(R.id.play_overlay).getVisibility() == View.VISIBLE);

        editor.findViewById(R.id.play_overlay).performClick();           // again, and back while it loads
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pass(500);
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("collapse_player"));
        assertEquals(List.of(), playing());
    }

    @Test
    public void twoRangesOfOneCameraInARowPlayOneAfterTheOther() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        int a = awaitPictures(selector, 0, 1).get(0), b = otherRow(awaitPictures(selector, 2, 2), a);
        touch(selector, 0, 24, a);                         // camera A 0-0.5 s
        touch(selector, 0, 120, a);                        // camera A 1-1.5 s
        touch(selector, 0, 168, b);                        // camera B 1.5-3 s, a column a tap
        touch(selector, 0, 216, b);
        touch(selector, 0, 264, b);

        shadowOf(editor).clickMenuItem(R.id.action_play);
        passUntil(1000, () -> !playing().isEmpty());
        assertEquals(2500, ((ProgressBar) editor.findViewById(R.id.progress_bar)).getMax());
        pass(700);                                         // A's second range, from its own second
        assertEquals(List.of(a1.getPath()), playing());
        int at = 0;
        for (ShadowMediaPlayer player : players) {
            if (plays(player, a1)) at = player.getCurrentPositionRaw();
        }
        assertTrue("at " + at, at >= 1000 && at < 1500);
        pass(500);
        assertEquals(List.of(a1.getPath(), b1.getPath()), playing());   // B's picture, A's sound on under it
        pass(1500);
        assertEquals(List.of(), playing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.play_overlay).getVisibility());
    }

    @Test
    public void filterStripOffersEveryEffectAndTheChosenOneIsKeptForTheRender() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        // The effect thumbnails are grabbed from the first complete clip: its video track goes to a decoder that
        // draws on a GL surface; with no GL or codec on this host the grab ends waiting for the picture.
        assertTrue(awaitLog(10000, "Unable generate filter frame", "frame wait timed out on surface 0"));

        int a = awaitPictures(selector, 0, 1).get(0);
        touch(selector, 0, 24, a, 72, a);
        shadowOf(editor).clickMenuItem(R.id.action_play);
        pass(300);
        editor.findViewById(R.id.filterbtn).performClick();
        HListView strip = (HListView) editor.findViewById(R.id.hListView1);
        assertEquals(VideoEffects.getFiltersNumber(), strip.getAdapter().getCount());
        assertEquals(editor.getString(VideoEffects.getFilterNameResourceId(VideoEffects.VINTAGE_EFFECT)),
                strip.getAdapter().getItem(VideoEffects.VINTAGE_EFFECT));
        strip.performItemClick(strip.getChildAt(VideoEffects.VINTAGE_EFFECT), VideoEffects.VINTAGE_EFFECT, 0);

        // Collapsed to a corner, then a new selection on the timeline sends the player away.
        editor.findViewById(R.id.collapse_btn).performClick();
        pass(600);
        touch(selector, 600, 24, a);
        pass(600);
        assertEquals(null, editor.getFragmentManager().findFragmentByTag("collapse_player"));

        // The next preview, as the render, takes the kept effect.
        shadowOf(editor).clickMenuItem(R.id.action_play);
        pass(300);
        assertEquals(VideoEffects.VINTAGE_EFFECT, ((VideoPlayer) editor.findViewById(R.id.videoPlayer)).getFilter());
    }

    @Test
    public void anActionOnIncomingFilesWaitsInTheTransferListAndRunsOnceTheyAreIn() throws Exception {
        File b2 = new File(tmp.getRoot(), "b2.mp4");
        received("camB", b2, T0 + 4500, 1000, 30);            // still coming from camera B
        FrameSelectorActivity editor = openEditor();           // a new user: the intro first
        host.top().findViewById(R.id.ok).performClick();
        host.run(100);

        shadowOf(editor).clickMenuItem(R.id.action_live_edit);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.transfer_list_container).getVisibility());
        ListView transfers = (ListView) editor.findViewById(R.id.transfer_list);
        assertEquals(1, transfers.getCount());
        View row = transfers.getAdapter().getView(0, null, transfers);
        assertEquals("b2.mp4", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(30, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());

        video("b2.mp4", 1);
        received("camB", b2, T0 + 4500, 1000, 100);            // in
        pass(100);
        assertEquals(View.GONE, editor.findViewById(R.id.transfer_list_container).getVisibility());
        assertTrue(editor.getFragmentManager().findFragmentByTag("liveEditorFragment") != null);
    }

    @Test
    public void menuClearsTheFrameCacheAndReturnsToGroupCamera() throws Exception {
        FrameSelectorActivity editor = openEditorIntroSeen();
        FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        awaitPictures(selector, 0, 1);
        shadowOf(editor).clickMenuItem(R.id.action_clear_cache);
        assertEquals(List.of(), pictureRows(draw(selector), 6, 42));   // frames are read anew,
        awaitPictures(selector, 0, 1);                                 // from the clips' frame cache on disk

        shadowOf(editor).clickMenuItem(R.id.action_return_to_camera);
        host.run(500);
        assertTrue(host.top() instanceof GroupCamera);
        ViewGroup window = (ViewGroup) host.top().getWindow().getDecorView();
        assertTrue(window.getChildAt(window.getChildCount() - 1) instanceof ShowcaseView);   // its first hint
    }

    // --- the phone and the user ---

    /** A received clip of a camera in the live project, as GroupCameraService inserts it. */
    private void received(String camera, File file, long start, long duration) {
        received(camera, file, start, duration, 100);
    }

    /** A clip of a camera in the live project, received so far as given (in %), as GroupCameraService has it. */
    private void received(String camera, File file, long start, long duration, int progress) {
        ContentValues values = new ContentValues();
        values.put("track_id", camera);
        values.put("file", file.getPath());
        values.put("local_file", file.getPath());
        values.put("start", start);
        values.put("duration", duration);
        values.put("isReady", false);
        values.put("progress", progress);
        VideoTrackProvider.insert(host.app, new Track(camera, camera));
        VideoTrackProvider.insert(host.app, com.samsung.groupcamera.providers.utils.Source.fromValues(values));
    }

    /** As GroupCameraController.startEditor opens the editor on the live session. */
    private FrameSelectorActivity openEditor() {
        Uri data = Uri.parse("content://com.samsung.groupcamera.videotrackprovider").buildUpon()
                .appendQueryParameter("project_file", "content://live").build();
        host.app.startActivity(new Intent("com.samsung.directormode.action.EDIT")
                .setDataAndType(data, "directormode/tracksource").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(100);
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            if (host.activities.get(i) instanceof FrameSelectorActivity) return (FrameSelectorActivity) host.activities.get(i);
        }
        throw new AssertionError("no editor");
    }

    private FrameSelectorActivity openEditorIntroSeen() {
        host.app.getSharedPreferences("help_screen_settings", 0).edit()
                .putBoolean("HELP_DM_WALKTHROUGH_DO_NOT_SHOW", true).commit();
        return openEditor();
    }

    private File video(String name, int seconds) throws Exception {
        File video = new File(tmp.getRoot(), name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    /** Lets the phone's time pass (timers, players, animations), with real time for background work. */
    private void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.run(5);
        }
    }

    private void passUntil(long millis, Callable<Boolean> condition) throws Exception {
        for (long t = 0; t < millis && !condition.call(); t += 50) {
            pass(50);
        }
    }

    /** A finger down on the first point, held for the given time, moved through the others and lifted. */
    private void touch(View view, long hold, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        for (int p = 2; p < xy.length; p += 2) {
            for (int i = 1; i <= 8; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        xy[p - 2] + (xy[p] - xy[p - 2]) * i / 8, xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 8, 0));
            }
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        host.run(50);
    }

    /** The row of the two that is not the given one. */
    private static int otherRow(List<Integer> rows, int row) {
        int other = Math.abs(rows.get(0) - row) < 8 ? 1 : 0;
        assertEquals(row, rows.get(1 - other), 8);
        return rows.get(other);
    }

    /** The files the app's media players are playing now. */
    private List<String> playing() {
        Set<String> files = new TreeSet<String>();
        for (ShadowMediaPlayer player : players) {
            for (File clip : List.of(a1, b1, a2)) {
                if (plays(player, clip)) files.add(clip.getPath());
            }
        }
        return new ArrayList<String>(files);
    }

    private static boolean plays(ShadowMediaPlayer player, File clip) {
        return player.getState() == ShadowMediaPlayer.State.STARTED
                && player.getDataSource().equals(DataSource.toDataSource(clip.getPath()));
    }

    /** "file start-end" of each selected range, in timeline ms. */
    private static List<String> selections(FrameSelector selector) {
        List<String> result = new ArrayList<String>();
        for (Source s : selector.getSelectedSources()) {
            result.add(s.getFile() + " " + s.getOffsettedStart() + "-" + s.getOffsettedEnd());
        }
        return result;
    }

    /**
     * Waits until the given on-screen column (48 px wide) shows that many video pictures one above the other, and
     * returns the middle line of each.
     */
    private List<Integer> awaitPictures(View view, int column, int count) throws Exception {
        List<Integer> found = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            found = pictureRows(draw(view), column * 48 + 6, column * 48 + 42);
            if (found.size() == count) return found;
        }
        throw new AssertionError("column " + column + " shows pictures at " + found);
    }

    private static Bitmap draw(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    /** Waits for the app to log an error whose message starts so, caused by one with the cause's message. */
    private boolean awaitLog(long millis, String message, String cause) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.throwable != null && item.throwable.getMessage().startsWith(message)
                        && item.throwable.getCause() != null && cause.equals(item.throwable.getCause().getMessage())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Middle lines of the bands of lines that show the test picture's colours (darkened or not) between x0 and x1. */
    private static List<Integer> pictureRows(Bitmap screen, int x0, int x1) {
        List<Integer> rows = new ArrayList<Integer>();
        int start = -1;
        for (int y = 0; y <= screen.getHeight(); y++) {
            int vivid = 0;
            for (int x = x0; y < screen.getHeight() && x < x1; x++) {
                int c = screen.getPixel(x, y);
                int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
                int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
                if (Color.alpha(c) == 255 && max - min > 40 && (c & 0xffffff) != 0x0099cc) vivid++;
            }
            if (vivid > (x1 - x0) / 3 && start < 0) start = y;
            if (vivid <= (x1 - x0) / 3 && start >= 0) {
                if (y - start > 10) rows.add((start + y) / 2);
                start = -1;
            }
        }
        return rows;
    }
}
