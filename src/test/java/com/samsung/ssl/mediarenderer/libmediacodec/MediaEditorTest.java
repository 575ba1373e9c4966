/*
 * Checks that MediaEditor.edit, given one item whose file was never created, throws a
 * RuntimeException instead of returning.
 */
package com.samsung.ssl.mediarenderer.libmediacodec;

import static org.junit.Assert.fail;

import com.samsung.ssl.mediarenderer.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A timeline clip deleted before the render: the edit fails, so the render task can report it. */
    @Test
    public void anEditOfAMissingClipFails() throws Exception {
        ArrayList<Item> items = new ArrayList<Item>();
        items.add(new Item(new File(tmp.getRoot(), "deleted.mp4").getPath(), 0, 1000));
        try {
            new MediaEditor(RuntimeEnvironment.getApplication()).edit(items,
                    new File(tmp.getRoot(), "outPutVideo.mp4").getPath(), null, new VideoEffects(0, 0));
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot hide a normal return.
            fail("the edit ended as if it had succeeded");
        } catch (RuntimeException expected) {
        }
    }
}
