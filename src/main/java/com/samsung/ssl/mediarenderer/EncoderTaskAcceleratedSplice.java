/*
 * Renders a list of clips into one MP4 in an "Edited Videos" folder under the public DCIM
 * directory, running an audio pipeline and a video pipeline side by side and then muxing their
 * outputs. encode starts one audio extraction per source path on a thread pool. The last
 * extraction to finish cuts one AAC clip per audio-serving item, while MediaEditor renders the
 * video into a temp folder. A CountDownLatch holds encode until every cut is done. Then the clips
 * are concatenated and merged with the video, and encode blocks in waitForLastStage until the
 * merge reports. The cancel flag is checked between stages.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import com.samsung.ssl.mediarenderer.libmediacodec.MediaEditor;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class EncoderTaskAcceleratedSplice extends EncoderTask 
{
	/*
	 * Flag for debug logging
	 */
	protected static final boolean DEBUG = false;
	
	private ArrayList<Item> mItems;
	private VideoEffects mVideoEffects;
	
	private File mPreEncodeDirectory;
    private File mDirectory;
    private File mAudioDirectory;
    private FfmpegController mFfmpegController;
    private ExecutorService mExecutor;
    /**
     * Maps each source path to its extraction target under PreEncode; the cut step reads the
     * mapped path again with "audio.m4a" appended.
     */
    private Map<String, String> mPreEncodePathMap = new HashMap<String, String>();
    private ArrayList<String> mMediaPaths;
    private MediaEditor mVideoEditor;
    private CountDownLatch mAudioGate;
    private int mProgress;    
    private ExecutorService mVideoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a value set by onCancel on another thread is seen by encode's checks between
     * stages.
     */
    private volatile boolean mCancelled;
    private int mProgressCounter = 0;
    private int mTotalProcessesNum;
    private int mAudioClipsCounter = 0;
    private ExecutorService mAudioExecutor;

	  
    private int mFilterDuration = 500;
    /**
     * Extractions still pending; read and decremented only under the lock shared by extractAudio's
     * callbacks.
     */
    private int mCounter;	
    
	public EncoderTaskAcceleratedSplice(String sessionStorageDirectory, ArrayList<Item> items, ArrayList<String> mediaPaths, VideoEffects videoEffects)
	{
		super(sessionStorageDirectory);
		
		mItems 							= new ArrayList<Item>();
		mItems.addAll(items);
		
		mVideoEffects 					= videoEffects;
		mMediaPaths						= new ArrayList<String>();
    	mMediaPaths.addAll(mediaPaths);
    	
    	File outPutDir = new File(Environment.getExternalStoragePublicDirectory(
        		Environment.DIRECTORY_DCIM), "Edited Videos");
		outPutDir.mkdirs();
		Time time = new Time(); 
		time.setToNow(); 
		// The file name carries the local time at construction, so tasks built in different
		// seconds write different files.
		mOutputFilePath = outPutDir.getAbsolutePath() + "/" + "result-"
				+ time.format("%Y%m%d-%H%M%S") + ".mp4";
	}
	
	 private void initialize(final Context context) throws FileNotFoundException, IOException
	    {        
	    	mDirectory 				= new File(getEncoderService().getCacheDir(), "tempMedia." + System.currentTimeMillis());
	    	mPreEncodeDirectory		= new File(getEncoderService().getCacheDir(), "/PreEncode");
	    	mAudioDirectory       	= new File(mDirectory.getAbsolutePath() + "/Audio");
	    	mDirectory.mkdirs();
	    	mAudioDirectory.mkdirs();
	    	// One thread per source path, so all extractions run at once; an empty path list makes
	    	// newFixedThreadPool throw IllegalArgumentException.
	    	mExecutor 				= Executors.newFixedThreadPool(mMediaPaths.size());
	    	mFfmpegController 		= new FfmpegController(getEncoderService());
	    	mVideoEditor 			= new MediaEditor(context);
	    	setPreEncodePath();
	    	setMaxProcessProgression();
	    	mProgress		= 0;
	    	mCancelled 		= false;
	    }

	@Override
	public void encode(Context context) throws Exception
	{
		// One count per audio-serving item, matching one countDown per cut callback, plus one
		// for the end of extraction.
		mAudioGate = new CountDownLatch(getAudioCutsCount() + 1);
		initialize(context);
		onProgress(0);
		extractAudio();
		
		if (mCancelled)
		{
			// Waits for extraction and cutting to finish before cleanUp deletes the folders those
			// ffmpeg jobs write into.
			mAudioGate.await();
			cleanUp();
			return;
		}
		
		try
		{
			// Edit failures are logged and end the encode.
			mVideoEditor.edit(mItems, mDirectory.getAbsolutePath()+"/outPutVideo.mp4", this, mVideoEffects);
		}
		catch (Throwable t) 
		{
			Logging.Log(t.getMessage() + "!");
			mAudioGate.await();
			cleanUp();
			throw new Exception(t);
		}
		
		if (mCancelled)
		{
			mAudioGate.await();
			cleanUp();
			return;
		}
		
		// Once this returns, every audio clip has been cut, so the concat below sees all of them.
		mAudioGate.await();
		
		if (mCancelled)
		{
			cleanUp();
			return;
		}
		
		// After cutting, the clip counter equals the number of .aac files written, named 0 up to
		// count minus one.
		concatAudios(getAudioClipCounter());
		
		if (mCancelled)
		{
			cleanUp();
			return;
		}
		else
		{
			// Returns only after mergeAudioandVideo's callback has completed.
			waitForLastStage("Merging audio and video");
			
			return;
		}
	}
	
	@Override
	void onCancel() 
	{
		// Only raises the flag and stops the editor; encode sees the flag at its next check and
		// cleans up itself.
		mCancelled = true;
		mVideoEditor.cancel();
	}
	
	private void extractAudio()
	{
		// One lock shared by all extraction callbacks guards the pending counter, so exactly one
		// callback sees 1 and starts cutting. With three paths, the first two callbacks take the
		// counter from 3 to 2 to 1, and the third one cuts.
		final Lock lock = new ReentrantLock();
		setCounter(mMediaPaths.size());
		for (final String path : mMediaPaths) 
		{
			Logging.Log("PATH " + path);
			mExecutor.execute(new Runnable() 
			{
	            public void run() 
	            {
	            	mFfmpegController.ffmpegExtractingAudio(path, mPreEncodePathMap.get(path), new ShellUtils.ShellCallback() 
			    	{
						@Override
						public void processComplete(int exitValue) 
						{
							calculateProgress();
							onProgress(getProgression());
							Logging.Log("PROG : " + getProgression());
							lock.lock();
							try
							{
							    // The last finished extraction starts cutting the audio clips
							    if (getCounter() == 1)
							    {
							        cutAudio();
							        mAudioGate.countDown();
							    }
							    else
							    {
		                            decreaseCounter();
							    }
							}
							finally
							{
							    lock.unlock();
							}
						}
					});
	            }
	        });
		}
	 }
	 
	 private int getAudioCutsCount()
	 {
		 int count = 0;
		 
		 for (int i = 0; i < mItems.size(); i++) 
		 {
			final Item clip = mItems.get(i);
			if (clip.getAudioServing())
			{
				count++;
			}
		 }
		 return count;
	 }
	 
	 private void cutAudio()
     {
	 	// A single thread runs the cuts one at a time in item order, and concatAudios later queues
	 	// on this same executor.
	 	mAudioExecutor = Executors.newSingleThreadExecutor();
	    
        for (int i = 0; i < mItems.size(); i++) 
        {
        	final Item clip = mItems.get(i);
        	
        	if (clip.getAudioServing())
			{
        		// The number is read and then incremented before the task is queued, so the files
        		// are 0.aac, 1.aac and so on, in item order.
        		final String outPutPath = mAudioDirectory.getAbsolutePath() + "/" + getAudioClipCounter() +".aac";
        		
        		incrementAudioClipCounter();
        		mAudioExecutor.execute(new Runnable() 
        		{
        			public void run() 
        			{
        				String clipPath = clip.getPath();
        				if (clip instanceof MultiItem) 
        				{
        					// A MultiItem joins several paths with ';'; only the first is used as
        					// the key for the extracted audio.
        					clipPath = clipPath.split(";")[0];
        				}
        				
        				// The cut starts at mBeginOffset and runs to mEndAudioOffset, so offsets
        				// 2000 and 5000 give a clip 3000 long in the same units.
        				mFfmpegController.ffmpegCreateAudioClips(clip.mBeginOffset, 
        						clip.mEndAudioOffset - clip.mBeginOffset, 
        						mPreEncodePathMap.get(clipPath) + "audio.m4a", outPutPath, 
        						new ShellUtils.ShellCallback() 
    					{
							@Override
							public void processComplete(int exitValue) 
							{
								// Counts down once per cut whatever the exit value, matching the
								// count from getAudioCutsCount.
								mAudioGate.countDown();
							}
    					});
        			}
        		});
			}
        }
    }
	 
	private void concatAudios(final int clipNumber)
    {
		final String inputPath = mAudioDirectory.getAbsolutePath();
		mAudioExecutor.execute(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				 // Joins clipNumber clips from the Audio folder into outPutAudio.m4a; the merge
				 // starts whatever the exit value.
				 mFfmpegController.ffmpegConcatAudio(clipNumber, inputPath, inputPath + "/outPutAudio.m4a", new ShellUtils.ShellCallback() 
                {
			            public void processComplete(final int exitValue) 
			            {
			            	Logging.Log("Audio output is ready");
			            	Logging.Log("Muxing Audio and Video");
			            	mergeAudioandVideo();
			            }
		        });
			}
		});
    }
	
	 void mergeAudioandVideo()
	 {
		final String audioPath = mAudioDirectory.getAbsolutePath() + "/outPutAudio.m4a";
		final String videoPath = mDirectory.getAbsolutePath() + "/outPutVideo.mp4";
	    mVideoExecutor.execute(new Runnable()
		{		
			@Override
			public void run() 
			{	    
			    mFfmpegController.ffmpegMergingAudioandVideo(audioPath, 
			            videoPath, getOutputFilePath(), new ShellUtils.ShellCallback() 
			    {
			        public void processComplete(int exitValue) 
			        {
			        	calculateProgress();
						onProgress(getProgression());
			            Logging.Log("PROG : " + getProgression());
			            Logging.Log("Encoder result is ready");
			            
			        	// Calculated progress is capped at 98, so 100 is sent only once the merge
			        	// has succeeded.
			        	onLastStageComplete(exitValue);
			        	  // Runs after onLastStageComplete, so encode may already have returned
			        	  // while the temp folders are still being deleted.
			        	  cleanUp();
			        }
		        });
			}
		});
	}
	 
	private void setCounter(int counter)
	{
	    mCounter = counter;
	}
	
	private int getCounter()
	{
	    return mCounter;
	}
	
    private void decreaseCounter()
    {
        mCounter--;
    }
	 
	/**
	 * Synchronized because the count is written on the extraction callback's thread and read later
	 * by encode.
	 */
	private synchronized void incrementAudioClipCounter()
	{
		mAudioClipsCounter ++;
	}
	 
	 private synchronized int getAudioClipCounter()
	 {
		 return mAudioClipsCounter;
	 }
	 
	public synchronized void calculateProgress()
	{
		mProgressCounter ++;
		Logging.Log("PROG C: " + mProgressCounter + " of " + mTotalProcessesNum);
		// Integer percent of steps done: step 150 of 588 gives 15000/588 = 25. The value is held
		// at 98 until the merge sends 100.
		mProgress = (mProgressCounter * 100) / mTotalProcessesNum;
		if (mProgress >= 98)
		{
			mProgress = 98;
		}
	}
	
	public synchronized int getProgression()
	{
		return mProgress;
	}
	 
	private void cleanUp()
	 {
	  // shutdown lets queued tasks finish and does not interrupt ones already running.
	  mExecutor.shutdown();
	  if (mAudioExecutor != null)
	  {
		  mAudioExecutor.shutdown();
	  }
	  mVideoExecutor.shutdown();
	  // Audio sits inside the temp folder and File.delete does not remove a non-empty folder, so
	  // Audio is emptied and removed first.
	  for (final File file : mAudioDirectory.listFiles()) 
	  {
          if (file.exists()) 
          {
              file.delete();
          }
	  }
	  mAudioDirectory.delete();
		  
	  for (final File file : mDirectory.listFiles()) 
	  {
          if (file != null && file.exists()) 
          {
              file.delete();
          }
	  }
	  mDirectory.delete();
	  
	  // PreEncode holds one subfolder per source parent folder, so files are deleted two levels
	  // down before each subfolder goes.
	  for (final File folders : mPreEncodeDirectory.listFiles()) 
	  {
		  for (final File file : folders.listFiles())
		  {
			  if (file != null && file.exists()) 
		      {
		          file.delete();
		      }
		  }
		  
		  folders.delete();
	  }
	  mPreEncodeDirectory.delete();
	 }
	 
	 private void setMaxProcessProgression()
	 {
		 long totalLength = 0;
		 for (int i = 0; i < mItems.size(); i++) 
	     {
			     final Item clip = mItems.get(i);
		         totalLength = totalLength + (clip.mEndOffset - clip.mBeginOffset);
	     }
		 
		 // The cast applies to totalLength before the multiply. Two items of 10000 each and one
		 // source path give 20000*29/1000 = 580, then 580 + 4 + 1 + 3 = 588 steps.
		 mTotalProcessesNum = (int) totalLength * 29 / 1000;
		 mTotalProcessesNum = mTotalProcessesNum + (mItems.size() * 2) + mMediaPaths.size() + 3;
		 
		 Logging.Log("PROG :" + "total " + mTotalProcessesNum);
	 }
	 
	 private void setPreEncodePath()
    {
	    for (String path : mMediaPaths) 
	    {
	    	String[] pathSplits = path.split("/");
		
		    // Uses the last two path parts, so /sdcard/DCIM/Camera/a.mp4 maps to
		    // PreEncode/Camera/a.mp4. A path with no '/' splits into one part, and index -1 throws
		    // ArrayIndexOutOfBoundsException.
		    File file = new File(mPreEncodeDirectory, pathSplits[pathSplits.length - 2]);
		    file.mkdirs();
		    
		    mPreEncodePathMap.put(path, mPreEncodeDirectory.getAbsolutePath() + "/" + 
		            pathSplits[pathSplits.length - 2] + "/" + pathSplits[pathSplits.length - 1]);
	    }
    }

}
