/*
 * Two tests hand one project archive between separate Robolectric runs. The first records clips,
 * exports them as a project named Trip, waits for the completion notification, checks the zip's
 * entries and copies the archive to the handoff path. The second starts with fresh app data,
 * copies that file into Download, opens it through a view intent, then checks the loader's list
 * and the editor's sources. The handoff file is the only state the two share, so the export run
 * must go first; ArchiveTest runs them in that order after setting the archive.handoff property.
 */
package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.FrameSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The two runs of ArchiveTest (its name is no test's, so the test run leaves it out). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchivePhone {
    /**
     * Read per instance from the property ArchiveTest sets before either run, so both runs see the
     * same path.
     */
    private final File handoff = new File(System.getProperty("archive.handoff", ""));

    @Test
    public void exportsTheProjectWithItsVideos() throws Exception {
        Host host = Host.phoneOnWifi("samsung", "Anna");
        ProjectsTest.recordedClips(host);
        FrameSelectorActivity editor = ProjectsTest.openEditor(host);
        ProjectsTest.nameAction(host, editor, R.id.action_export, "Trip");

        final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final String done = host.app.getString(R.string.exporting_complete, "Trip");
        // A one-element array lets the polling lambda, which may only capture effectively final
        // locals, store the notification it finds.
        final Notification[] exported = new Notification[1];
        // runUntil polls for up to 10000 ms; if no notification carries the completion text by
        // then, assertTrue fails.
        assertTrue(host.runUntil(10000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (done.equals(n.extras.getString(Notification.EXTRA_TEXT))) exported[0] = n;
            }
            return exported[0] != null;
        }));
        // As soon as it says so, the archive it shares is whole: the project and both videos.
        File archive = new File(Environment.getExternalStorageDirectory(), "DirectorModeProjects/Trip.dpx");
        // The notification's tap intent carries this archive's file URI, so tapping it opens the
        // same file checked below.
        assertEquals(Uri.fromFile(archive), shadowOf(exported[0].contentIntent).getSavedIntent().getData());
        ZipFile zip = new ZipFile(archive);
        TreeSet<String> entries = new TreeSet<String>();
        // Only each entry's last name segment is kept, so folders inside the zip don't matter; the
        // TreeSet sorts them so the string compared below is stable.
        for (ZipEntry e : Collections.list(zip.entries())) entries.add(new File(e.getName()).getName());
        zip.close();
        assertEquals("[anna.mp4, bob.mp4, project]", entries.toString());
        // REPLACE_EXISTING is needed because ArchiveTest creates the temp file before this run, so
        // the target already exists.
        Files.copy(archive.toPath(), handoff.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // This phone's clips live on in the host's folders after the run; the other phone has none of them.
        for (File clip : new File(Environment.getExternalStorageDirectory(), "GroupCamera").listFiles()) clip.delete();
    }

    @Test
    public void opensTheArchiveOnACleanInstall() throws Exception {
        Host host = Host.phoneOnWifi("samsung", "Anna");
        File archive = new File(Environment.getExternalStorageDirectory(), "Download/Trip.dpx");
        archive.getParentFile().mkdirs();
        // Without REPLACE_EXISTING this fails if Download/Trip.dpx already exists; a fresh run has
        // none.
        Files.copy(handoff.toPath(), archive.toPath());
        // What the loader's list shows as it goes off screen: each clip's name, progress and first frame.
        final Map<String, String> rows = new TreeMap<String, String>();
        host.app.registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityPaused(Activity a) {
                // Pauses of other activities, such as the editor, are ignored.
                if (!(a instanceof FileLoaderActivity)) return;
                ListView list = (ListView) a.findViewById(R.id.file_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // Rows are keyed by clip name in a TreeMap, so a later pause overwrites
                    // earlier values instead of adding rows, and the map prints in name order,
                    // e.g. bob.mp4=100% frame.
                    rows.put(((TextView) row.findViewById(R.id.name)).getText().toString(),
                            ((ProgressBar) row.findViewById(R.id.progress)).getProgress() + "% "
                                    + (row.findViewById(R.id.screenshot).getVisibility() == View.VISIBLE ? "frame" : "none"));
                }
            }
        });

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
        // context rather than from an activity.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "directormode/tracksource")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The row assertion below relies on the loader having paused by the time the editor is
        // obtained.
        FrameSelectorActivity editor = ProjectsTest.editor(host);

        assertEquals("{anna.mp4=100% frame, bob.mp4=100% frame}", rows.toString());
        assertEquals("Trip", editor.getActionBar().getTitle());
        // The same path the export run wrote the archive to now names the folder the clips are
        // unpacked into, which the parent check below requires.
        File unpacked = new File(Environment.getExternalStorageDirectory(), "DirectorModeProjects/Trip.dpx");
        TreeSet<String> clips = new TreeSet<String>();
        for (Source s : ((FrameSelector) editor.findViewById(R.id.frame_selector)).getSources()) {
            File f = new File(s.getFile());
            assertEquals(unpacked, f.getParentFile());
            assertTrue(f.length() > 0);
            // The offsets must survive the round trip: anna.mp4 spans 0-2000 and bob.mp4 500-2500,
            // so bob's clip stays 500 later.
            clips.add(s.getOffsettedStart() + "-" + s.getOffsettedEnd() + " " + f.getName());
        }
        assertEquals("[0-2000 anna.mp4, 500-2500 bob.mp4]", clips.toString());
    }

    /**
     * Empty bodies for every callback except onActivityPaused, which stays abstract, so the
     * anonymous subclass above implements just that one.
     */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
