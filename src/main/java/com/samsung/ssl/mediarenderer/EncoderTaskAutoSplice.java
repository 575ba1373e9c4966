/*
 * Builds a spliced video from a list of selected media files. encode asks VideoRenderer to divide
 * the selections evenly into items and hands that list to the optional listener. It then renders
 * the list, passing export progress through to onProgress, and the path the render returns becomes
 * the output path. showVideo opens that file in a viewer.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.content.Intent;
import android.media.videoeditor.VideoEditor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class EncoderTaskAutoSplice extends EncoderTask {
    
    private ArrayList<MediaFile> mSelections = new ArrayList<MediaFile>();
    private VideoRenderer mRenderer;
    private OnSplicedItemsCreatedListener mOnSplicedItemsCreatedListener;
    
    public interface OnSplicedItemsCreatedListener {
        public void onSplicedItemsCreated(ArrayList<Item> splicedItems);
    }
    
    public EncoderTaskAutoSplice(String sessionStorageDirectory, 
    		ArrayList<MediaFile> selections) {
        super(sessionStorageDirectory);
        
        // Copies the selections, so later changes to the caller's list do not affect the splice.
        mSelections.addAll(selections);
    }

    @Override
    /**
     * Splices the selected media evenly and encodes the result,
     * reporting the export progress through onProgress(int progress).
     * @param context the EncoderService this Task will execute in.
     */
    public void encode(Context context) throws Exception {
        mRenderer = new VideoRenderer(getEncoderService(), getSessionStorageDirectory());
        ArrayList<Item> splicedItems = mRenderer.spliceEvenly(mSelections);
        // The listener runs on the encoding thread, before rendering begins.
        if (mOnSplicedItemsCreatedListener != null) {
            mOnSplicedItemsCreatedListener.onSplicedItemsCreated(splicedItems);
        }
        // Replaces the output path with the one splice returns; until then it holds whatever
        // setOutputFilePath set, which showVideo checks for null.
        mOutputFilePath = mRenderer.splice(splicedItems, new VideoEditor.ExportProgressListener() {
            @Override
            public void onProgress(VideoEditor videoEditor, String filename, int progress) {
                EncoderTaskAutoSplice.this.onProgress(progress);
            }});
    }
    
    /**
     * Shows the output video in the default viewer.
     * @param context a Context presenting this Activity.
     * <p><b>This method does nothing if getOutputFilePath() returns
     * <b>null</b>.</p>
     */
    public void showVideo(Context context) {
        if (mOutputFilePath != null) {
            Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW);
            File file = new File(mOutputFilePath);
            videoPlayIntent.setDataAndType(Uri.fromFile(file), "video/*");
            // NEW_TASK lets a non-Activity Context start the viewer.
            videoPlayIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(videoPlayIntent);
        }
    }
    
    @Override
    public Uri getData() {
        return Uri.fromFile(new File(mOutputFilePath));
    }
    
    /**
     * Nothing is stopped here, so cancel only hides the notifications and the render runs on.
     */
    @Override
    void onCancel() {
    }

    public EncoderTaskAutoSplice setOnSplicedItemsCreatedListener(OnSplicedItemsCreatedListener listener) {
        mOnSplicedItemsCreatedListener = listener;
        return this;
    }
	
}
