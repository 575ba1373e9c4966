package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.media.videoeditor.VideoEditor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Splice encoding task. Splices the given items into one file through
 * {@link VideoRenderer}.
 */
public class EncoderTaskSplice extends EncoderTask {

    private ArrayList<Item> mItems;
    private String mSplicedFile;

    /**
     * Creates a task that splices the given items.
     *
     * @param aSessionStorageDirectory Path to private directory.
     * @param items                    Items to splice.
     */
    public EncoderTaskSplice(String aSessionStorageDirectory,
            ArrayList<Item> items) {
        super(aSessionStorageDirectory);
        mItems = new ArrayList<Item>();
        // Copies the list, so later adds or removes on the caller's list do not reach this task.
        mItems.addAll(items);
    }

    /**
     * Performs splicing by {@link VideoRenderer}
     *
     * @see com.samsung.ssl.mediarenderer.EncoderTask#encode(android.content.Context)
     */
    @Override
    public void encode(Context context) throws Exception {

        // The renderer is built on the encoder service rather than the passed context.
        VideoRenderer mVideoRenderer = new VideoRenderer(getEncoderService(),
                getSessionStorageDirectory());
        // The spliced path is kept for getData.
        mSplicedFile = mVideoRenderer.splice(mItems,
                new VideoEditor.ExportProgressListener() {
                    @Override
                    public void onProgress(VideoEditor v, String s, int i) {
                        // notify of progress
                        EncoderTaskSplice.this.onProgress(i);
                    }
                });

    }

    @Override
    void onCancel() {
        // Do nothing
    }

    @Override
    public Uri getData() {
        // mSplicedFile stays null until encode returns, so this must run only after encode.
        return Uri.fromFile(new File(mSplicedFile));
    }

}
