/*
 * Finds a video file's length in milliseconds once, at construction. It first asks the platform
 * video editor, using a project folder under the session directory. Only when that gives -1 does
 * it run ffmpeg on the file and read the length from its console output. -1 remains when neither
 * source yields a value.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.media.videoeditor.MediaVideoItem;
import android.media.videoeditor.VideoEditor;
import android.media.videoeditor.VideoEditorFactory;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

public class MediaDuration {

	long mDuration = -1;

	public MediaDuration(String path, Context context,
			String mSessionStorageDirectory) {
		mDuration = getVideoDuration(path, context, mSessionStorageDirectory);
	}

	public long getDuration() {
		return mDuration;
	}

	private long getVideoDuration(String path, Context context,
			String mSessionStorageDirectory) {
		long duration = -1;
		duration = getNativeVideoDuration(path, mSessionStorageDirectory);
		if (-1 == duration) {
			duration = getFfmpegVideoDuration(path, context);
		}
		return duration;
	}

	private static long getNativeVideoDuration(String path,
			String mSessionStorageDirectory) {
		long duration = -1;
		// The editor project sits in a fixed renderer subfolder of the session directory; finally
		// releases the editor whether or not reading the item succeeds.
		String projectDir = mSessionStorageDirectory + "/renderer/";
		VideoEditor mVideoEditor = null;
		try {
			mVideoEditor = VideoEditorFactory.create(projectDir);

			MediaVideoItem mMediaItem = new MediaVideoItem(mVideoEditor, "",
					path, 0);

			duration = mMediaItem.getDuration();
		} catch (Exception e) {
			Logging.Log(e);
		} finally {
			if (mVideoEditor != null) {
				mVideoEditor.release();
			}
		}

		return duration;
	}

	private long getFfmpegVideoDuration(String inputFilePath, Context context) {
		try {
			FfmpegController fc = new FfmpegController(context);
			ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {

				@Override
				public void shellOut(String shellLine) {

					// Duration: 00:02:31.82,
					int startIndex = shellLine.indexOf("Duration: ");
					if (startIndex != -1) {
						// The 11 characters after the label read HH:MM:SS.cc, where cc is
						// hundredths of a second and is multiplied by 10: 00:02:31.82 gives
						// 2*3600000 + 31*1000 + 820 = 151820 ms.
						startIndex += "Duration: ".length();
						String subShellLine = shellLine.substring(startIndex,
								startIndex + 11);
						String hours = subShellLine.substring(0, 2);
						String minutes = subShellLine.substring(3, 5);
						String seconds = subShellLine.substring(6, 8);
						String millisecons = subShellLine.substring(9, 11);
						mDuration = Long.parseLong(hours) * 60 * 60 * 1000
								+ Long.parseLong(minutes) * 60 * 1000
								+ Long.parseLong(seconds) * 1000
								+ 10 * Long.parseLong(millisecons);
					}

					Logging.Log("ffmpeg: " + shellLine);
				}

				@Override
				public void processComplete(int exitValue) {

				}
			};

			MediaDesc mediain = new MediaDesc();
			mediain.path = inputFilePath;
			MediaDesc mediaout = new MediaDesc();
			// The output path is empty; the run is used only for the lines ffmpeg prints about the
			// input.
			mediaout.path = "";

			fc.processVideo(mediain, mediaout, false, shellCallback);
		} catch (Exception e) {
			Logging.Log(e);
		}

		// mDuration is set only by the shell callback, so it stays -1 if no output line carried a
		// duration.
		return mDuration;
	}
}
