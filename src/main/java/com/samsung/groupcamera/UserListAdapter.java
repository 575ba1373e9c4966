/*
 * Binds each user row of the cursor to a PreviewUserView list item. newView inflates the item and
 * installs a SelectedUserDrawable as its icon; bindView relies on that cast, builds a UserDetails
 * from the current row, swaps the row's picture or a default icon into that drawable, and picks
 * the outline color and label text from the row's status.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Shows the list of user names and images.
 */
public class UserListAdapter extends CursorAdapter {

    GroupCameraController mController;
    private final Drawable mAnonymousDrawable;
    private int mReadyColor;
    private int mSelectionColor;
    private int mRecordingColor;
    private int mGravity;

    public UserListAdapter(GroupCameraController controller, Context context, Cursor c, int flags) {
        super(context, c, flags);
        mController = controller;
        // One shared instance serves every row without a picture.
        mAnonymousDrawable = context.getResources().getDrawable(com.samsung.groupcamera.sdk.R.drawable.ic_user_icon);
        mReadyColor = context.getResources().getColor(android.R.color.holo_blue_dark);
        // Opaque red marks a recording user.
        mRecordingColor = 0xFFFF0000;
        mSelectionColor = context.getResources().getColor(android.R.color.holo_orange_dark);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PreviewUserView v = (PreviewUserView) view;

        UserDetails userDetails = UserDetails.fromCursor(context, cursor);
        String name = userDetails.getUserName();
        String status = userDetails.getStatus();
        userDetails.getId();
        Drawable userImage = userDetails.getDrawable();
        SelectedUserDrawable candidate = (SelectedUserDrawable) v.getDrawable();
        if (userImage != null) {
            candidate.setDrawable(userImage);
        } else {
            candidate.setDrawable(mAnonymousDrawable);
        }

        // Status ready uses the ready color, start_recording uses red with the name formatted into
        // a recording message, and any other status uses the selection color. Because setText
        // shows a hidden label for 2000 ms when its text changes, a row switching to recording
        // flashes the new message.
        if ("ready".equals(status)) {
            candidate.setSelectionColor(mReadyColor);
            v.setText(name);
        } else if ("start_recording".equals(status)) {
            candidate.setSelectionColor(mRecordingColor);
            v.setText(context.getResources().getString(com.samsung.groupcamera.sdk.R.string.user_started_recording, name));
        } else {
            candidate.setSelectionColor(mSelectionColor);
            v.setText(name);
        }
        // mGravity is 0 until setGravity is called, which onDraw treats as left-aligned.
        v.setGravity(mGravity);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root, LayoutInflater does not build layout params for the item's root from a
        // parent.
        PreviewUserView v = (PreviewUserView) inflater.inflate(com.samsung.groupcamera.sdk.R.layout.camera_user_list_item, null);
        SelectedUserDrawable drawable = new SelectedUserDrawable(context, com.samsung.groupcamera.sdk.R.drawable.ic_user_icon);
        v.setDrawable(drawable);
        return v;
    }

    public void setGravity(int gravity) {
        if (gravity != mGravity) {
            mGravity = gravity;
            // notifyDataSetChanged rebinds the visible rows, and bindView hands each view the new
            // gravity.
            notifyDataSetChanged();
        }
    }
}
