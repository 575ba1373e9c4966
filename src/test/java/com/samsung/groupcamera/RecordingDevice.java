package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.samsung.groupcamera.data.UserContract;
import com.samsung.ssl.chordservice.services.SharingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * One device of GroupRecordingTest, run by Devices (one JVM per device); its name does not end in Test, so the test
 * run leaves it out. Device 0's user records with the record button; device 1 is only looked at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingDevice {
    private static final String[] NAMES = {"Alex", "Blake"};
    private Host host;

    @Test
    public void recordsTogether() throws Exception {
        int me = Devices.index();
        host = Host.phoneOnWifi("samsung", NAMES[me]);
        GroupCamera camera = (GroupCamera) host.launch();
        assertTrue("both phones listed", host.runUntil(60000, () -> statuses().size() == 2));
        Devices.reach("listed");
        assertTrue("every phone lists both", host.runUntil(60000, () -> Devices.allReached("listed")));

        // One phone is chosen moderator and the other's synced clock is brought to its clock, to within the round
        // trip the sync measured (it asks again each second until that is under 50 ms). Each phone compares its synced
        // clock with the real clock both phones share, taking the largest of a few readings, as the phone's clock may
        // stand still for a moment after each run.
        SharingService sharing = SharingService.getInstance(host.app);
        assertTrue("clock synced", host.runUntil(20000, sharing::isTimeSyncReady));
        host.run(2000);
        long offset = Long.MIN_VALUE;
        for (int i = 0; i < 5; i++) {
            host.run(20);
            offset = Math.max(offset, sharing.getTimeSync().getTime() - System.currentTimeMillis());
        }
        put("moderator", sharing.isModerator() ? 1 : 0);
        put("clock", offset);
        assertTrue(host.runUntil(30000, () -> get("clock", 1 - me) != null));
        assertEquals("one moderator", 1, get("moderator", 0) + get("moderator", 1));
        long apart = Math.abs(get("clock", 0) - get("clock", 1));
        assertTrue("clocks " + apart + " ms apart", apart < 50);

        // Device 0's record button starts recording on both phones under one id from the synced clock
        if (me == 0) {
            long before = sharing.getTimeSync().getTime();
            camera.findViewById(R.id.button_capture).performClick();
            assertTrue("id from the synced clock", before <= camera.getRecordingId() && camera.getRecordingId() <= sharing.getTimeSync().getTime());
            put("id", camera.getRecordingId());
        }
        assertTrue("recording", host.runUntil(20000, camera::isRecording));
        long started = System.currentTimeMillis();
        assertTrue(host.runUntil(20000, () -> get("id", 0) != null));
        assertEquals("one recording id", (long) get("id", 0), camera.getRecordingId());
        assertTrue("rows recording", host.runUntil(20000, () -> statuses().equals(List.of("start_recording", "start_recording"))));

        // A frame the camera app sends while recording shows in its row on the peer
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(me == 0 ? Color.RED : Color.BLUE);
        camera.sendFrame(camera.getRecordingId(), 1, frame);
        assertTrue("peer's frame in its row", host.runUntil(20000, () -> {
            Bitmap row = peerImage();
            return row != null && row.getWidth() == 32 && Color.red(row.getPixel(16, 12)) > 200 == (me == 1);
        }));
        Devices.reach("framed");
        assertTrue(host.runUntil(30000, () -> Devices.allReached("framed")));
        host.run(1000);

        // Pressing the button again stops both phones
        if (me == 0) {
            put("stop", System.currentTimeMillis());
            camera.findViewById(R.id.button_capture).performClick();
        }
        assertTrue("stopped", host.runUntil(20000, () -> !camera.isRecording()));
        long recorded = get("stop", 0) - started;
        assertTrue("rows ready", host.runUntil(20000, () -> statuses().equals(List.of("ready", "ready"))));

        // Each phone announces its clip with its real length; the live project holds both, the edit button shows
        assertTrue("both clips in the live project", host.runUntil(30000, () -> sources().size() == 2));
        Map<String, Object> own = null, peer = null;
        for (Map<String, Object> source : sources()) {
            if (source.get("track_id").equals(sharing.getMyUser().getUniqueIdentifier())) own = source; else peer = source;
        }
        long length = length(new File((String) own.get("local_file")));
        assertEquals("recorded for as long as it ran", recorded, length, 1000);
        assertEquals("own clip's length", length, (long) own.get("duration"), 10);
        put("length", length);
        assertTrue(host.runUntil(30000, () -> get("length", 1 - me) != null));
        assertEquals("peer's clip's length", get("length", 1 - me), (long) peer.get("duration"), 10);
        // The frame sent while recording stays with the clip, on both phones
        assertTrue("own frame", VideoTrackProvider.getCacheIndexFileName(host.app, new File((String) own.get("local_file")), 1).exists());
        assertTrue("peer's frame", VideoTrackProvider.getCacheIndexFileName(host.app, new File((String) peer.get("file")), 1).exists());
        assertTrue("edit button", host.runUntil(10000, () -> camera.findViewById(R.id.button_edit).getVisibility() == View.VISIBLE));
        host.describe(camera);
        Devices.reach("done");
        assertTrue(host.runUntil(60000, () -> Devices.allReached("done")));
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(UserContract.CONTENT_URI, UserContract.PROJECTION, null, null, null)) {
            while (c.moveToNext()) statuses.add(c.getString(UserContract.COLUMN_ID_STATUS));
        }
        return statuses;
    }

    /** The picture in the peer's row of the user list. */
    private Bitmap peerImage() {
        try (Cursor c = host.app.getContentResolver().query(UserContract.CONTENT_URI, UserContract.PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(UserContract.COLUMN_ID_NAME).equals(NAMES[1 - Devices.index()])) {
                    byte[] image = c.getBlob(UserContract.COLUMN_ID_IMAGE);
                    return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                }
            }
        }
        return null;
    }

    /** The sources of the live project, as the editor reads them. */
    private List<Map<String, Object>> sources() {
        List<Map<String, Object>> sources = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(VideoTrackProvider.SOURCES_URI.buildUpon()
                .appendQueryParameter("project_file", "content://live").build(), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Map<String, Object> source = new HashMap<>();
                source.put("track_id", c.getString(c.getColumnIndex("track_id")));
                source.put("file", c.getString(c.getColumnIndex("file")));
                source.put("local_file", c.getString(c.getColumnIndex("local_file")));
                source.put("duration", c.getLong(c.getColumnIndex("duration")));
                sources.add(source);
            }
        }
        return sources;
    }

    /** The video's length in ms, as ffprobe reads it. */
    private static long length(File video) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                video.getPath()).start();
        String seconds = new Scanner(p.getInputStream()).next();
        assertEquals(0, p.waitFor());
        return Math.round(Double.parseDouble(seconds) * 1000);
    }

    /** Tells the other devices a value of this device. */
    private static void put(String name, long value) throws Exception {
        File tmp = new File(System.getProperty("devices.dir"), name + "-" + Devices.index() + ".tmp");
        Files.writeString(tmp.toPath(), Long.toString(value));
        tmp.renameTo(new File(System.getProperty("devices.dir"), name + "-" + Devices.index() + ".value"));
    }

    /** The value the given device told, or null. */
    private static Long get(String name, int device) throws Exception {
        File file = new File(System.getProperty("devices.dir"), name + "-" + device + ".value");
        return file.exists() ? Long.valueOf(Files.readString(file.toPath())) : null;
    }
}
