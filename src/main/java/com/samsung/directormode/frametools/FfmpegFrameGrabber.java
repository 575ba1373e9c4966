/*
 * Extracts still frames from a video with an FfmpegController into a directory named "<input file
 * name>.cache" under the app's cache directory. A single instance is created lazily, and the
 * Context passed on that first call is kept for the life of the process. generateThumbnails works
 * in two chained steps on a background thread: it grabs one frame at position 0, then generates a
 * series of frames at a rate derived from MINIMUM_FRAME_SPACING, then passes the header to the
 * caller's callback. getFrameAtPosition asks for one frame and returns the string the controller
 * returns. If the controller could not be built, neither method does any work.
 */
package com.samsung.directormode.frametools;

import android.content.Context;

import com.samsung.directormode.utils.ASPExtras;
import com.samsung.ssl.chordservice.data.FileHeader;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class FfmpegFrameGrabber {

	public interface FfmpegFrameGrabberCallback {
		public void onFramesReady(FileHeader header);
	}

	private static final int DEFAULT_FRAME_NUMBER_PER_SECOND = 1;

	/**
	 * Set on the first getFfmpegFrameGrabberInstance call; contexts passed on later calls are
	 * ignored.
	 */
	private static FfmpegFrameGrabber sInstance;
	private Context mContext;
	private FfmpegController mFfmpegController;
	private String mOutputPartialPath;
	private boolean mProcessCompleted = false;

	private FfmpegFrameGrabber(Context context) {
		mContext = context;
		// A failure here is only logged and leaves mFfmpegController null, which later turns both
		// public methods into early returns.
		try {
			mFfmpegController = new FfmpegController(mContext);
		} catch (Exception e) {
			Logging.Log(e);
		}
		// The application context's cache directory is the root for every "<name>.cache" frame
		// directory this class writes.
		File cacheDir = mContext.getApplicationContext().getCacheDir();
		cacheDir.mkdirs();
		mOutputPartialPath = cacheDir.toString();

	}

	public static FfmpegFrameGrabber getFfmpegFrameGrabberInstance(
			Context context) {
		if (sInstance == null) {
			sInstance = new FfmpegFrameGrabber(context);
		}
		return sInstance;
	}

	public void generateThumbnails(final String inputPath, final int width,
			final int height, final FileHeader header,
			final FfmpegFrameGrabberCallback frameCallback) {
		final String inputFileName = new File(inputPath).getName();
		// Frames per second, truncated to an int: a spacing of 250 ms gives 4, and a spacing of
		// 300 ms gives 3 (3.33 truncated).
		final int frameRate = (int) (1000.0F / ASPExtras.MINIMUM_FRAME_SPACING);
		if (mFfmpegController == null) {
			return;
		}
		// A new one-thread executor is made for each call; the shutdown below still lets the
		// queued task run, but no more work is accepted.
		ExecutorService thumbnailGeneratorTask = Executors
				.newScheduledThreadPool(1);
		// The directory is keyed by the file name only, so inputs with the same name in different
		// folders share a directory.
		final File path1 = new File(mOutputPartialPath + "/" + inputFileName
				+ ".cache/");
		thumbnailGeneratorTask.execute(new Runnable() {
			@Override
			public void run() {
				mFfmpegController.ffmpegFrameGrabber(inputPath,
						path1.getAbsolutePath() + "/", 0, width, height,
						new ShellUtils.ShellCallback() {

							@Override
							public void processComplete(int exitValue) {
								// The directory is created only after the position-0 grab reports
								// completion. The second command starts whatever the first one's
								// exitValue was.
								path1.mkdirs();
								mFfmpegController.ffmpegFrameGenerator(
										inputPath, path1.getAbsolutePath() + "/",
										frameRate, width, height,
										new ShellUtils.ShellCallback() {

											@Override
											public void processComplete(
													int exitValue) {
												mProcessCompleted = true;
												// The caller is notified only when both a header and
												// a callback were given.
												if (header != null
														&& frameCallback != null) {
													frameCallback
															.onFramesReady(header);
												}
											}
										});
							}
						});
			}
		});
		thumbnailGeneratorTask.shutdown();
	}

	public String getFrameAtPosition(final String inputPath, long positionMs,
			int width, int height) {
		// The file name is the text after the last '/'; a path with no '/' is used whole.
		String path[] = inputPath.split("/");
		String inputFileName = path[path.length - 1];
		if (mFfmpegController == null) {
			return null;
		}
		return mFfmpegController.ffmpegFrameGrabber(inputPath,
				mOutputPartialPath + "/" + inputFileName + ".cache/",
				positionMs, width, height, new ShellUtils.ShellCallback() {

					@Override
					public void processComplete(int exitValue) {
					}
				});
	}
}
