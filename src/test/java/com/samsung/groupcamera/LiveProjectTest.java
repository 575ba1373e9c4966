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
        // a phone's clip in the live project, as the service enters it
        ContentValues clip = new ContentValues();
        clip.put("track_id", "phone-1");
        clip.put("file", "VID_1.phone-1.mp4");
        clip.put("local_file", host.app.getCacheDir() + "/VID_1.phone-1.mp4");
        clip.put("start", 1000L);
        clip.put("duration", 2000L);
        clip.put("isReady", false);
        clip.put("progress", 40);
        host.app.getContentResolver().insert(ClipsDevice.LIVE_SOURCES, clip);

        host.app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://live"), "directormode/tracksource")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        host.top().findViewById(R.id.ok).performClick(); // the editor's first-run walkthrough
        host.run(500);
        FrameSelectorActivity editor = (FrameSelectorActivity) host.top();
        assertEquals(VideoTrackProvider.AUTHORITY, editor.getIntent().getData().getAuthority());
        assertEquals("content://live", editor.getIntent().getData().getQueryParameter("project_file"));
        FrameSelector tracks = (FrameSelector) editor.findViewById(R.id.frame_selector);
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
            ContentValues clip = new ContentValues();
            clip.put("track_id", "blake");
            clip.put("file", "VID_" + i + ".blake.mp4");
            clip.put("local_file", host.app.getCacheDir() + "/VID_" + i + ".blake.mp4");
            clip.put("start", 10000L * i);
            clip.put("duration", 3000L);
            clip.put("isReady", false);
            clip.put("progress", 0);
            clips[i] = Source.fromValues(clip);
            VideoTrackProvider.insert(host.app, new Track("blake", "Blake"));
            VideoTrackProvider.insert(host.app, clips[i]);
        }
        for (Source clip : clips) {
            clip.setProgress(100);
            VideoTrackProvider.update(host.app, clip);
        }
        assertEquals(List.of(100, 100), ClipsDevice.progresses(host));
    }
}
