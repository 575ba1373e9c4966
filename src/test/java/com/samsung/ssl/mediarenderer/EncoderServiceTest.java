/*
 * Exercises the encoding tasks of EncoderService on a simulated phone, using short clips from
 * TestVideos, each in its own folder of a temporary directory. Each task gets a listener that sets
 * ended, and also failure on error, and is queued from a new thread. render runs the host until
 * ended turns true. output then checks there was no failure and that the task's output file
 * exists, and TestVideos.length measures the video or audio track. notification reads notification
 * 0 from the shadow NotificationManager to check completion actions, cancelling and the absence of
 * notifications.
 */
package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.groupcamera.Host;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The tasks a caller queues on EncoderService, on clips made by ffmpeg; ffprobe measures what they leave. */
@RunWith(RobolectricTestRunner.class)
public class EncoderServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host host;
    /**
     * ended is volatile because the listener sets it on another thread while runUntil polls it on
     * the test thread. failure is written just before ended, so it is visible once ended reads
     * true.
     */
    private volatile boolean ended;
    private Throwable failure;

    @Before
    public void setUp() {
        host = Host.phoneOnWifi("samsung", "Alex");
    }

    /** A phone's clip in a folder of its own (the tasks key their temporary files by folder and name). */
    private String clip(String name, int seconds) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so each name can be used
        // only once per test.
        return TestVideos.make(tmp.newFolder(name), name + ".mp4", seconds).getPath();
    }

    private static Item item(String path, long begin, long end, boolean fadeIn, boolean fadeOut) {
        // Audio serving is turned on and its end offset set to the item's end.
        Item item = new Item(path, 0, 0, begin, end);
        item.setAudioServing(true);
        item.setEndAudioOffset(end);
        item.setIsFadingAtBegining(fadeIn);
        item.setIsFadingAtEnd(fadeOut);
        return item;
    }

    /** Queues the task as the editor does: from a worker thread, with the editor's notifications. */
    private <T extends EncoderTask> T queue(final T task) {
        // The completion and the progress notification are both given id 0, so notification()
        // reads whichever one is current.
        task.setShowCompletedNotification(0, R.drawable.ic_stat_video_file, R.string.encoding_complete,
                R.drawable.ic_action_play, R.string.play, R.drawable.ic_action_share, R.string.share)
                .setShowEncodingProcess(0, R.drawable.ic_stat_encoding, R.drawable.ic_action_cancel, R.string.cancel, true)
                .setEncoderTitle("Trip");
        return queueWithoutNotifications(task);
    }

    /** Queues the task as it is, from a worker thread. */
    private <T extends EncoderTask> T queueWithoutNotifications(final T task) {
        task.setTaskListener(new EncoderTask.EncoderTaskListener() {
            public void onEncoderTaskComplete(EncoderTask t) {
                ended = true;
            }

            public void onEncoderTaskFailed(EncoderTask t, Throwable thrown) {
                failure = thrown;
                ended = true;
            }
        });
        // addEncodingTask is called from a new thread, not from the test thread that then drives
        // the host.
        new Thread(() -> EncoderService.getInstance(host.app).addEncodingTask(task)).start();
        return task;
    }

    /** Queues the task and runs the phone until it has ended. */
    private <T extends EncoderTask> T render(T task) throws Exception {
        queue(task);
        // If ended is still false after 60 s, runUntil returns false and the test fails with "task
        // ended".
        assertTrue("task ended", host.runUntil(60000, () -> ended));
        return task;
    }

    private File output(EncoderTask task) {
        // Checked before the file, so a failed task shows its exception rather than a missing
        // output.
        assertNull(failure);
        File out = new File(task.getData().getPath());
        assertTrue(out + " written", out.exists());
        return out;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while no notification with id 0 is showing.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void fastSpliceJoinsKeyFrameCutsOfThreeClips() throws Exception {
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(clip("anna", 3), 0, 1000, false, false),
                item(clip("bob", 3), 1000, 2500, false, false), item(clip("carl", 3), 500, 1500, false, false)));

        File out = output(render(new EncoderTaskFastSplice(tmp.getRoot().getPath(), items)));

        // Cuts of 1000, 1500 and 1000 ms add up to 3500 ms; the audio track is allowed 100 ms of
        // slack against 50 for video.
        assertEquals(3500, TestVideos.length(out, "v"), 50);
        assertEquals(3500, TestVideos.length(out, "a"), 100);
        // the completion notification shares and plays the result
        Notification done = notification();
        assertEquals(host.app.getString(R.string.encoding_complete), done.extras.getString(Notification.EXTRA_TITLE));
        // Action 0 sends and action 1 views, both carrying the output file's Uri.
        assertEquals(Uri.fromFile(out), shadowOf(done.actions[0].actionIntent).getSavedIntent().getData());
        assertEquals(Intent.ACTION_SEND, shadowOf(done.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(Uri.fromFile(out), shadowOf(done.actions[1].actionIntent).getSavedIntent().getData());
        assertEquals(Intent.ACTION_VIEW, shadowOf(done.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void accurateSpliceCrossFadesThreeClips() throws Exception {
        String a = clip("anna", 3), b = clip("bob", 3), c = clip("carl", 3);
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(a, 500, 1500, false, true),
                item(b, 1000, 2200, true, true), item(c, 1500, 2500, true, false)));

        File out = output(render(new EncoderTaskAccurateSplice(tmp.getRoot().getPath(), items,
                new ArrayList<String>(Arrays.asList(a, b, c)))));

        // Cuts of 1000, 1200 and 1000 ms give the plain sum of 3200 ms, so the fades are not
        // expected to shorten the result.
        assertEquals(3200, TestVideos.length(out, "v"), 50);
        assertEquals(3200, TestVideos.length(out, "a"), 150);
    }

    @Test
    public void accurateSpliceShowsFourCamerasInOnePicture() throws Exception {
        String a = clip("anna", 3), b = clip("bob", 3), c = clip("carl", 3), d = clip("dora", 3);
        MultiItem four = new MultiItem();
        // The path lists the four clips, each followed by a semicolon. Each clip is also added
        // below as a sub-item with the same 1000 to 2000 ms cut.
        four.setPath(a + ";" + b + ";" + c + ";" + d + ";");
        four.setBeginOffset(1000);
        four.setEndOffset(2000);
        four.setAudioServing(true);
        four.setEndAudioOffset(2000);
        four.setIsFadingAtBegining(true);
        four.setIsFadingAtEnd(true);
        for (String camera : Arrays.asList(a, b, c, d)) four.addSubItem(item(camera, 1000, 2000, false, false));
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(a, 0, 1000, false, true), four,
                item(c, 2000, 3000, true, false)));

        File out = output(render(new EncoderTaskAccurateSplice(tmp.getRoot().getPath(), items,
                new ArrayList<String>(Arrays.asList(a, b, c, d)))));

        // 1000 ms before, 1000 ms of the four-camera picture and 1000 ms after make 3000 ms; only
        // the video track is measured.
        assertEquals(3000, TestVideos.length(out, "v"), 50);
    }

    @Test
    public void spliceJoinsThreeClipsIntoTheRendererFolder() throws Exception {
        // Here the cut ends are 999, 2499 and 1499, so the cuts sum to 999 + 1499 + 999 = 3497 ms,
        // inside the 50 ms tolerance of 3500.
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(new Item(clip("anna", 2), 0, 2000, 0, 999),
                new Item(clip("bob", 3), 0, 3000, 1000, 2499), new Item(clip("carl", 2), 0, 2000, 500, 1499)));

        File out = output(render(new EncoderTaskSplice(tmp.getRoot().getPath(), items)));

        // EncoderTaskSplice writes into a renderer folder under the given root.
        assertEquals(new File(tmp.getRoot(), "renderer"), out.getParentFile());
        assertEquals(3500, TestVideos.length(out, "v"), 50);
        assertEquals(3500, TestVideos.length(out, "a"), 50);
    }

    @Test
    public void autoSpliceTakesTurnsBetweenOverlappingClips() throws Exception {
        // Six-second clips placed at 0, 3000 and 6000 ms overlap by 3 s each and together span 0
        // to 12000 ms, the expected length.
        ArrayList<MediaFile> files = new ArrayList<MediaFile>(Arrays.asList(new MediaFile(clip("anna", 6), 0, 6000),
                new MediaFile(clip("bob", 6), 3000, 9000), new MediaFile(clip("carl", 6), 6000, 12000)));
        final ArrayList<Item> spliced = new ArrayList<Item>();
        EncoderTaskAutoSplice task = new EncoderTaskAutoSplice(tmp.getRoot().getPath(), files);
        // The task reports the items it picks through this listener; addAll collects them for the
        // count of three.
        task.setOnSplicedItemsCreatedListener(spliced::addAll);

        File out = output(render(task));

        assertEquals(3, spliced.size());
        assertEquals(12000, TestVideos.length(out, "v"), 50);
    }

    @Test
    public void cutVideoKeepsTheClipLengthFromTheFileStart() throws Exception {
        String a = clip("anna", 3);

        File out = output(render(new EncoderTaskCutVideo(a, 0, 0, 1000, 2500, tmp.getRoot().getPath())));

        // The output sits beside the source, named after it with .trimmed.mp4 added, not in the
        // given root; 2500 - 1000 gives the 1500 ms length.
        assertEquals(a + ".trimmed.mp4", out.getPath());
        assertEquals(1500, TestVideos.length(out, "v"), 50);
    }

    @Test
    public void aTaskThatCrashesTheEncoderThreadDoesNotStopTheNextOne() throws Exception {
        String a = clip("anna", 3);
        // Its progress notification's cancel text is no string, so preparing it throws on the encoder thread.
        Thread first = new Thread(() -> EncoderService.getInstance(host.app).addEncodingTask(new EncoderTaskCutVideo(a, 0, 0, 0, 1000,
                tmp.getRoot().getPath()).setShowEncodingProcess(0, R.drawable.ic_stat_encoding, R.drawable.ic_action_cancel, 0, true)));
        // This task gets no listener, so it cannot set ended or failure for the render that
        // follows.
        first.start();
        // Only the queueing thread's end is awaited. The second render then shows that the service
        // still takes and finishes tasks.
        assertTrue(host.runUntil(10000, () -> !first.isAlive()));

        File out = output(render(new EncoderTaskCutVideo(a, 0, 0, 1000, 2500, tmp.getRoot().getPath())));

        assertEquals(1500, TestVideos.length(out, "v"), 50);
    }

    @Test
    public void aTaskWithoutNotificationsRendersAndShowsNone() throws Exception {
        // Skipping queue leaves the task without notification settings, so the manager must stay
        // empty.
        EncoderTask task = queueWithoutNotifications(new EncoderTaskCutVideo(clip("anna", 3), 0, 0, 1000, 2500, tmp.getRoot().getPath()));
        assertTrue("task ended", host.runUntil(60000, () -> ended));

        assertEquals(1500, TestVideos.length(output(task), "v"), 50);
        assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void accurateSpliceOfMissingClipsFails() throws Exception {
        // The folder exists but the clip file is never written.
        String missing = new File(tmp.newFolder("anna"), "anna.mp4").getPath();
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(missing, 0, 1000, false, false)));

        EncoderTask task = render(new EncoderTaskAccurateSplice(tmp.getRoot().getPath(), items,
                new ArrayList<String>(Arrays.asList(missing))));

        assertNotNull(failure);
        // A failed task leaves neither an output file nor a notification with id 0.
        assertFalse(new File(task.getOutputFilePath()).exists());
        assertNull(notification());
    }

    @Test
    public void cancelInTheProgressNotificationStopsTheRender() throws Exception {
        String a = clip("anna", 3), b = clip("bob", 3), c = clip("carl", 3);
        ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(a, 0, 1000, false, false),
                item(b, 1000, 2000, false, false), item(c, 2000, 3000, false, false)));
        File out = new File(tmp.getRoot(), "Trip.mp4");
        // The output path is set to a known file, so its absence after cancelling can be checked.
        queue(new EncoderTaskAcceleratedSplice(tmp.getRoot().getPath(), items,
                new ArrayList<String>(Arrays.asList(a, b, c)), new VideoEffects(0, 0)).setOutputFilePath(out.getPath()));
        // Waiting for the progress notification means the task has started before cancel is sent.
        assertTrue(host.runUntil(20000, () -> notification() != null));

        // Action 0 of the progress notification is cancel, sent as a tap on it would.
        notification().actions[0].actionIntent.send();

        assertTrue(host.runUntil(20000, () -> ended));
        assertNull("neither progress nor completion shown", notification());
        // The cancelled render must leave no Trip.mp4 behind.
        assertFalse(out.exists());
    }
}
