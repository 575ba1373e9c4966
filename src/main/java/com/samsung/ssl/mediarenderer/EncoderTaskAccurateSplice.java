/*
 * Builds one edited video from several source clips by chaining asynchronous ffmpeg jobs, where
 * the completion callback of the last job in each stage starts the next stage. If any cached
 * per-source file is missing, each source is first split into audio and video, and the video is
 * turned into an Iframes.mp4 copy that later cuts read from. Otherwise cutting starts at once.
 * Clips are then cut, faded edges are combined into transition files, and every video part is
 * transcoded to numbered .ts files and joined. Audio cuts are joined separately. Countdown fields,
 * compared with 1 under a lock, detect the last completion of each stage, and the final mux writes
 * into DCIM/Edited Videos before the run's temp folder is deleted.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

/**
 * encode is the entry point. The private methods form a pipeline spread over several thread pools
 * and are reached in a fixed order: initialize, then extraction or cutting, then fades,
 * transcoding, concatenation and the merge.
 */
public class EncoderTaskAccurateSplice extends EncoderTask {
    private File mAudioDirectory;
    private File mDirectory;
    private File mPreEncodeDirectory;
    /**
     * Maps each source path to a cache prefix under PreEncode. The suffixes audio.m4a, video.mp4
     * and Iframes.mp4 are appended directly to it, so the prefix is a path fragment, not a folder.
     */
    private Map<String,String>mPreEncodePathMap = new HashMap<String,String>();
    private ArrayList<Item> mItems;
    private ArrayList<String> mMediaPaths;
    private FfmpegController mFfmpegController;
    private ExecutorService mExecutor;
    private ExecutorService mAudioExecutor;
    private ExecutorService mVideoExecutor;
    private ExecutorService mVideoFilterExecutor;
    /**
     * Stage countdowns: each is set to the number of completions its stage expects, and the
     * callback that still sees 1 starts the next stage.
     */
    private int mCounter;
    private int mCutCounter;
    private int mTsCounter;
    private int mFadeCounter;
    /**
     * Finished steps counted so far; this is the numerator of the progress percentage.
     */
    private int mFfmpegProcessCounter = 0;
    private int mAudioClipsCounter=0;
    private int mFadeNumber= 0;
    private final Lock mCounterLock = new ReentrantLock();
    /**
     * Futures of the per-clip audio cuts, which concatAudios waits on before joining.
     */
    private ArrayList<Future<?>> mAudioClipFutures = new ArrayList<Future<?>>();
    /**
     * Set by concatAudios. mergeAudioandVideo waits on it so the mux starts only after audio
     * concatenation has ended.
     */
    private Future<?> mAudioConcatFuture;
    /**
     * Estimated total of progress steps, built by setMaxProcessProgression or
     * updateMaxProcessProgression.
     */
    private int mTotalProcessesNum;
    private int mProgress;
    /**
     * Length of each fade part and transition, in the same units as the item offsets;
     * setFadingFilterDuration may lower it.
     */
    private int mFilterDuration = 500;
    /**
     * Copies both lists so later changes by the caller do not affect this job. The output folder
     * is created if absent, and the file name carries a timestamp of year, month, day, hour,
     * minute and second.
     */
    public EncoderTaskAccurateSplice(String ouputPath, ArrayList<Item>items,ArrayList<String>mediaPaths) {
		super(ouputPath);
        mItems = new ArrayList<Item>();
        mItems.addAll(items);
        // Must run before any cut is planned, since filterCut and the transition step read
        // mFilterDuration.
        this.setFadingFilterDuration(mItems);
        mMediaPaths = new ArrayList<String>();
        mMediaPaths.addAll(mediaPaths);
        File outPutDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Edited Videos");
        outPutDir.mkdirs();
        Time now = new Time();
        now.setToNow(); 
		// Replaces the path handed to the superclass with the timestamped file in the DCIM folder.
		mOutputFilePath = new StringBuilder(outPutDir.getAbsolutePath()).append("/").append("result-").append(now.format("%Y%m%d-%H%M%S")).append(".mp4").toString();
	}

