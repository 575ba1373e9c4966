package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcamera.providers.utils.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The live session opened by its project address (content://live) goes through the project loader to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveProjectTest {
    @Test
    public void liveProjectOpenedByItsAddressShowsItsClips() throws Exception {
        Host host = Host.phoneOnWifi("samsung", "Alex");
        // Starts at 1000, lasts 2000 and is 40 % received. The timeline is later matched against
        // its local_file, not its file name.
        ContentValues clip = clip(host, "phone-1", "VID_1.phone-1.mp4", 1000L, 2000L, 40);
        host.app.getContentResolver().insert(ClipsDevice.LIVE_SOURCES, clip);

        host.app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://live"), "directormode/tracksource")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        host.top().findViewById(R.id.ok).performClick(); // the editor's first-run walkthrough
        host.run(500);
        FrameSelectorActivity editor = (FrameSelectorActivity) host.top();
        // The view intent reaches the editor through the track provider: the data authority is the
        // provider's, and the opened address travels as the project_file query parameter.
        assertEquals(VideoTrackProvider.AUTHORITY, editor.getIntent().getData().getAuthority());
        assertEquals("content://live", editor.getIntent().getData().getQueryParameter("project_file"));
        FrameSelector tracks = (FrameSelector) editor.findViewById(R.id.frame_selector);
        // Polls for up to 5000 ms until there is exactly one row and one source whose file equals
        // the clip's local_file path.
        assertTrue("the clip's track", host.runUntil(5000, () -> tracks.getRowCount() == 1 && tracks.getAllSources().length == 1
                && tracks.getAllSources()[0].getFile().equals(clip.getAsString("local_file"))));
    }

    /** A peer's clips of two recordings, each announced with its track as the service enters them, all reach 100. */
    @Test
    public void everyClipOfAPeerReachesFullProgress() {
        Host host = Host.phoneOnWifi("samsung", "Alex");
        VideoTrackProvider.openProject(host.app, "content://live");
        Source[] clips = new Source[2];
        for (int i = 0; i < 2; i++) {
            // The clips start at 0 and 10000 ms (10000 times the index), each 3000 ms long and at
            // 0 % progress, so the loop below must raise both.
            clips[i] = Source.fromValues(clip(host, "blake", "VID_" + i + ".blake.mp4", 10000L * i, 3000L, 0));
            // The same track is inserted again for the second clip, so a repeated track insert is
            // part of what this test exercises.
            VideoTrackProvider.insert(host.app, new Track("blake", "Blake"));
            VideoTrackProvider.insert(host.app, clips[i]);
        }
        for (Source clip : clips) {
            clip.setProgress(100);
            VideoTrackProvider.update(host.app, clip);
        }
        // Expects exactly two progress values, in this order, both 100.
        assertEquals(List.of(100, 100), ClipsDevice.progresses(host));
    }

    /** A phone's clip in the live project, received so far as given (in %), as the service enters it. */
    private static ContentValues clip(Host host, String track, String file, long start, long duration, int progress) {
        ContentValues clip = new ContentValues();
        clip.put("track_id", track);
        clip.put("file", file);
        // Cache directory plus file name; the first test compares the editor's source file with
        // this path.
        clip.put("local_file", host.app.getCacheDir() + "/" + file);
        clip.put("start", start);
        clip.put("duration", duration);
        clip.put("isReady", false);
        clip.put("progress", progress);
        return clip;
    }
}
