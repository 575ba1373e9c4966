/*
 * Checks how FrameSelector resolves two overlapping selections made from clips a and b through
 * createNewSource. It reads the result through selections() as "file start-end" strings of
 * offsetted timeline ms, in the order the selector lists them.
 */
package com.samsung.directormode.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.samsung.directormode.sources.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Selections on the editor's timeline that overlap one already made. */
@RunWith(RobolectricTestRunner.class)
public class FrameSelectorTest {

    private final FrameSelector selector = new FrameSelector(Robolectric.buildActivity(Activity.class).setup().get());
    private final Source a = new Source("a.mp4", 0, 1200, 0);
    private final Source b = new Source("b.mp4", 0, 4000, 0);

    /** "file start-end" of each selected range, in timeline ms. */
    private List<String> selections() {
        List<String> result = new ArrayList<String>();
        for (Source s : selector.getSelectedSources()) {
            result.add(s.getFile() + " " + s.getOffsettedStart() + "-" + s.getOffsettedEnd());
        }
        return result;
    }

    @Test
    public void aLongerSelectionFromTheSameStartOnlyAddsWhatFollows() {
        selector.addSourceSelection(a.createNewSource(1000, 1200));
        selector.addSourceSelection(b.createNewSource(1000, 1500));
        // a holds 1000-1200 and b asks for 1000-1500 from the same start, so the overlap stays
        // with a and b keeps only 1200-1500.
        assertEquals(List.of("a.mp4 1000-1200", "b.mp4 1200-1500"), selections());
    }

    @Test
    public void aSelectionBeforeAnotherMovesItsStartOnce() {
        selector.addSourceSelection(b.createNewSource(1000, 2000));
        selector.addSourceSelection(a.createNewSource(500, 1200));
        // b holds 1000-2000, then a is added over 500-1200. a keeps its whole span, b's start
        // moves to 1200 where a ends, and a is listed first.
        assertEquals(List.of("a.mp4 500-1200", "b.mp4 1200-2000"), selections());
    }
}
