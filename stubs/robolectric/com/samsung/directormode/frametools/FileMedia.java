// Stands in for the part of the phone's media framework that reads a real video file (its streams, their length
// and size, the picture at a time): here the file itself is read with Debian's ffprobe and ffmpeg. Used by the
// media shadows of this package where Robolectric's own answer nothing for a file.
package com.samsung.directormode.frametools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FileMedia {
    /**
     * Robolectric keeps what its media shadows answer in plain maps, while the app's threads use the media classes at
     * once, as a phone's media framework allows: the shadows here reach those maps under this lock.
     */
    static final Object LOCK = new Object();
    private static final Map<String, FileMedia> PROBED = new ConcurrentHashMap<String, FileMedia>();

    final long durationMs;
    final List<Map<String, String>> streams = new ArrayList<Map<String, String>>();

    private FileMedia(String probe) {
        long duration = 0;
        for (String line : probe.split("\n")) {
            Map<String, String> fields = new HashMap<String, String>();
            for (String field : line.trim().split("\\|")) {
                int eq = field.indexOf('=');
                if (eq > 0) fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
            if (fields.containsKey("codec_type")) {
                streams.add(fields);
            } else if (fields.containsKey("duration")) {
                duration = Math.round(Double.parseDouble(fields.get("duration")) * 1000);
            }
        }
        durationMs = duration;
    }

    /** What ffprobe reads from the file, or null when the path is no media file. */
    static FileMedia of(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || file.length() == 0) return null;
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        FileMedia media = PROBED.get(key);
        if (media == null) {
            try {
                media = new FileMedia(new String(run("ffprobe", "-v", "error", "-show_entries",
                        "format=duration:stream=codec_type,codec_name,width,height,sample_rate,channels",
                        "-of", "compact=p=0", path), "UTF-8"));
            } catch (IOException | RuntimeException e) {
                return null;
            }
            PROBED.put(key, media);
        }
        return media;
    }

    /** The first stream of the type ("video", "audio"), or null. */
    Map<String, String> stream(String type) {
        for (Map<String, String> s : streams) {
            if (type.equals(s.get("codec_type"))) return s;
        }
        return null;
    }

    /** The command's standard output; fails when it exits with an error. */
    static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        try {
            if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
