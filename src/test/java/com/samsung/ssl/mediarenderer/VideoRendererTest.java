/*
 * Checks that VideoRenderer.cut on a two-second video writes its clip beside the source as the
 * source path plus ".trimmed.mp4". It also checks that it reports once, "Done." at 100, and that
 * the clip's video lasts about 1000 ms.
 */
package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutFallsBackToFfmpegAndWritesTheClipBesideTheSource() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 2);
        final List<String> reports = new ArrayList<String>();

        String out = new VideoRenderer(null, tmp.getRoot().getPath()).cut(
                new Item(video.getPath(), 0, 2000, 500, 1499),
                (editor, file, percent) -> reports.add(file + " " + percent));

        assertEquals(video.getPath() + ".trimmed.mp4", out);
        assertEquals(Arrays.asList("Done. 100"), reports);
        assertEquals(1000, TestVideos.length(new File(out), "v"), 50);
    }
}
