/*
 * Checks the save-name dialog that SaveUtils.showSaveDialog builds. A typed name is handed to the
 * listener and the dialog closes, while an empty name hands over nothing and leaves the dialog
 * open. Each test gets the dialog from showDialog, whose listener appends every saved name to the
 * saved list, so the list shows both what was saved and how many times.
 */
package com.samsung.directormode.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.samsung.groupcameraservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveUtilsTest {

    /**
     * JUnit makes a fresh instance for each test, so this list starts empty in both tests.
     */
    private final List<String> saved = new ArrayList<String>();

    private Dialog showDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SaveUtils.showSaveDialog(activity, R.string.group_save_project, "Project 1",
                new SaveUtils.OnSaveFileListener() {
                    @Override
                    public void onSave(String fileName) {
                        saved.add(fileName);
                    }
                });
        // Runs whatever the show call posted to the main thread, so the dialog is up before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveHandsTheTypedNameToTheListenerAndCloses() {
        Dialog dialog = showDialog();
        EditText name = (EditText) dialog.findViewById(R.id.save_text);
        // The field starts out filled with the default name passed to showSaveDialog.
        assertEquals("Project 1", name.getText().toString());

        name.setText("Beach day");
        dialog.findViewById(R.id.save).performClick();

        assertEquals(List.of("Beach day"), saved);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEmptyNameLeavesTheDialogOpenAndSavesNothing() {
        Dialog dialog = showDialog();
        ((EditText) dialog.findViewById(R.id.save_text)).setText("");
        dialog.findViewById(R.id.save).performClick();

        assertTrue(saved.isEmpty());
        assertTrue(dialog.isShowing());
    }
}