    /**
     * Prepares per-run state once at the start of encode. The temp folder name carries the current
     * millisecond time, so each run writes into a fresh folder, while PreEncode is a fixed cache
     * folder reused across runs.
     */
    private void initialize() throws FileNotFoundException, IOException{
        mDirectory = new File(getEncoderService().getCacheDir(), "tempMedia."+System.currentTimeMillis());
        mPreEncodeDirectory = new File(getEncoderService().getCacheDir(),"/PreEncode");
        mAudioDirectory =  new File(mDirectory.getAbsolutePath() + "/Audio");
        mDirectory.mkdirs();
        mAudioDirectory.mkdirs();
        // One thread per source. Executors rejects a pool size of zero, so at least one media path
        // is required.
        mExecutor = Executors.newFixedThreadPool(mMediaPaths.size());
        mFfmpegController = new FfmpegController(getEncoderService());
        // The path map must exist before isPreEncodNecessary and the extraction look files up in
        // it.
        this.setPreEncodePath();
        this.setMaxProcessProgression();
        mProgress = 0;
        // mFadeNumber is the number of transitions to build; it later sizes the fade countdown and
        // the .ts countdown.
        for (int i = 0; i < mItems.size(); i++) {
            if(mItems.get(i).getIsFadingAtEnd())
                mFadeNumber = mFadeNumber + 1;
        }
    }
	/**
	 * Either rebuilds the cache first or goes straight to cutting; every stage after that is
	 * started from ffmpeg callbacks on the pools.
	 */
	@Override
	public void encode(Context context) throws Exception {
        this.initialize();
		this.onProgress(mProgress);
        // When all cache files exist, extraction and the Iframes pass are skipped, so the progress
        // total is recomputed without the share that scales with source durations.
        if(this.isPreEncodNecessary()){
            this.extractAudioVideo();
        }else{
            this.updateMaxProcessProgression();
            this.cutAudio();
            this.cutVideo();
        }
        
		waitForLastStage("Merging audio and video");

	}

	@Override
	void onCancel() {

	}
    /*
     * Extract the audio and video of each media file
     */
    private void extractAudioVideo(){
        // One count per source: each createIFrames completion steps it down, and the last one
        // starts cutting.
        this.setCounter(mMediaPaths.size());
        for (final String path : mMediaPaths) {
            Logging.Log("PATH "+path);
            mExecutor.execute(new Runnable() {
                public void run() {
                    // The extraction receives the cache prefix from which video.mp4 and audio.m4a
                    // are later read. The Iframes pass is chained from this callback, so it starts
                    // only after that source has been split.
                    mFfmpegController.ffmpegExtractingAudioandVideo(path, mPreEncodePathMap.get(path), new ShellUtils.ShellCallback() {
                    public void processComplete(int exitValue) {
                        calculateProgress();
                        onProgress(getProgression());
                        Logging.Log("PROG : "+getProgression());
                        createIFrames(mPreEncodePathMap.get(path));
                        }
                    });
                }
            });
        }
    }
    /*
     * Create Iframes for each segment
     */
    private void createIFrames(final String inputPath){
        // Uses the shared mCounterLock so completions for different sources check and step the
        // counter one at a time.
        final Lock lock = mCounterLock;
        
        this.mFfmpegController.ffmpegSetAllKeyframe(inputPath+"video.mp4", inputPath+"Iframes.mp4",new ShellUtils.ShellCallback(){
             // Progress also advances on every line ffmpeg prints, not just on completion.
             public void shellOut(String shellLine) {
                 super.shellOut(shellLine);
                 calculateProgress();
                 onProgress(getProgression());
                 Logging.Log("PROG : "+getProgression());
             }
             @Override
            public void processComplete(int exitValue) {
                calculateProgress();
                onProgress(getProgression());
                Logging.Log("PROG : "+getProgression());
                lock.lock(); 
                try {
                        Logging.Log("TEST counter in IFrame: "+getCounter());
                        // The completion that finds 1 belongs to the last source; it starts both
                        // cut stages instead of decrementing. With two sources, the first
                        // completion moves the counter from 2 to 1 and the second sees 1 and
                        // starts cutting.
                        if(getCounter() == 1){
                            Logging.Log("FFMPEG: Iframes are ready");
                            cutAudio();
                            cutVideo();
                        }else
                            decreaseCounter();
                } finally {
                    // Make sure to unlock so that we don't cause a deadlock
                    lock.unlock();
                }
            }
        });
    }
    
