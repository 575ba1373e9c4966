package com.samsung.ssl.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    public void cutFallsBackToFfmpegAndWritesBesideTheSource() throws Exception {
        File video = TestVideos.make(tmp.getRoot(), "a.mp4", 2);
        final List<String> reports = new ArrayList<String>();

        String out = new VideoRenderer(null, tmp.getRoot().getPath()).cut(
                new Item(video.getPath(), 0, 2000, 500, 1499),
                (editor, file, percent) -> reports.add(file + " " + percent));

        assertEquals(video.getPath() + ".trimmed.mp4", out);
        assertEquals(Arrays.asList("Done. 100"), reports);
        assertTrue(TestVideos.length(new File(out), "v") > 0);
    }

    @Test
    public void spliceJoinsTheClipsIntoTheRendererFolder() throws Exception {
        File a = TestVideos.make(tmp.getRoot(), "a.mp4", 2);
        File b = TestVideos.make(tmp.getRoot(), "b.mp4", 3);
        ArrayList<Item> items = new ArrayList<Item>();
        items.add(new Item(a.getPath(), 0, 2000, 0, 999));
        items.add(new Item(b.getPath(), 0, 3000, 1000, 2499));
        final List<Integer> percents = new ArrayList<Integer>();

        String out = new VideoRenderer(null, tmp.getRoot().getPath()).splice(items,
                (editor, file, percent) -> percents.add(percent));

        assertEquals(new File(tmp.getRoot(), "renderer").getPath(), new File(out).getParent());
        assertEquals(2500, TestVideos.length(new File(out), "v"), 50);
        assertEquals(2500, TestVideos.length(new File(out), "a"), 50);
        assertFalse(percents.isEmpty());
        assertEquals(100, (int) percents.get(percents.size() - 1), 5);
    }
}
