package com.samsung.directormode.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.samsung.groupcameraservice.R;

/**
 * Asks the user for a file name in the same dialog as the video name dialog.
 */
public class SaveUtils {

    public interface OnSaveFileListener {
        void onSave(String fileName);
    }

    /**
     * Shows the name dialog with the given title and suggested name. Save hands the typed name to
     * the listener and closes the dialog; an empty name leaves it open. Cancel only closes it.
     */
    public static void showSaveDialog(Activity activity, int titleResId, String suggestedName,
            final OnSaveFileListener listener) {
        final Dialog saveDialog = new Dialog(activity, android.R.style.Theme_Holo_Dialog);
        saveDialog.setContentView(R.layout.asp_name_your_video_dialog);
        saveDialog.setTitle(titleResId);
        final EditText saveFileName = (EditText) saveDialog.findViewById(R.id.save_text);
        saveFileName.setText(suggestedName);
        saveDialog.findViewById(R.id.save).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String fileName = saveFileName.getText().toString();
                if (fileName.length() > 0) {
                    saveDialog.dismiss();
                    listener.onSave(fileName);
                }
            }
        });
        saveDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }
}
