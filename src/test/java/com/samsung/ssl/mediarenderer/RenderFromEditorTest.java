package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.groupcamera.Host;
import com.samsung.groupcamera.VideoTrackProvider;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcamera.providers.utils.Track;
import com.samsung.groupcameraservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The render from the editor: three cameras' clips in the live project, one second of each selected, Encode, a name.
 * The audio goes through ffmpeg; the video stage (MediaCodec and GL) has no host here, so it makes no picture and
 * the merge has no video to take.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderFromEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host host;

    @Test
    public void encodeAsksANameAndRendersTheSelectionIntoEditedVideos() throws Exception {
        host = Host.phoneOnWifi("samsung", "Alex");
        String[] cameras = {"anna", "bob", "carl"};
        for (String camera : cameras) received(camera, TestVideos.make(tmp.newFolder(camera), camera + ".mp4", 3));
        FrameSelectorActivity editor = openEditor();
        final FrameSelector selector = (FrameSelector) editor.findViewById(R.id.frame_selector);
        assertTrue(host.runUntil(10000, () -> selector.getSourceCount() == 3));

        selectOneSecondOfEachCamera(selector);
        shadowOf(editor).clickMenuItem(R.id.action_encode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.save_text);
        name.setText("");
        dialog.findViewById(R.id.save).performClick();
        host.run(200);
        assertTrue("an empty name is not taken", dialog.isShowing());
        assertNull(host.runningService(EncoderService.class));
        name.setText("Trip");
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(editor.getString(R.string.encoding_started), ShadowToast.getTextOfLatestToast());

        // While the video stage runs (MediaEditor has opened its output), the audio is ready: the first camera's,
        // cut with ffmpeg to the whole selection, as the editor hands audio on across adjacent cuts.
        File cache = editor.getCacheDir();
        File[] audio = new File[1];
        assertTrue(host.runUntil(20000, () -> (audio[0] = audioWhileTheVideoStageRuns(cache)) != null));
        assertEquals(3000, TestVideos.length(audio[0], "a"), 100);
        Notification progress = notification();
        assertEquals(editor.getString(R.string.encoder_title), progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(editor.getString(R.string.cancel), progress.actions[0].title);
        assertEquals(EncoderTask.ACTION_CANCEL, shadowOf(progress.actions[0].actionIntent).getSavedIntent().getAction());
        // With no video the render fails: the progress goes and no completion is shown.
        assertTrue(host.runUntil(20000, () -> notification() == null));
        host.run(1000);
        assertNull(notification());

        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Edited Videos/Trip.mp4");
        assertFalse("no video without a codec host", out.exists());
    }

    /** A camera's finished clip in the live project, as the group camera service enters it (all start together). */
    private void received(String camera, File file) {
        ContentValues values = new ContentValues();
        values.put("track_id", camera);
        values.put("file", file.getPath());
        values.put("local_file", file.getPath());
        values.put("start", 1_700_000_000_000L);
        values.put("duration", 3000L);
        values.put("isReady", true);
        values.put("progress", 100);
        VideoTrackProvider.insert(host.app, new Track(camera, camera));
        VideoTrackProvider.insert(host.app, Source.fromValues(values));
    }

    /** As the group camera opens the editor on the live session (walkthrough already seen). */
    private FrameSelectorActivity openEditor() {
        host.app.getSharedPreferences("help_screen_settings", 0).edit()
                .putBoolean("HELP_DM_WALKTHROUGH_DO_NOT_SHOW", true).commit();
        Uri data = Uri.parse("content://com.samsung.groupcamera.videotrackprovider").buildUpon()
                .appendQueryParameter("project_file", "content://live").build();
        host.app.startActivity(new Intent("com.samsung.directormode.action.EDIT")
                .setDataAndType(data, "directormode/tracksource").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(200);
        return (FrameSelectorActivity) host.top();
    }

    /**
     * One drag along the timeline from the first column (columns of 0.5 s, 48 px), stepping a row down as it
     * crosses 1 s and 2 s: the camera of row 1 for 0-1 s, of row 2 for 1-2 s, of row 3 for 2-3 s.
     */
    private void selectOneSecondOfEachCamera(FrameSelector selector) {
        float top = (Float) ReflectionHelpers.getField(selector, "mTop"), row = selector.getFrameHeight();
        long t = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (int x = 24; x <= 264; x += 12, action = MotionEvent.ACTION_MOVE) {
            selector.dispatchTouchEvent(MotionEvent.obtain(t, t + x, action, x, top + row * ((x - 1) / 96) + row / 2, 0));
        }
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 264, top + row * 2.5f, 0));
        host.run(100);
    }

    private long audioSize = -1;

    /** The render's audio clip (Audio/0.aac in its tempMedia folder), copied aside once written, if its video output is open. */
    private File audioWhileTheVideoStageRuns(File cache) throws Exception {
        File[] renders = cache.listFiles((dir, name) -> name.startsWith("tempMedia."));
        if (renders == null || renders.length != 1) return null;
        File clip = new File(renders[0], "Audio/0.aac");
        long size = clip.length();
        boolean written = size > 0 && size == audioSize && new File(renders[0], "outPutVideo.mp4").exists();
        audioSize = size;
        if (!written) return null;
        File copy = tmp.newFile("audio.aac");
        Files.copy(clip.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }
}
