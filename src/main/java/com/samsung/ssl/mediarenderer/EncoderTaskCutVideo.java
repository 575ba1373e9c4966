package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.media.videoeditor.VideoEditor;
import android.net.Uri;

import java.io.File;

import mediarenderer.logging.Logging;

/**
 * CutVideo encoding task. Second level cutting, for clipping the video if needed.<br>
 * Takes the video and clip time, produces temporary file path and clips;
 */
public class EncoderTaskCutVideo extends EncoderTask {

	private String mFile;
	private long mEnd, mRefStartTime, mClipTime;

	/**
	 * Creates a task that clips the given video.
	 * 
	 * @param aFile
	 *            original unscaled video file
	 * @param aStart
	 *            cropStart (unused)
	 * @param aRefStartTime
	 *            reference start time, only logged
	 * @param aClipTime
	 *            clip start; the video is clipped only if it is positive
	 * @param aEnd
	 *            cropEnd
	 * @param aSessionStorageDirectory
	 *            Path to private directory.
	 */
	public EncoderTaskCutVideo(String aFile, long aStart, long aRefStartTime,
			long aClipTime, long aEnd, String aSessionStorageDirectory) {
		super(aSessionStorageDirectory);

		// assigning args
		mFile = aFile;
		mRefStartTime = aRefStartTime;
		mClipTime = aClipTime;
		mEnd = aEnd;
	}

	/**
	 * Performs cutting by {@link VideoRenderer}
	 * 
	 * @see com.samsung.ssl.mediarenderer.EncoderTask#encode(android.content.Context)
	 */
	@Override
	public void encode(Context context) throws Exception {

		// Defaults to the input path, so when clipping is skipped or throws, the task's output is
		// the original file unchanged.
		String tmpFile = mFile;

		// A clip time of zero or less skips clipping entirely.
		if (mClipTime > 0) {
			try {

				VideoRenderer tmpOutNode = new VideoRenderer(context,
						getSessionStorageDirectory());

				// The Item spans mClipTime to mEnd with offsets 0 to end - begin - 1. For example,
				// clip 2000 and end 5000 give offsets 0..2999.
				tmpFile = tmpOutNode.cut(new Item(tmpFile, mClipTime, mEnd),
						new VideoEditor.ExportProgressListener() {

							@Override
							public void onProgress(VideoEditor arg0,
									String arg1, int arg2) {
								EncoderTaskCutVideo.this.onProgress(arg2);

							}
						});

			} catch (Exception e) {
				// A failed clip is only logged, and the output falls back to the original file.
				Logging.Log("Error clipping video: " + mFile);
			}
		}

		mOutputFilePath = tmpFile;
		Logging.Log("  Start: " + mRefStartTime);
		Logging.Log("    End: " + mEnd);
		Logging.Log("   mClipTime: " + mClipTime);

	}

	@Override
	void onCancel() {
		// Do nothing
	}

	@Override
	public Uri getData() {
		// Call this only after encode has set mOutputFilePath.
		return Uri.fromFile(new File(mOutputFilePath));
	}
}
