/*
 * Stand-in for org.ffmpeg.android.FfmpegController of an ffmpeg wrapper library that can't be had,
 * written from its callers. Each method runs Debian's ffmpeg binary (/usr/bin/ffmpeg) for the job
 * its callers expect, hands every line ffmpeg prints to shellOut and, once ffmpeg has exited and
 * its output is written, calls processComplete once with the exit value. Runs are synchronous, on
 * the caller's thread. Times are in milliseconds.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FfmpegController {

    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");

    public FfmpegController(Context context) throws IOException {
        if (!new File(FFMPEG).canExecute()) {
            throw new FileNotFoundException(FFMPEG);
        }
    }

    /** Re-encodes in's part [startTime, startTime + duration) into out.path. */
    public void cut(MediaDesc in, MediaDesc out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-ss", seconds(in.startTime), "-i", in.path, "-t", seconds(in.duration),
                "-c:v", "libx264", "-c:a", "aac", out.path);
    }

    /** Joins the given parts of the inputs, in order, into out.path; reports progress. */
    public void splice(ArrayList<MediaDesc> in, MediaDesc out, ShellUtils.ShellCallback sc) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder filter = new StringBuilder();
        long outputMs = 0;
        for (int i = 0; i < in.size(); i++) {
            MediaDesc desc = in.get(i);
            Collections.addAll(args, "-ss", seconds(desc.startTime), "-t", seconds(desc.duration), "-i", desc.path);
            filter.append("[" + i + ":v][" + i + ":a]");
            outputMs += desc.duration;
        }
        filter.append("concat=n=" + in.size() + ":v=1:a=1[v][a]");
        Collections.addAll(args, "-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]",
                "-c:v", "libx264", "-c:a", "aac", out.path);
        run(sc, outputMs, args.toArray(new String[0]));
    }

    /** Transcodes in into out.path; with an empty out.path ffmpeg only prints what in holds. */
    public void processVideo(MediaDesc in, MediaDesc out, boolean enableExperimental, ShellUtils.ShellCallback sc) {
        ArrayList<String> args = new ArrayList<String>();
        Collections.addAll(args, "-i", in.path);
        if (out.path.length() > 0) {
            if (enableExperimental) {
                Collections.addAll(args, "-strict", "experimental");
            }
            args.add(out.path);
        }
        run(sc, 0, args.toArray(new String[0]));
    }

    /** Writes the frame at positionMs to outDir/<positionMs>.<width>x<height>.jpg and returns that path. */
    public String ffmpegFrameGrabber(String in, String outDir, long positionMs, int width, int height,
            ShellUtils.ShellCallback sc) {
        new File(outDir).mkdirs();
        String out = outDir + positionMs + "." + width + "x" + height + ".jpg";
        run(sc, 0, "-ss", seconds(positionMs), "-i", in, "-frames:v", "1", "-s", width + "x" + height, out);
        return out;
    }

    /** Writes frameRate frames per second of in to outDir/0.jpg, 1.jpg, ... */
    public void ffmpegFrameGenerator(String in, String outDir, int frameRate, int width, int height,
            ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-r", String.valueOf(frameRate), "-s", width + "x" + height,
                "-start_number", "0", outDir + "%d.jpg");
    }

    /** Copies in's part [startMs, startMs + durationMs) into out; exact only on key frames. */
    public void ffmpegNoEncodingCut(long startMs, long durationMs, String in, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-ss", seconds(startMs), "-i", in, "-t", seconds(durationMs), "-c", "copy", out);
    }

    /** Cuts in's audio part [startMs, startMs + durationMs) into the AAC stream out. */
    public void ffmpegCreateAudioClips(long startMs, long durationMs, String in, String out,
            ShellUtils.ShellCallback sc) {
        run(sc, 0, "-ss", seconds(startMs), "-i", in, "-t", seconds(durationMs), "-vn", "-c:a", "aac", out);
    }

    /** Copies in's audio to <outPrefix>audio.m4a. */
    public void ffmpegExtractingAudio(String in, String outPrefix, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-vn", "-c:a", "copy", outPrefix + "audio.m4a");
    }

    /** Copies in's audio to <outPrefix>audio.m4a and its video to <outPrefix>video.mp4. */
    public void ffmpegExtractingAudioandVideo(String in, String outPrefix, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-vn", "-c:a", "copy", outPrefix + "audio.m4a",
                "-an", "-c:v", "copy", outPrefix + "video.mp4");
    }

    /** Re-encodes in's video with every frame a key frame, so that copy cuts are exact. */
    public void ffmpegSetAllKeyframe(String in, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-an", "-c:v", "libx264", "-g", "1", out);
    }

    /** Cross-fades from fadeOut to fadeIn over durationMs. */
    public void ffmpegFadingTransition(int durationMs, String fadeOut, String fadeIn, String out,
            ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", fadeOut, "-i", fadeIn, "-filter_complex",
                "[0:v][1:v]xfade=transition=fade:duration=" + seconds(durationMs) + ":offset=0",
                "-an", "-c:v", "libx264", "-g", "1", out);
    }

    /** Puts four videos in the quadrants of one of their size (top left, top right, bottom left, bottom right). */
    public void ffmpegOverlayEncoding(String[] in, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in[0], "-i", in[1], "-i", in[2], "-i", in[3], "-filter_complex",
                "[0:v][1:v][2:v][3:v]xstack=inputs=4:layout=0_0|w0_0|0_h0|w0_h0,scale=iw/2:ih/2",
                "-an", "-c:v", "libx264", "-g", "1", out);
    }

    public void ffmpegFixRotationMetaData(String in, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-c", "copy", "-metadata:s:v:0", "rotate=0", out);
    }

    /** Rewraps an H.264 mp4 as MPEG-TS, which can be joined by ffmpegConcat. */
    public void ffmpegTranscodingtoMpeg(String in, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", in, "-c", "copy", "-bsf:v", "h264_mp4toannexb", "-f", "mpegts", out);
    }

    /** Joins dir/0.ts .. dir/(count-1).ts into out. */
    public void ffmpegConcat(int count, String dir, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", concatList(count, dir, ".ts"), "-c", "copy", "-bsf:a", "aac_adtstoasc", out);
    }

    /** Joins dir/0.aac .. dir/(count-1).aac into out. */
    public void ffmpegConcatAudio(int count, String dir, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", concatList(count, dir, ".aac"), "-c", "copy", "-bsf:a", "aac_adtstoasc", out);
    }

    /** Muxes the video of video and the audio of audio into out. */
    public void ffmpegMergingAudioandVideo(String audio, String video, String out, ShellUtils.ShellCallback sc) {
        run(sc, 0, "-i", video, "-i", audio, "-map", "0:v", "-map", "1:a", "-c", "copy", out);
    }

    private static String concatList(int count, String dir, String extension) {
        StringBuilder list = new StringBuilder("concat:");
        for (int i = 0; i < count; i++) {
            list.append(i == 0 ? "" : "|").append(dir + "/" + i + extension);
        }
        return list.toString();
    }

    private static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }

    /**
     * Runs ffmpeg with args, passing its output lines to sc (which may be null) and, when
     * outputMs is known, the percent of it written so far.
     */
    private static void run(ShellUtils.ShellCallback sc, long outputMs, String... args) {
        ArrayList<String> command = new ArrayList<String>();
        Collections.addAll(command, FFMPEG, "-hide_banner", "-nostdin", "-y");
        Collections.addAll(command, args);
        int exitValue = -1;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (sc != null) {
                    sc.shellOut(line);
                    Matcher time = TIME.matcher(line);
                    if (outputMs > 0 && time.find()) {
                        long ms = ((Long.parseLong(time.group(1)) * 60 + Long.parseLong(time.group(2))) * 60
                                + Long.parseLong(time.group(3))) * 1000 + Long.parseLong(time.group(4)) * 10;
                        sc.progress((int) Math.min(100, ms * 100 / outputMs));
                    }
                }
            }
            exitValue = process.waitFor();
        } catch (IOException e) {
            if (sc != null) {
                sc.shellOut(e.toString());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (sc != null) {
            sc.processComplete(exitValue);
        }
    }
}
