/*
 * Cuts a time window out of each sub-item's pre-encoded "Iframes.mp4" file into a per-index cache
 * directory, running all cuts in parallel. When the last cut reports completion, it joins the cut
 * pieces with ffmpegOverlayEncoding into one overlay file. It then splits that file into fade-in,
 * main and fade-out parts according to the multi-item's fading flags, calls the callback and
 * deletes the temp directory. Two counters shared by the completion callbacks gate each stage, so
 * the stage only moves on when the final pending job finishes.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class EncoderInternalTaskOverlay{
	private int mIndex;
	private int mCounter;
	private int mFilterCounter;
	/**
	 * Fade length taken from the splice task; it is used both to widen the first cut and to size
	 * the fade parts.
	 */
	private int mFilterDuration;

	private String mOutputPath;
	private ExecutorService mExecutor;
	private ExecutorService mVideoFilterExecutor;
	private File mTempDirectory;
	private List<Item> mItemsList;
	private FfmpegController mFfmpegController;
	private Map<String,String> mPreEncodePathMap = new HashMap<String,String>();
	private EncoderTaskAccurateSplice mEncoderTask;
	private MultiItem mMultiItem;
	private EncoderTaskOverlayCallback mCallback;


	public EncoderInternalTaskOverlay(Context context, MultiItem multiItem, String destPath, Map<String, String> preEncodePathMap, int index, EncoderTaskOverlayCallback callback, EncoderTaskAccurateSplice encoderTask){
		mPreEncodePathMap = preEncodePathMap;
		mMultiItem = multiItem;
		mItemsList = mMultiItem.getSubItems();
		mOutputPath = destPath;
		mIndex = index;
		this.mCallback = callback;
		this.mEncoderTask = encoderTask;

		initialize(context);
	}


	private void initialize(Context context) {
		mFilterDuration = mEncoderTask.getFadingFilterDuration();
		
		// The index is part of the directory name, so overlay tasks with different indexes do not
		// overwrite each other's temp pieces.
		mTempDirectory = new File(context.getCacheDir(), "/OverlayTemp."+mIndex);
		mTempDirectory.mkdirs();

		// One thread per sub-item lets every cut run at once; an empty sub-item list makes
		// newFixedThreadPool throw IllegalArgumentException.
		mExecutor = Executors.newFixedThreadPool(mItemsList.size());
		mVideoFilterExecutor =  Executors.newFixedThreadPool(3);

		try {
			mFfmpegController = new FfmpegController(context);
		} catch (Exception e) 
		{ 
			Logging.Log(e); 
			throw new RuntimeException(e);
		} 

	}
	
	public void startOverlayEncoding(){
		// Starts at the number of cuts; each completion decrements it, and the one that sees 1 is
		// the last.
		setCounter(mItemsList.size());

		// A single lock is shared by all callbacks of this round, so the check of the counter and
		// its decrement happen as one step.
		final Lock lock = new ReentrantLock();
		
		for (int i = 0; i < mItemsList.size(); i++) {
			final Item clip = mItemsList.get(i);
			final String outPutPath=new String(mTempDirectory.getAbsolutePath()+"/"+i+".mp4");

			ShellUtils.ShellCallback ffmpegCutCallback = new ShellUtils.ShellCallback() {

				@Override
				public void processComplete(int exitValue)
				{
					lock.lock();
					try {
						if (getCounter() == 1)
						{
							// we've finished
							Logging.Log("FFMPEG: Overlay cutting completed!");
							Logging.Log("FFMPEG:  Overlay encoding started!");
						
							overlayEncoding();
						}
						decreaseCounter();
					} finally {
						lock.unlock();
					}
				}		
			} ;
			
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					File outputFile = new File(outPutPath);
					if (outputFile.exists()) outputFile.delete();

					long mbeginOffset = mMultiItem.mBeginOffset;
					if ( mMultiItem.getIsFadingAtBegining())
					{
						// Pulls the start back by the fade length so the fade-in frames are
						// included.
						mbeginOffset = mbeginOffset - mFilterDuration;
					}


					// With begin 10000, end 25000 and fade 1000, a begin fade gives start 9000 and
					// length 16000, ending at 25000. Without it the start is 10000 and the cut
					// runs on to 26000, which keeps fade-out frames.
					mFfmpegController.ffmpegNoEncodingCut(mbeginOffset, mFilterDuration + mMultiItem.mEndOffset - mMultiItem.mBeginOffset, mPreEncodePathMap.get(clip.getPath()) + "Iframes.mp4", outPutPath, ffmpegCutCallback);
				}

			});
		}
	}

	private void overlayEncoding(){

		// Rebuilds the same "i.mp4" names the cut step wrote, in sub-item order.
		String[] paths = new String[mItemsList.size()];

		for (int i = 0; i < mItemsList.size(); i++) {

			Logging.Log("OVERLAY : paths"+mTempDirectory.getAbsolutePath()+ "/" + i + ".mp4");

			paths[i] = new String(mTempDirectory.getAbsolutePath()+ "/" + i + ".mp4");
		}
		final String overlayPath = new String(mTempDirectory.getAbsolutePath() +"/"+ mIndex +"th_Overlay.mp4");

		mFfmpegController.ffmpegOverlayEncoding(paths, overlayPath, new ShellUtils.ShellCallback() {
			@Override
			public void shellOut(String msg) 
			{
				Logging.Log("OVERLAY :" + msg);
				// update progress
				mEncoderTask.calculateProgress();
				mEncoderTask.onProgress(mEncoderTask.getProgression());
				super.shellOut(msg);
			}

			@Override
			public void processComplete(int exitValue)
			{
				// The whole multi-item is passed as the clip, so its offsets and fading flags
				// decide the split.
				filterCut(mIndex, mMultiItem,  overlayPath);
			}
		});
	}



	//fIn,fOut,no filtered mp4 creation
	private void filterCut(int index, final Item clip, final String inputPath) {


		final String fadingOutPartPath = new String(mOutputPath+"/"+index+"_fOut.mp4");
		// The fade-in part is named after the previous index, so it sits beside that neighbour's
		// fade-out part.
		final String fadingInPartPath = new String(mOutputPath+"/"+(index-1)+"_fIn.mp4");
		final String outPutPath = new String(mOutputPath+"/"+index+".mp4");

		final Lock lock = new ReentrantLock();

		ShellUtils.ShellCallback filterCallback = new ShellUtils.ShellCallback() {

			@Override
			public void processComplete(int exitValue) {
				lock.lock();
				try {
					if(getFilterCounter() == 1)
					{
						Logging.Log("FFMPEG: Overlay source filter  cutting completed!");
						Logging.Log("FFMPEG:  calling back to EncoderTaskAccurateSplice");

						mCallback.onProcessComplete();

						cleanUp();
					}
					decreaseFilterCounter();
				} finally {
					lock.unlock();
				}
			}
		};

		// Using the example offsets (span 15000, fade 1000), the three cuts are 0 to 1000 for
		// fade-in, 1000 to 15000 for the main part, and 15000 to 16000 for fade-out.
		if (clip.getIsFadingAtBegining() && clip.getIsFadingAtEnd()) {
			setFilterCounter(3);

			mVideoFilterExecutor.execute(new Runnable() {

				@Override
				public void run() {

					mFfmpegController.ffmpegNoEncodingCut(0,mFilterDuration, inputPath, fadingInPartPath, filterCallback);
				}
			});
			mVideoFilterExecutor.execute(new Runnable() {

				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut(mFilterDuration,clip.mEndOffset - clip.mBeginOffset - mFilterDuration,inputPath, outPutPath, filterCallback);
				}
			});
			mVideoFilterExecutor.execute(new Runnable() {

				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut( clip.mEndOffset - clip.mBeginOffset, mFilterDuration, inputPath, fadingOutPartPath, filterCallback);
				}
			});

		}else if (clip.getIsFadingAtBegining()) {
			// Fade-in is 0 to F, and the main part starts at F and runs for the full span.
			setFilterCounter(2);


			mVideoFilterExecutor.execute(new Runnable() {

				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut(0, mFilterDuration, inputPath, fadingInPartPath, filterCallback);
				}
			});

			mVideoFilterExecutor.execute(new Runnable() {

				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut(mFilterDuration,clip.mEndOffset - clip.mBeginOffset, inputPath, outPutPath, filterCallback);
				}
			});

		}else if (clip.getIsFadingAtEnd()) {
			// The main part is the span minus F from 0, and fade-out is the last F from there.
			setFilterCounter(2);

			mVideoFilterExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut(0,clip.mEndOffset - clip.mBeginOffset - mFilterDuration,inputPath,outPutPath,filterCallback);
				}
			});

			mVideoFilterExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mFfmpegController.ffmpegNoEncodingCut((clip.mEndOffset - clip.mBeginOffset - mFilterDuration), mFilterDuration,inputPath, fadingOutPartPath, filterCallback);
				}
			});


		}else{
			// With no fades there is nothing to split, so the overlay file is simply moved to the
			// output name and completion is reported at once.
			File fromFile = new File(inputPath);
			File toFile = new File(outPutPath);
			fromFile.renameTo(toFile);

			mCallback.onProcessComplete();
			
			cleanUp();

		}

	}

	//set filter counter to check asynch
	private void setFilterCounter(int number){
		mFilterCounter = number;
	}

	private int getFilterCounter(){
		return mFilterCounter;
	}

	private void decreaseFilterCounter(){
		mFilterCounter--;
	}
	//Set counter to check asynch
	private void setCounter(int number){
		mCounter = number;
	}

	private int getCounter(){
		return mCounter;
	}

	private void decreaseCounter(){
		mCounter--;
	}
	

	public interface EncoderTaskOverlayCallback{
		public void onProcessComplete();
	}
	
	//deleting temp folder
	private void cleanUp(){
		// shutdown stops new jobs but lets running ones finish.
		mExecutor.shutdown();
		mVideoFilterExecutor.shutdown();
		File[] arrayFiles = mTempDirectory.listFiles();
		for(File files : arrayFiles)
		{
			if(files.exists())
				files.delete();
		}
		// File.delete only removes a directory once it is empty, so the files are deleted first.
		mTempDirectory.delete();
	}
}