    /*
     * Create video cuts
     */
    private void cutVideo() {
        // Counts the completions the cut callbacks will report: one per item, plus one per fade
        // part of a plain item. Example: three items where item 1 fades at both ends and item 2 at
        // its start give 3 + 2 + 1 = 6. A MultiItem counts once, reported by its overlay task.
        int counter=mItems.size();
        for (int i = 0; i < mItems.size(); i++) {
            if(!(mItems.get(i) instanceof MultiItem))
            {
                if(mItems.get(i).getIsFadingAtBegining()){
                    counter++;
                }
                if(mItems.get(i).getIsFadingAtEnd()){
                    counter++;
                }
            }
        }
        this.setCutCounter(counter);
        // One thread per item. The filter pool of three matches the most cuts a single clip
        // produces: fade-in, body and fade-out.
        mVideoExecutor = Executors.newFixedThreadPool(mItems.size());
        mVideoFilterExecutor = Executors.newFixedThreadPool(3);
        // Shared by the cut callback and the overlay callback below, so both kinds of completion
        // step the same countdown.
        final Lock lock = new ReentrantLock();
        final ShellUtils.ShellCallback ffmpegCutCallback = new ShellUtils.ShellCallback(){
                public void processComplete(int exitValue) {
                    calculateProgress();
                    onProgress(getProgression());
                    lock.lock();
                    try {                         
                        Logging.Log("TEST getCutCounter(): "+getCutCounter());
                        // On the last completion, go to transitions if any item fades at its end,
                        // or else straight to transcoding. The counter is still decremented
                        // afterwards and ends at 0.
                        if (getCutCounter() == 1) {
                            Logging.Log("FFMPEG: Cutting completed!");
                            Logging.Log("FFMPEG:  Transcoding started!");
                            if(mFadeNumber >0)
                                generateFadingTransitions();
                            else
                                transcodeVideo(mItems.size());
                            }
                        decreaseCutCounter();
                    } finally {lock.unlock();}
                     
                }};
        for (int i = 0; i < mItems.size(); i++) {
            final Item clip = mItems.get(i);

            if(clip instanceof MultiItem){
                // A MultiItem is encoded by EncoderInternalTaskOverlay, which receives its index
                // i, the temp folder and the cache map.
                new EncoderInternalTaskOverlay(getEncoderService(),(MultiItem)clip,mDirectory.getAbsolutePath(),mPreEncodePathMap, i, new EncoderInternalTaskOverlay.EncoderTaskOverlayCallback() {
                    
                    public void onProcessComplete() {
                        Logging.Log("FFMPEG: Overlay encoding completed!");
                        lock.lock();
                        try {
                        if (getCutCounter() == 1) {
                            Logging.Log("FFMPEG:  Transcoding started!");
                            if(mFadeNumber >0)
                                generateFadingTransitions();
                            else
                                transcodeVideo(mItems.size());
                            }
                        decreaseCutCounter();
                        } finally {lock.unlock();}
                    }},this).startOverlayEncoding();; 
            }else{
                // A plain item's body goes to <index>.mp4, the name transcodeVideo later reads.
                final String outPutPath = mDirectory.getAbsolutePath() + "/" + i + ".mp4";
                final int index = i;
                mVideoExecutor.execute(new Runnable() {
                    public void run() {
                        // delete file if already exist to be able to
                        // run ffmpeg then
                        File outPutFile = new File(outPutPath);
                        if (outPutFile.exists())
                            outPutFile.delete();
                            // Cutting
                            filterCut(index,clip,ffmpegCutCallback);
                      }
                  });
                }
            }
         }
    /**
     * Splits a plain clip into up to three cuts from its source's Iframes.mp4, each reporting to
     * the shared cut callback. A fade-in part covers the d units before mBeginOffset, a fade-out
     * part covers the last d units, and the body is shortened by d when the clip fades out.
     * Example with begin 2000, end 8000, d 500 and both fades: fade-in runs 1500 to 2000, the body
     * runs from 2000 for 5500, and the fade-out runs 7500 to 8000.
     */
    private void filterCut(final int index, final Item clip,final ShellUtils.ShellCallback ffmpegCutCallback){
        final String fadingOutPartPath= mDirectory.getAbsolutePath() + "/" + index +"_fOut.mp4";
        // Named with index-1 so that generateFadingTransitions finds clip i's fade-out and the
        // next clip's fade-in under the same number i.
        final String fadingInPartPath= mDirectory.getAbsolutePath() + "/" + (index-1) +"_fIn.mp4";
        final String outPutPath= mDirectory.getAbsolutePath() + "/" + (index) +".mp4";
        
        if(clip.getIsFadingAtBegining() && clip.getIsFadingAtEnd()){
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset - mFilterDuration, mFilterDuration,mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",fadingInPartPath, ffmpegCutCallback);
                }});
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset, clip.mEndOffset - clip.mBeginOffset - mFilterDuration, mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",outPutPath, ffmpegCutCallback);
                }});
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mEndOffset - mFilterDuration,mFilterDuration, mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",fadingOutPartPath, ffmpegCutCallback);
                }});
            
        }else if(clip.getIsFadingAtBegining()){
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset - mFilterDuration, mFilterDuration, mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",fadingInPartPath, ffmpegCutCallback);
                }});
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset, clip.mEndOffset - clip.mBeginOffset, mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",outPutPath, ffmpegCutCallback);
                }});
            
        }else if(clip.getIsFadingAtEnd()){
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset, clip.mEndOffset - clip.mBeginOffset - mFilterDuration,mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4", outPutPath, ffmpegCutCallback);
                }});
            mVideoFilterExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegNoEncodingCut(clip.mEndOffset - mFilterDuration, mFilterDuration, mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",fadingOutPartPath, ffmpegCutCallback);
                }});
            
        }else{
            // With no fade, the single cut runs on the calling video-pool thread rather than on
            // the filter pool.
            mFfmpegController.ffmpegNoEncodingCut(clip.mBeginOffset, clip.mEndOffset - clip.mBeginOffset,mPreEncodePathMap.get(clip.getPath())+"Iframes.mp4",outPutPath, ffmpegCutCallback);
        }
    }
    
    /*
     * Encode audio
     */
    private void cutAudio(){
        // Cuts audio for each item whose getAudioServing is true, reading the source's cached
        // audio.m4a. A cut runs from mBeginOffset to mEndAudioOffset, not to mEndOffset.
        mAudioExecutor = Executors.newFixedThreadPool(mItems.size());
        for (int i = 0; i < mItems.size(); i++) {
            final Item clip = mItems.get(i);
            if(clip.getAudioServing()){
                // Files are numbered 0.aac, 1.aac and so on over audio-serving items only, so the
                // counter later passed to concatAudios equals the number of files.
                final String outPutPath = mAudioDirectory.getAbsolutePath()+ "/" + getAudioClipCounter() + ".aac";
                increamentAudioClipCounter();
                // Futures are kept instead of a callback because concatAudios waits on them.
                mAudioClipFutures.add(mAudioExecutor.submit(new Runnable(){
                    public void run() {
                        String clipPath = clip.getPath();
                        // A MultiItem path holds several sources separated by ';', and its audio
                        // is taken from the first.
                        if (clip instanceof MultiItem)
                            clipPath = clipPath.split(";")[0];
                        
                        mFfmpegController.ffmpegCreateAudioClips(clip.mBeginOffset, clip.mEndAudioOffset - clip.mBeginOffset, mPreEncodePathMap.get(clipPath)+"audio.m4a", outPutPath,null);
                }
            }));
            }
        }
    }
    /*
     * Concatenate audios together
     */
    private void concatAudios(final int clipNumber) {
    // Runs on the audio pool and first waits for every clip future, so joining starts only after
    // all cuts have ended. clipNumber is how many numbered .aac files are joined into
    // outPutAudio.m4a.
    final String inputPath = mAudioDirectory.getAbsolutePath();
        mAudioConcatFuture = mAudioExecutor.submit(new Runnable() {
            public void run() {
                for (Future<?> clipFuture : mAudioClipFutures)
                    waitFor(clipFuture);
                mFfmpegController.ffmpegConcatAudio(clipNumber, inputPath, inputPath+"/outPutAudio.m4a", new ShellUtils.ShellCallback() {
                    public void processComplete(int exitValue) {
                        Logging.Log("Audio output is ready");
                    }
                });
        }
    });
    }
    
    /*
     * Generate the fading transition files, each one made from the fade-out part at the end of a clip
     * and the fade-in part at the beginning of the next clip
     */    
    private void generateFadingTransitions() {
        // Builds one i_fade.mp4 per item that fades at its end, from the i_fOut.mp4 and i_fIn.mp4
        // written by filterCut. The countdown starts at mFadeNumber, and the last completion
        // transcodes all items.
        this.setFadeCounter(mFadeNumber);
    for (int i = 0; i < mItems.size(); i++) {
        if (mItems.get(i).getIsFadingAtEnd()) {
            final String fadingOutPartPath= mDirectory.getAbsolutePath() + "/" + i +"_fOut.mp4";
            final String fadingInPartPath= mDirectory.getAbsolutePath() + "/" + i +"_fIn.mp4";
            final String outPutPath= mDirectory.getAbsolutePath() + "/" + i +"_fade.mp4";
         // Reuses mCounterLock; the Iframes stage that also uses it has already finished before
         // cutting began.
         final Lock lock = mCounterLock;
         final ShellUtils.ShellCallback ffmpegFadingCallback = new ShellUtils.ShellCallback(){
                public void processComplete(int exitValue) {
                    calculateProgress();
                    onProgress(getProgression());
                    Logging.Log("PROG : "+getProgression());
                    lock.lock();
                    try {
                        if (getFadingCounter() == 1) {
                            Logging.Log("FFMPEG: generateFadingTransitions is done calling Transcoding!");
                            transcodeVideo(mItems.size());
                            }
                        decreaseFadingCounter();
                        }
                     finally {lock.unlock();}
                     }};  
            mVideoExecutor.execute(new Runnable() {
                public void run() {
                mFfmpegController.ffmpegFadingTransition(mFilterDuration, fadingOutPartPath,fadingInPartPath,outPutPath,ffmpegFadingCallback);
                }});
                
            }}}    
    
    /*
     * Changing the format of video files from mp4 to mpeg; this is for the concatenation
     */    
    private void transcodeVideo(final int clipsNumber) {
        // Converts each item body, and each transition after it, into .ts files numbered in
        // playback order. k counts transitions seen so far, so a body goes to (i + k).ts and its
        // transition to the next number. Example with three items where item 0 fades out: 0.mp4
        // becomes 0.ts, 0_fade.mp4 becomes 1.ts, 1.mp4 becomes 2.ts and 2.mp4 becomes 3.ts.
        int k=0;
        // Expects one completion per item plus one per transition.
        this.setTsCounter(mFadeNumber+clipsNumber);
    final Lock lock = new ReentrantLock();
    for (int i = 0; i < clipsNumber; i++) {
        int index = i+k;
        final String inputPath = mDirectory.getAbsolutePath() + "/" + i +".mp4";
        final String inputFadePath = mDirectory.getAbsolutePath() + "/" + i +"_fade.mp4";
        final File fadingFile = new File(inputFadePath);
        // Whether a transition follows is decided by the file on disk, not by the item's fade
        // flag.
        if(fadingFile.exists()){
            k=k+1;
            }
        final String outPutFadePath = mDirectory.getAbsolutePath() + "/" + (index+1) + ".ts";
        final String outPutPath = mDirectory.getAbsolutePath() + "/" + index + ".ts";
        final ShellUtils.ShellCallback ffmpegTsCallback = new ShellUtils.ShellCallback(){
            public void processComplete(int exitValue) {
                calculateProgress();
                onProgress(getProgression());
                Logging.Log("PROG : "+getProgression());
                lock.lock();
                try { 
                         // The last .ts completion starts both joins: audio with the number of
                         // .aac files, and video with the number of .ts files.
                         if (getTsCounter() == 1) {
                            Logging.Log("FFMPEG: Transcoding completed!");
                            concatAudios(getAudioClipCounter());
                            concatVideos(clipsNumber+mFadeNumber);                      
                        }decreaseTsCounter();
                    }finally {lock.unlock();}
              }};
            mExecutor.execute(new Runnable() {
                    public void run() {
                        // delete file if already exist to be able to run ffmpeg
                        File outPutFile = new File(outPutPath);
                        if (outPutFile.exists())
                            outPutFile.delete();
                               
                            mFfmpegController.ffmpegTranscodingtoMpeg(inputPath, outPutPath, ffmpegTsCallback);
                            }
                    });
            if(fadingFile.exists()){
                mExecutor.execute(new Runnable() {
                        public void run() {
                            // delete file if already exist to be able to run ffmpeg
                            File outPutFile = new File(outPutFadePath);
                            if (outPutFile.exists())
                                outPutFile.delete();
                            mFfmpegController.ffmpegTranscodingtoMpeg(inputFadePath, outPutFadePath, ffmpegTsCallback);
                        }
                });
            }
    }
    }
    
    /*
     * Concatenate the generated mpeg files
     */
    private void concatVideos(final int clipNumber){
    // Joins clipNumber numbered .ts files from the temp folder into outPutVideo.mp4 on the video
    // pool, and chains the merge from its completion.
    final String inputPath = mDirectory.getAbsolutePath();
    mVideoExecutor.execute(new Runnable() {
        public void run() {
            mFfmpegController.ffmpegConcat(clipNumber, inputPath, inputPath+"/outPutVideo.mp4", new ShellUtils.ShellCallback() {
               public void processComplete(int exitValue) {
                   calculateProgress();
                   onProgress(getProgression());
                   Logging.Log("PROG : "+getProgression());
                   Logging.Log("Video output is ready");
                   mergeAudioandVideo();
               }
           });
    }
    });
    }
    
    /*
     * Mux audio and video files into the final output file; this is the last step
     */
    private void mergeAudioandVideo() {
    // Muxes the joined audio and video into the final output path. The wait on mAudioConcatFuture
    // blocks a video-pool thread until audio joining has ended; a failed audio task is only logged
    // by waitFor.
    final String audioPath = mAudioDirectory.getAbsolutePath()+"/outPutAudio.m4a";
    final String videoPath = mDirectory.getAbsolutePath() + "/outPutVideo.mp4";
    String finalOuptPutfile = mDirectory.getAbsolutePath() + "/tempResult.mp4";
    mVideoExecutor.execute(new Runnable() {
        public void run() {
            waitFor(mAudioConcatFuture);
            mFfmpegController.ffmpegMergingAudioandVideo(audioPath,videoPath,getOutputFilePath(), new ShellUtils.ShellCallback() {
                public void processComplete(int exitValue) {
                    calculateProgress();
                    onProgress(getProgression());
                    Logging.Log("PROG : "+getProgression());
                   Logging.Log("Encoder result is ready");
                    // Reports the ffmpeg exit value, then cleans up. The cleanup must follow the
                    // mux because it deletes the mux inputs.
                    onLastStageComplete(exitValue);
                    cleanUp();
                }
            });
    }
    });
    }
 
