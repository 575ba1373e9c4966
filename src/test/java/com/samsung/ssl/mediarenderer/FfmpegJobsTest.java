/*
 * Runs FfmpegController's jobs on real mp4s that TestVideos makes with the ffmpeg binary in a
 * temporary folder. Each test chains calls in the order the encoder tasks use them. For video that
 * is an all-key-frame rewrite, copied cuts, transport-stream transcodes and a concat. For audio it
 * is extraction, clip cuts, an audio concat and a merge. One Recorder per test collects every exit
 * value and output line across all calls given it. Outputs are then checked by length as ffprobe
 * reads them.
 */
package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ffmpeg jobs as the encoder tasks chain them, on videos made by ffmpeg. */
public class FfmpegJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what a run reports. */
    static class Recorder extends ShellUtils.ShellCallback {
        /**
         * Every output line a run reports, in arrival order, across all runs that share this
         * recorder.
         */
        final List<String> lines = new ArrayList<String>();
        /**
         * One entry per completed run that was given this recorder, so its size counts those runs.
         */
        final List<Integer> exitValues = new ArrayList<Integer>();

        @Override
        public void shellOut(String shellLine) {
            lines.add(shellLine);
        }

        @Override
        public void processComplete(int exitValue) {
            exitValues.add(exitValue);
        }
    }

    @Test
    public void cutHasTheAskedLength() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 3);
        MediaDesc in = new MediaDesc();
        in.path = video.getPath();
        // Start 1000 ms and length 1500 ms, so both output streams are expected to last 1500 ms.
        in.setStartTime(1000);
        in.setDuration(1500);
        MediaDesc out = new MediaDesc();
        out.path = new File(tmp.getRoot(), "cut.mp4").getPath();
        Recorder recorder = new Recorder();

        new FfmpegController(null).cut(in, out, recorder);

        // A single run, reported once, with exit value 0.
        assertEquals(Arrays.asList(0), recorder.exitValues);
        // 50 ms tolerance is about a frame and a half at the test video's 30 fps (33.3 ms per
        // frame).
        assertEquals(1500, TestVideos.length(new File(out.path), "v"), 50);
        assertEquals(1500, TestVideos.length(new File(out.path), "a"), 50);
    }

    @Test
    public void copiedCutsOfAnAllKeyFrameVideoJoinThroughTransportStreams() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 3);
        String dir = tmp.getRoot().getPath();
        FfmpegController controller = new FfmpegController(null);
        Recorder recorder = new Recorder();

        // The source has a key frame only every 15 frames, so copied cuts are taken from this
        // all-key-frame copy.
        controller.ffmpegSetAllKeyframe(video.getPath(), dir + "/Iframes.mp4", recorder);
        // Two 1000 ms copied cuts, at 0 and at 1500 ms, named by index so the concat below, given
        // only the count 2 and the folder, finds 0.ts and 1.ts.
        controller.ffmpegNoEncodingCut(0, 1000, dir + "/Iframes.mp4", dir + "/0.mp4", recorder);
        controller.ffmpegNoEncodingCut(1500, 1000, dir + "/Iframes.mp4", dir + "/1.mp4", recorder);
        controller.ffmpegTranscodingtoMpeg(dir + "/0.mp4", dir + "/0.ts", recorder);
        controller.ffmpegTranscodingtoMpeg(dir + "/1.mp4", dir + "/1.ts", recorder);
        controller.ffmpegConcat(2, dir, dir + "/out.mp4", recorder);

        // Six recorded runs, each exiting 0.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), recorder.exitValues);
        // The two 1000 ms cuts joined give 2000 ms.
        assertEquals(2000, TestVideos.length(new File(dir, "out.mp4"), "v"), 50);
    }

    @Test
    public void audioClipsJoinAndMergeWithTheEditedVideo() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 3);
        // Extraction writes prefix + "audio.m4a", here "a.mp4audio.m4a", which the clip cuts below
        // read.
        String prefix = tmp.getRoot().getPath() + "/a.mp4";
        File audioDir = tmp.newFolder("Audio");
        File result = new File(tmp.getRoot(), "result.mp4");
        FfmpegController controller = new FfmpegController(null);
        Recorder recorder = new Recorder();

        controller.ffmpegExtractingAudio(video.getPath(), prefix, recorder);
        // A null callback leaves this run unrecorded, which is why four exit values are expected
        // from five calls.
        controller.ffmpegCreateAudioClips(500, 1000, prefix + "audio.m4a", audioDir + "/0.aac", null);
        controller.ffmpegCreateAudioClips(1500, 1200, prefix + "audio.m4a", audioDir + "/1.aac", recorder);
        // Concat gets only the count 2 and the Audio folder, so the clips are named 0.aac and
        // 1.aac.
        controller.ffmpegConcatAudio(2, audioDir.getPath(), audioDir + "/outPutAudio.m4a", recorder);
        controller.ffmpegMergingAudioandVideo(audioDir + "/outPutAudio.m4a", video.getPath(), result.getPath(), recorder);

        assertEquals(Arrays.asList(0, 0, 0, 0), recorder.exitValues);
        // The merged result keeps the whole 3000 ms source video although the audio is shorter
        // (1000 + 1200 = 2200 ms).
        assertEquals(3000, TestVideos.length(result, "v"), 50);
        // Each AAC clip carries its encoder delay and rounds up to whole 1024-sample frames.
        assertEquals(2200, TestVideos.length(result, "a"), 100);
    }

    @Test
    public void aFailedRunCompletesOnceWithFfmpegsExitValue() throws Exception {
        // Never created, so ffmpeg fails to open the input.
        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        Recorder recorder = new Recorder();

        new FfmpegController(null).ffmpegNoEncodingCut(0, 1000, missing, tmp.getRoot() + "/0.mp4", recorder);

        assertEquals(1, recorder.exitValues.size());
        assertNotEquals(0, (int) recorder.exitValues.get(0));
        // ffmpeg's error output, which names the missing input, reaches shellOut.
        assertTrue(String.join("\n", recorder.lines).contains(missing));
    }
}
