package com.samsung.ssl.mediarenderer;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/** Test videos made by ffmpeg at test time, and their lengths as ffprobe reads them. */
class TestVideos {

    /**
     * An mp4 of the given seconds as a phone records it: Baseline H.264 (no B-frames), 160x120 at 30 fps with a key
     * frame each half second, and AAC (a sine tone).
     */
    static File make(File dir, String name, int seconds) throws Exception {
        File video = new File(dir, name);
        run("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-profile:v", "baseline", "-g", "15", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
        return video;
    }

    /** Length in ms of the file's first stream of type "v" or "a". */
    static long length(File file, String streamType) throws Exception {
        String seconds = run("ffprobe", "-v", "error", "-select_streams", streamType + ":0",
                "-show_entries", "stream=duration", "-of", "csv=p=0", file.getPath()).trim();
        return Math.round(Double.parseDouble(seconds) * 1000);
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String output = scanner.hasNext() ? scanner.next() : "";
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }
}
