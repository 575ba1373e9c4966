package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.directormode.DirectorModeIntro;
import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.groupcamera.providers.utils.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

/**
 * Projects as a new user keeps them: clips of a group recording (ffmpeg-made) put into the live project as the group
 * camera service puts them, the editor opened as the group camera opens it, then saved, closed and opened again
 * from the history drawer. ArchiveTest exports and opens an archive; here a damaged one is opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest {

    /** Two cameras' clips of 2 s (the second started 0.5 s later) in the live project. */
    static void recordedClips(Host host) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "GroupCamera");
        addLive(host, "a1", "Anna", video(dir, "anna.mp4"), 1000);
        addLive(host, "b2", "Bob", video(dir, "bob.mp4"), 1500);
    }

    private static File video(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    private static void addLive(Host host, String trackId, String name, File file, long start) {
        VideoTrackProvider.insert(host.app, new Track(trackId, name));
        ContentValues v = new ContentValues();
        v.put("track_id", trackId);
        v.put("file", "/sdcard/GroupCamera/" + file.getName());
        v.put("local_file", file.getAbsolutePath());
        v.put("start", start);
        v.put("duration", 2000L);
        v.put("isReady", true);
        v.put("progress", 100);
        VideoTrackProvider.insert(host.app, com.samsung.groupcamera.providers.utils.Source.fromValues(v));
    }

    /** The group camera's edit button: GroupCameraController.startEditor's intent on the live project. */
    static FrameSelectorActivity openEditor(Host host) throws Exception {
        Uri live = Uri.parse("content://com.samsung.groupcamera.videotrackprovider").buildUpon()
                .appendQueryParameter("project_file", "content://live").build();
        host.app.startActivity(new Intent("com.samsung.directormode.action.EDIT")
                .setDataAndType(live, "directormode/tracksource").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return editor(host);
    }

    /** The editor once it is on top; its walkthrough, shown to a new user, is closed for good. */
    static FrameSelectorActivity editor(Host host) throws Exception {
        assertTrue(host.runUntil(20000, () -> host.top() instanceof DirectorModeIntro || host.top() instanceof FrameSelectorActivity));
        if (host.top() instanceof DirectorModeIntro) {
            host.top().findViewById(R.id.do_not_show).performClick();
            host.top().findViewById(R.id.ok).performClick();
        }
        assertTrue(host.runUntil(5000, () -> host.top() instanceof FrameSelectorActivity));
        host.run(300);
        return (FrameSelectorActivity) host.top();
    }

    /** What the editor's timeline shows: each clip's place, file and track. */
    static Set<String> timeline(FrameSelectorActivity editor) {
        Set<String> clips = new TreeSet<String>();
        for (Source s : ((FrameSelector) editor.findViewById(R.id.frame_selector)).getSources()) {
            clips.add(s + " on " + s.getTrackId());
        }
        return clips;
    }

    /** A menu action that asks for a name (SaveUtils), answered with the given name. */
    static void nameAction(Host host, FrameSelectorActivity editor, int action, String name) {
        shadowOf(editor).clickMenuItem(action);
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_text)).setText(name);
        dialog.findViewById(R.id.save).performClick();
    }

    @Test
    public void savedProjectOpensAgainFromTheHistory() throws Exception {
        Host host = Host.phoneOnWifi("samsung", "Anna");
        recordedClips(host);
        FrameSelectorActivity editor = openEditor(host);
        Set<String> clips = timeline(editor);
        assertEquals(2, clips.size());

        nameAction(host, editor, R.id.action_save, "Trip");
        File project = new File(Environment.getExternalStorageDirectory(), "DirectorModeProjects/Trip.dmproject");
        final ListView history = (ListView) editor.findViewById(R.id.left_drawer);
        assertTrue(host.runUntil(5000, () -> history.getAdapter().getCount() == 1));
        assertTrue(project.exists());

        // Closed; the next group session starts with no clips, and its editor opens empty.
        editor.finish();
        host.run(200);
        VideoTrackProvider.deleteAll(host.app);
        final FrameSelectorActivity again = openEditor(host);
        assertEquals(0, timeline(again).size());

        ListView drawer = (ListView) again.findViewById(R.id.left_drawer);
        assertEquals("Trip", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.label)).getText());
        shadowOf(drawer).performItemClick(0);
        assertTrue(host.runUntil(10000, () -> host.top() == again && timeline(again).size() == 2));
        assertEquals(clips, timeline(again));
        assertEquals("Trip", again.getActionBar().getTitle());
        assertEquals(1, drawer.getAdapter().getCount());
    }

    @Test
    public void damagedArchiveShowsTheError() throws Exception {
        Host host = Host.phoneOnWifi("samsung", "Anna");
        File archive = new File(Environment.getExternalStorageDirectory(), "Download/Trip.dpx");
        archive.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(archive);
        out.write("PK\3\4 not the rest of a zip".getBytes("UTF-8"));
        out.close();

        // opened twice: the second time shows the error again
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            host.app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "directormode/tracksource")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            assertTrue("opening " + (i + 1), host.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
            assertTrue(ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().startsWith("The project archive could not be opened: "));
            host.run(200);
            assertNull(host.top());
        }
    }
}
