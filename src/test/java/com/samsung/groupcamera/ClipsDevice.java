package com.samsung.groupcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.groupcamera.data.UserContract;
import com.samsung.ssl.chordservice.data.FileHeader;
import com.samsung.ssl.chordservice.services.SharingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One device of ClipsToDirectorTest, run by Devices (one JVM per device); its name does not end in Test, so the test
 * run leaves it out. The two phones record together; then device 0's user opens the editor: device 0 directs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipsDevice {
    static final String[] NAMES = {"Alex", "Blake"};
    static final Uri LIVE_SOURCES = VideoTrackProvider.SOURCES_URI.buildUpon().appendQueryParameter("project_file", "content://live").build();

    @Test
    public void clipsReachTheDirectorAndTheEditorOpensOnThem() throws Exception {
        Host host = Host.phoneOnWifi("samsung", NAMES[Devices.index()]);
        GroupCamera camera = recordTogether(host);
        if (Devices.index() == 0) {
            File peerClip = takePeerClip(host, camera);
            assertTrue("both clips at 100", host.runUntil(30000, () -> progresses(host).equals(List.of(100, 100))));
            // The peer's frames, asked for with the transfer, are cached as thumbnails of its clip
            assertTrue("peer's frames", host.runUntil(30000, () -> VideoTrackProvider.getCacheIndexFileName(host.app, peerClip, 3).exists()));

            // The editor opened on the live project; past its first-run walkthrough it shows a track per phone
            host.top().findViewById(R.id.ok).performClick();
            host.run(500);
            FrameSelectorActivity editor = (FrameSelectorActivity) host.top();
            assertEquals(VideoTrackProvider.AUTHORITY, editor.getIntent().getData().getAuthority());
            assertEquals("content://live", editor.getIntent().getData().getQueryParameter("project_file"));
            FrameSelector tracks = (FrameSelector) editor.findViewById(R.id.frame_selector);
            Set<String> clips = new TreeSet<>(List.of(ownClip(camera).getPath(), peerClip.getPath()));
            assertTrue("a track per phone with its clip", host.runUntil(10000, () -> {
                Set<String> shown = new TreeSet<>();
                for (Source s : tracks.getAllSources()) if (s.getProgress() == 100) shown.add(s.getFile());
                return tracks.getRowCount() == 2 && shown.equals(clips);
            }));
        } else {
            // The clip is offered to the director only: another address (this phone's loopback) is not served it
            SharingService sharing = SharingService.getInstance(host.app);
            String uid = sharing.getMyUser().getUniqueIdentifier();
            FileHeader clip = sharing.getTrackedTransfers().stream().filter(h -> h.getUser().getUniqueIdentifier().equals(uid)).findFirst().get();
            HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + (sharing.getMyUser().getUdpPort() + 2) + "/" + clip.getHeaderPath()).openConnection();
            get.setReadTimeout(3000);
            try {
                assertNotEquals(200, get.getResponseCode());
            } catch (SocketTimeoutException notServed) {
            }
        }
        Devices.reach("done");
        assertTrue(host.runUntil(60000, () -> Devices.allReached("done")));
    }

    /** Both phones list each other and record together, device 0's user at the record button; each clip is kept. */
    static GroupCamera recordTogether(Host host) throws Exception {
        int me = Devices.index();
        GroupCamera camera = (GroupCamera) host.launch();
        assertTrue("peer listed", host.runUntil(60000, () -> count(host, UserContract.CONTENT_URI) == 2));
        Devices.reach("listed");
        assertTrue(host.runUntil(60000, () -> Devices.allReached("listed")));
        if (me == 0) camera.findViewById(R.id.button_capture).performClick();
        assertTrue("recording", host.runUntil(20000, camera::isRecording));
        host.run(2500);
        if (me == 0) camera.findViewById(R.id.button_capture).performClick();
        assertTrue("stopped", host.runUntil(20000, () -> !camera.isRecording() && ownClip(camera) != null));
        Files.copy(ownClip(camera).toPath(), new File(System.getProperty("devices.dir"), "clip-" + me).toPath());
        // both clips announced: each is in the other's live project
        assertTrue("clips announced", host.runUntil(30000, () -> count(host, LIVE_SOURCES) == 2));
        Devices.reach("recorded");
        assertTrue(host.runUntil(30000, () -> Devices.allReached("recorded")));
        return camera;
    }

    /** Device 0's user opens the editor; the peer's clip comes to DCIM/Shared Video/<peer>/ byte for byte. */
    static File takePeerClip(Host host, GroupCamera camera) throws Exception {
        assertTrue("edit button", host.runUntil(10000, () -> camera.findViewById(R.id.button_edit).isShown()));
        camera.findViewById(R.id.button_edit).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shared Video/" + NAMES[1]);
        byte[] sent = Files.readAllBytes(new File(System.getProperty("devices.dir"), "clip-1").toPath());
        assertTrue("peer's clip received", host.runUntil(60000, () -> folder.list() != null && folder.list().length == 1
                && folder.listFiles()[0].length() == sent.length));
        assertArrayEquals(sent, Files.readAllBytes(folder.listFiles()[0].toPath()));
        return folder.listFiles()[0];
    }

    /** The camera's recorded clip, once written. */
    static File ownClip(GroupCamera camera) {
        File[] clips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                camera.getString(R.string.app_name)).listFiles();
        return clips != null && clips.length == 1 && clips[0].length() > 0 ? clips[0] : null;
    }

    static int count(Host host, Uri uri) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The copy progress of each source of the live project. */
    static List<Integer> progresses(Host host) {
        List<Integer> progresses = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(LIVE_SOURCES, null, null, null, null)) {
            while (c.moveToNext()) progresses.add(c.getInt(VideoTrackProvider.COLUMN_IDX_SOURCES_PROGRESS));
        }
        return progresses;
    }
}
