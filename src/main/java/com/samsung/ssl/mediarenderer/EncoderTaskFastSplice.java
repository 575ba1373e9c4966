/*
 * Joins a list of clips into one MP4 in an "Edited Videos" folder under the public DCIM directory,
 * using ffmpeg in three stages that start each other from completion callbacks. First each clip is
 * cut without re-encoding into an .mp4 in a private temp folder, then every cut is transcoded to
 * .ts, and finally the .ts files are concatenated into the output. All stages run on one
 * single-thread executor. They share mFfmpegProcessCounter, which counts the runs still
 * outstanding in the current stage, and mProgress, which grows by a fixed step per run.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class EncoderTaskFastSplice extends EncoderTask {

	/**
	 * Temp folder for one encode; it holds i.mp4 and i.ts for each clip index i and is removed
	 * after concat.
	 */
	private File mDirectory;
	/**
	 * One worker thread, so queued ffmpeg runs start in submission order; it is shut down after
	 * concat, so tasks from a second encode on the same instance would be rejected.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private FfmpegController mFfmpegController;
	private int mFfmpegProcessCounter = 0;
	private int mProgress;
	private int mTotalProcessesNum;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public EncoderTaskFastSplice(String aSessionStorageDirectory, ArrayList<Item> items) {
		super(aSessionStorageDirectory);
		mItems.addAll(items);

		File outPutDir = new File(
				android.os.Environment
						.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
				"Edited Videos");
		outPutDir.mkdirs();

		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();

		// The name carries the date and time, for example "result-20140512-140509.mp4".
		mOutputFilePath = outPutDir.getAbsolutePath() + "/" + "result-" + now.format("%Y%m%d-%H%M%S")
				+ ".mp4";
	}

	/**
	 * Must run before any stage is queued, since the runnables use the temp folder and controller
	 * it creates; the folder name carries the current time in milliseconds.
	 */
	private void initialize() throws FileNotFoundException, IOException {

		// create temp directory
		mDirectory = new File(getEncoderService().getCacheDir(), "tempMedia."
				+ System.currentTimeMillis());
		mDirectory.mkdirs();

		mFfmpegController = new FfmpegController(getEncoderService());
		mFfmpegProcessCounter = mItems.size();
		// Each clip needs one cut and one transcode, and all clips share one concat: 3 clips give
		// 7 runs, so each run adds ceil(100 / 7) = 15.
		mTotalProcessesNum = mFfmpegProcessCounter * 2 + 1;

		mProgress = 0;
	}

	@Override
	public void encode(Context context) throws Exception {

		initialize();
		onProgress(0);

		mFfmpegProcessCounter = mItems.size();

		for (int i = 0; i < mItems.size(); i++) {

			final Item clip = mItems.get(i);
			final String outPutPath = mDirectory.getAbsolutePath() + "/" + (i) + ".mp4";

			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					File tmp = new File(outPutPath);
					if (tmp.exists())
						tmp.delete();

					// Progress is raised when a run starts and reported when it completes; with 3
					// clips the cuts report 15, 30 and 45.
					mProgress += (int) Math.ceil(100 / (double) mTotalProcessesNum);

					// The second argument is a length (end offset minus begin offset), not an end
					// position: offsets 2000 and 5000 cut 3000 from 2000.
					mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset,
							clip.mEndOffset - clip.mBeginOffset, clip.getPath(), outPutPath,
							new ShellUtils.ShellCallback() {

								@Override
								public void processComplete(int exitValue) {

									Logging.Log("PROG : " + mProgress);
									onProgress(mProgress);

									// The run that finds the counter at 1 is the last cut; it
									// starts transcoding instead of decrementing, and
									// transcodeVideos sets the counter afresh.
									if (getCutCounter() == 1) {

										Logging.Log("FFMPEG: Cutting completed!");
										// transcodeVideos resets the counter for the transcoding phase
										transcodeVideos(mItems.size());
									} else {
										decreaseCutCounter();
									}
								}
							});
				}
			});
		}

		// The caller stays blocked here until the concat callback has completed.
		waitForLastStage("Concatenating the clips");
	}

	private synchronized void decreaseCutCounter() {
		mFfmpegProcessCounter--;
	}

	private synchronized int getCutCounter() {
		return mFfmpegProcessCounter;
	}

	private void transcodeVideos(final int clipsNumber) {

		mFfmpegProcessCounter = clipsNumber;

		for (int i = 0; i < clipsNumber; i++) {

			final String inputPath = mDirectory.getAbsolutePath() + "/" + (i) + ".mp4";
			final String outPutPath = mDirectory.getAbsolutePath() + "/" + (i) + ".ts";

			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					File tmp = new File(outPutPath);
					if (tmp.exists())
						tmp.delete();

					// With 3 clips the transcodes bring progress to 60, 75 and 90.
					mProgress += (int) Math.ceil(100 / (double) mTotalProcessesNum);

					if (mProgress >= 98) // just to ensure that we won't set
											// progress as 100%
						mProgress = 98;

					mFfmpegController.ffmpegTranscodingtoMpeg(inputPath, outPutPath,
							new ShellUtils.ShellCallback() {

								@Override
								public void processComplete(int exitValue) {

									Logging.Log("PROG : " + mProgress);
									onProgress(mProgress);

									// Unlike the cut stage, this one decrements after the check as
									// well, so the counter ends at 0 and concat is started from
									// the last transcode.
									if (getCutCounter() == 1) {

										Logging.Log("FFMPEG: Transcoding completed!");
										concatVideos(clipsNumber);
									}

									decreaseCutCounter();
								}
							});
				}
			});
		}
	}

	private void concatVideos(final int clipsNumber) {

		String inputPath = mDirectory.getAbsolutePath();

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {

				mFfmpegController.ffmpegConcat(clipsNumber, inputPath, getOutputFilePath(),
						new ShellUtils.ShellCallback() {

							@Override
							public void progress(int progress) {
							}

							@Override
							public void processComplete(int exitValue) {

								// Files are deleted first because File.delete does not remove a
								// non-empty folder; the executor is then shut down before the exit
								// value is passed on.
								for (File tmp : mDirectory.listFiles())
									tmp.delete();
								mDirectory.delete();
								mExecutor.shutdown();

								onLastStageComplete(exitValue);
							}
						});
			}
		});
	}

	@Override
	void onCancel() {
	}

}