/*
 * Fix rotation meta data using ffmpeg
 */
    private void correctRotationMetadata(String input){
        mFfmpegController.ffmpegFixRotationMetaData(input, getOutputFilePath(), new ShellUtils.ShellCallback() {
            public void processComplete(int exitValue) {
            calculateProgress();
            onProgress(getProgression());
            Logging.Log("PROG : "+getProgression());
            Logging.Log("Encoder result is ready");
            onLastStageComplete(exitValue);
            cleanUp();
        }
    });
    }
    /**
     * Blocks until the future ends. Any exception, including interruption or a failed task, is
     * logged and swallowed, so the caller carries on.
     */
    private void waitFor(Future<?> future){
        try {
            future.get();
        } catch (Exception e) {
            Logging.Log("Audio task failed: " + e.getMessage());
        }
    }
    /**
     * The stage counters below are plain fields; the callbacks check and decrement them while
     * holding their stage's lock.
     */
    private void setCounter(int i){
            mCounter = i;
    }
    private int getCounter(){
        return mCounter;
    }
    private void decreaseCounter(){
        mCounter -= 1;
    }

    private void setCutCounter(int i){
        mCutCounter = i;
    }
    private int getCutCounter(){
        return mCutCounter;
    }
    private void decreaseCutCounter(){
        mCutCounter -= 1;
    }
      
    private void setTsCounter(int i){
        mTsCounter = i;
    }
    private int getTsCounter(){
        return mTsCounter;
    }
    private void decreaseTsCounter(){
        mTsCounter -= 1;
    }
      
    private void setFadeCounter(int i){
        mFadeCounter = i;
    }
    private int getFadingCounter(){
        return mFadeCounter;
    }
    private void decreaseFadingCounter(){
        mFadeCounter -= 1;
    }

    /**
     * Synchronized because cutAudio increments on the calling thread while the transcode callback
     * reads the value on a pool thread.
     */
    private synchronized void increamentAudioClipCounter(){
        mAudioClipsCounter+=1;
    }
    private synchronized int getAudioClipCounter(){
        return mAudioClipsCounter;
    }
    /*
     * Calculate the progression of the transcoding to update the progression bar on the UI
     */
    synchronized public void calculateProgress(){
        // Counts one finished step and turns the count into a percentage of the estimated total,
        // capped at 98. Example: 45 of 50 gives 90, while 55 of 50 would give 110 and is held at
        // 98.
        this.mFfmpegProcessCounter +=1;
        Logging.Log("PROG C: "+mFfmpegProcessCounter);
        mProgress =(int)(( (double)mFfmpegProcessCounter / this.mTotalProcessesNum ) * 100);
        if(mProgress >=98 )
        {
            mProgress = 98;
        }
    }
    
    synchronized public int getProgression( ) {
        return mProgress;
    }

    /**
     * Reads the container duration through MediaMetadataRetriever, in milliseconds as that key
     * defines. The retriever is released even when reading fails, and a missing duration makes
     * Long.parseLong throw.
     */
    private long getFileLength(String path) {
        MediaMetadataRetriever rt = new MediaMetadataRetriever();
        String time;
        try {
            rt.setDataSource(path);
            time = rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                rt.release();
            } catch (Exception e) {
                Logging.Log("Retriever release failed: " + e.getMessage());
            }
        }
        return Long.parseLong(time);
    }
    /**
     * Shuts down all four pools and deletes the run's temp folder. The Audio folder sits inside
     * mDirectory and is emptied and removed first, because File.delete cannot remove a folder that
     * is not empty. The PreEncode cache is left in place, so a later run with the same sources can
     * skip extraction.
     */
    private void cleanUp() {
    mExecutor.shutdown();
    mAudioExecutor.shutdown();
    mVideoExecutor.shutdown();
    mVideoFilterExecutor.shutdown();
    for(File file : mAudioDirectory.listFiles()){
        if(file.exists())
            file.delete();
    }
    mAudioDirectory.delete();
    for(File file : mDirectory.listFiles()){
        if((file != null) && (file.exists()))
            file.delete();
        }
    mDirectory.delete();
    }
    /*
     * set the maximum numbers of the processes done to calculate the transcoding progression (%)
     */
    private void setMaxProcessProgression(){
        
        // Estimates the progress steps the run will report. A MultiItem adds its span divided by
        // 30, plus d/10 + 10 when it fades out. Each source adds its duration divided by 120, and
        // the total then gains two per item, one per source and three more. Example: two plain
        // items from one 60000 ms source give 500 + 4 + 1 + 3 = 508.
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            //for the getting the fading overlay number to add
            if(item instanceof MultiItem){
                mTotalProcessesNum += ((item.mEndOffset -item.mBeginOffset)/30);
                if(item.getIsFadingAtEnd()){
                    mTotalProcessesNum += mFilterDuration/10;
                    mTotalProcessesNum += 10 /* Fading count used in overlay */;
                }
            }
        }
        for (String path : mMediaPaths) {
            long lenght = getFileLength(path);
            mTotalProcessesNum += (lenght/120);
        }
        // ts for the items and their faddings + concatVideos + audio + FixRotationMetaData
        mTotalProcessesNum += mItems.size()*2 + mMediaPaths.size() + 3;
        Logging.Log("PROG :total "+mTotalProcessesNum);
    }
    
    /**
     * Used when the cache is complete. It recomputes the total from zero, keeping only a
     * MultiItem's span/30 term and the fixed per-item and per-source terms. Example: three plain
     * items and two sources give 6 + 2 + 3 = 11.
     */
    private void updateMaxProcessProgression(){
        mTotalProcessesNum=0;
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            //for the getting the fading overlay number to add
            if(item instanceof MultiItem){
                mTotalProcessesNum += ((item.mEndOffset -item.mBeginOffset)/30);
            }
        }
        // ts for the items and their faddings + concatVideos + audio + FixRotationMetaData
        mTotalProcessesNum += mItems.size()*2 + mMediaPaths.size() + 3;
        Logging.Log("PROG :total "+mTotalProcessesNum);
    }
    /**
     * Returns true as soon as any source lacks one of its three cache files. In that case every
     * file in every PreEncode subfolder is deleted, not only the missing source's, so all sources
     * are extracted again; the subfolders themselves are kept for the new files.
     */
    private boolean isPreEncodNecessary(){
        boolean check = false;
        for (String path : mMediaPaths) {
            File audioFile = new File(mPreEncodePathMap.get(path)+"audio.m4a");
            if(!audioFile.exists())
                check = true;
            File iframesFile = new File(mPreEncodePathMap.get(path)+"Iframes.mp4");
            if(!iframesFile.exists())
                check = true;
            File videoFile = new File(mPreEncodePathMap.get(path)+"video.mp4");
            if(!videoFile.exists())
                check = true;
            if (check == true)
                break;
        }
        // the data in the pre_encode folder is outdated and should be removed. no files or less files.
        if (check == true) {
            for (File folders : mPreEncodeDirectory.listFiles()) {
                if (folders.exists()) {
                    File[] files = folders.listFiles();
                    for (File file : files) {
                        if (file.exists())
                            file.delete();
                    }
                }
            }
        }
        return check;
    }
    /**
     * Derives each cache prefix from the source's parent folder name and file name, and creates
     * that subfolder. Example: /x/Camera/a.mp4 maps to PreEncode/Camera/a.mp4, giving cache files
     * such as a.mp4video.mp4. Each path needs at least one '/', or indexing the split fails.
     */
    private void setPreEncodePath(){
    for (String path : mMediaPaths) {
        String [] pathSplits = path.split("/");
        File directory= new File(mPreEncodeDirectory,pathSplits[pathSplits.length-2]);
        directory.mkdirs();
        mPreEncodePathMap.put(path, this.mPreEncodeDirectory.getAbsolutePath()+"/"+pathSplits[pathSplits.length-2]+"/"+pathSplits[pathSplits.length-1]);
    }
    }
    /**
     * Keeps fade parts shorter than the shortest item: if that item lasts no more than d, d
     * becomes half its length. Example: a shortest item of 800 keeps 500, and one of 400 gives
     * 200. An empty list leaves d unchanged.
     */
    private void setFadingFilterDuration(ArrayList<Item>items){
        long smallestDuration = Long.MAX_VALUE;
        for(Item item : items){
            long itemDuration = item.mEndOffset - item.mBeginOffset;
            if(itemDuration < smallestDuration)
                smallestDuration = itemDuration;
        }
        if(smallestDuration <= mFilterDuration){
            mFilterDuration = (int)(smallestDuration/2);
        }
    }
    
    protected int getFadingFilterDuration(){
        return mFilterDuration;
    }
    
    
}
