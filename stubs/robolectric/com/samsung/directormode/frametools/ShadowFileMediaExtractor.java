// Stands in for MediaExtractor on a real video file: Robolectric's shadow has no tracks but those a test added
// (ShadowMediaExtractor.addTrack). Here a file nothing was added for gives its own video and audio tracks
// (FileMedia): their format, and their samples as ffmpeg copies them out of the file (H.264 with start codes,
// as the platform's extractor hands them to a decoder). Reading and advancing are Robolectric's.
package com.samsung.directormode.frametools;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor extends ShadowMediaExtractor {

    @Override
    @Implementation
    protected void setDataSource(String path) {
        synchronized (FileMedia.LOCK) {
            super.setDataSource(path);
            if (getTrackCount() == 0) {
                addTracks(path);
                super.setDataSource(path);
            }
        }
    }

    private void addTracks(String path) {
        FileMedia media = FileMedia.of(path);
        if (media == null) return;
        int videos = 0, audios = 0;
        for (Map<String, String> stream : media.streams) {
            String type = stream.get("codec_type"), codec = stream.get("codec_name");
            MediaFormat format;
            List<String> copy = new ArrayList<String>(List.of("ffmpeg", "-nostdin", "-v", "error", "-i", path));
            if ("video".equals(type)) {
                format = MediaFormat.createVideoFormat("h264".equals(codec) ? "video/avc" : "video/" + codec,
                        Integer.parseInt(stream.get("width")), Integer.parseInt(stream.get("height")));
                copy.addAll(List.of("-map", "0:v:" + videos++, "-c", "copy"));
                if ("h264".equals(codec)) copy.addAll(List.of("-bsf:v", "h264_mp4toannexb"));
            } else if ("audio".equals(type)) {
                format = MediaFormat.createAudioFormat("aac".equals(codec) ? "audio/mp4a-latm" : "audio/" + codec,
                        Integer.parseInt(stream.get("sample_rate")), Integer.parseInt(stream.get("channels")));
                copy.addAll(List.of("-map", "0:a:" + audios++, "-c", "copy"));
            } else {
                continue;
            }
            format.setLong(MediaFormat.KEY_DURATION, media.durationMs * 1000);
            copy.addAll(List.of("-f", "data", "-"));
            try {
                addTrack(DataSource.toDataSource(path), format, FileMedia.run(copy.toArray(new String[0])));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowMediaExtractor.reset();
    }
}
