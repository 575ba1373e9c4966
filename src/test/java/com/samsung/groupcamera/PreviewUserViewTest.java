/*
 * Builds the user list's row view on the application context. It measures the row with a width of
 * at most 1000 px and an unspecified height, lays it out at its measured size, and draws it onto a
 * 1000 by 200 bitmap. The tests draw rows without a background, including the editor's row class
 * of the same simple name. They also check that hiding the label shrinks the image width, and that
 * a new label requests layout.
 */
package com.samsung.groupcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The user list's row view, with its label, laid out as a parent lays it out. */
@RunWith(RobolectricTestRunner.class)
public class PreviewUserViewTest {

    private static PreviewUserView row(String label) {
        PreviewUserView row = new PreviewUserView(RuntimeEnvironment.getApplication());
        row.setText(label);
        layOut(row);
        return row;
    }

    /** Measured at wrap-content width, as a parent with room to spare measures it. */
    private static void layOut(View row) {
        row.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
    }

    private static void draw(View row) {
        row.draw(new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aRowWithoutABackgroundDraws() {
        draw(row("Alex"));
        com.samsung.directormode.widgets.PreviewUserView editorRow = new com.samsung.directormode.widgets.PreviewUserView(RuntimeEnvironment.getApplication());
        editorRow.setText("Alex");
        layOut(editorRow);
        draw(editorRow);
    }

    @Test
    public void aHiddenLabelNarrowsARowOfWrappedWidth() {
        PreviewUserView row = row("Alexandra");
        row.setBackgroundColor(Color.DKGRAY);
        draw(row);
        int shown = row.getImageWidth();

        row.setLabelVisibility(false);
        // Runs main-looper work due within 1.1 s before the row is measured again, so anything the
        // label change posted has taken effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        layOut(row);
        draw(row);

        // If the check fails, the message shows both widths.
        assertTrue(row.getImageWidth() + " < " + shown, row.getImageWidth() < shown);
    }

    @Test
    public void aNewNameAsksForANewLayout() {
        PreviewUserView row = row("Alex");
        row.setText("Alexandra");
        assertTrue(row.isLayoutRequested());
    }
}
