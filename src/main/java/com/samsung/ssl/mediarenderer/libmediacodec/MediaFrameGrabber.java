package com.samsung.ssl.mediarenderer.libmediacodec;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;
import mediarenderer.logging.Logging;

/**
 * This class extracts/generates frames from a media files.
 * use {@link MediaFrameGrabberBuilder} to build valid media frame grabbers.
 * 
 * Please note that not all capabilities of this class has been implemented. Generated frames 
 * can only be provided by the listener in the form of bitmaps.
 */
public class MediaFrameGrabber {

	/**
	 * Compile-time switch; when false the compiler can drop code guarded by it.
	 */
	private static final boolean DEBUG = false;
	private String mSourcePath;
	private int 	mWidth;
	private int 	mHeight;
	private Context mContext;
	private int     mFilter;
	private long    mStartTimeOffsetMs;
	private long    mSamplingWindowMs;
	
	
	private FrameGrabberListener mListener;
    /**
     * Only H.264 tracks are picked up; the decoder is created for this type whatever the file
     * holds.
     */
    private static final String MIME_TYPE = "video/avc";  
    private static final int TIMEOUT_USEC = 1000;
    
	/**
	 * Zero means "use the source's own dimension" once the track size is known.
	 */
	private static final int DEFAULT_MEDIA_WIDTH = 0;
    
    /**
     * The builder getters throw IllegalStateException when the source path or listener is null, so
     * build() fails here rather than on the worker thread.
     */
    private MediaFrameGrabber(final Context context, final MediaFrameGrabberBuilder grabberBuilder) {
    	mContext = context;
    	mWidth = grabberBuilder.getWidth();
    	mHeight = grabberBuilder.getHeight();
    	mFilter = grabberBuilder.getFilter();
    	mStartTimeOffsetMs = grabberBuilder.getStartOffsetTime();
    	mSamplingWindowMs= grabberBuilder.getSamplingWindow();
    	mListener = grabberBuilder.getListener();
    	mSourcePath = grabberBuilder.getSourcePath();
    }
    
    /**
     * Runs on the single-grabber executor, so callbacks arrive on that thread. Uses the given
     * filter, not the builder's, and any exception is reported through onError.
     */
    public void grabFrameAt(final long timeMs, final int filter) {
    	FrameGrabberExecutor.getSingleGrabberExecutor().execute(new Runnable() {

			public void run() {
				try {
					
			    	grabFrame(timeMs, 0, mSourcePath, null, mWidth, mHeight, filter, mListener, true);
				} catch (Exception e) {
					mListener.onError(mSourcePath, e);
				}
			}
    	});

    }
    
    /**
     * Generates frames from the source, starting at the start offset time and then one per sampling window.
     */
    public void generateFrames() {
    	// Runs on the bulk executor; frames are delivered from the start offset to the end of the
    	// file.
    	FrameGrabberExecutor.getBulkGrabberExecutor().execute(new Runnable() {

			public void run() {
				try {
			    	grabFrame(mStartTimeOffsetMs, mSamplingWindowMs, mSourcePath, null, mWidth, mHeight, mFilter, mListener, false);
				} catch (Exception e) {
					mListener.onError(mSourcePath, e);
				}
			}
    	});

    }
    
    
    
    /**
     * SneakyThrows lets checked exceptions such as the IOException from createDecoderByType escape
     * undeclared; the Runnable wrappers turn them into onError calls.
     */
    @SneakyThrows
    @SuppressWarnings("boxing")
	private void grabFrame(final long timeMs, final long samplingWindowMs, final String inputSource, final String outputFile, int widthSize, int heightSize, int filter, FrameGrabberListener listener,
    		boolean grabbingSingleFrame) {
    	
    	 	// The real frame rate is never read from the file, so all frame counts below assume 30
    	 	// fps.
    	 	final int 			NUM_FRAMES_PER_SECOND = 30;// assumed frame rate
            final String 		SOURCE_FILE = inputSource;
                      	
            int outputWidth = DEFAULT_MEDIA_WIDTH;
            int outputHeight = DEFAULT_MEDIA_WIDTH;

            
            MediaExtractor extractor = null;
            OutputSurface outputSurface = null;
            MediaCodec decoder = null;
            
	            extractor = new MediaExtractor();
	            try {
	            int inputWidth = 0;
	            int inputHeight = 0;
	            
	            MediaFormat format = null;
	            
	            try
	            {
	                extractor.setDataSource(SOURCE_FILE);
	            }
	            catch (IOException e)
	            {
	                Logging.Log (e);
	                throw e;
	            }
	            
	            	// The first track whose MIME matches, ignoring case, wins. Only that track is
	            	// selected and its size recorded.
	            	for (int i=0; i<extractor.getTrackCount(); i++)
		            {
		            	MediaFormat trackFormat = extractor.getTrackFormat(i);
		                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
		                if (mime.equalsIgnoreCase(MIME_TYPE))
		                {
		                    format = trackFormat;
		                    inputHeight= format.getInteger(MediaFormat.KEY_HEIGHT);
		                    inputWidth = format.getInteger(MediaFormat.KEY_WIDTH);
		                    extractor.selectTrack(i);
		                    break;
		                }
		            }
	            	
	            	
	            	if (format == null) {
	            		throw new IllegalArgumentException("No " + MIME_TYPE + " track in " + SOURCE_FILE);
	            	}
	            	// A non-positive requested size falls back to the source size.
	            	outputWidth = widthSize > 0 ? widthSize : inputWidth;
	            	outputHeight = heightSize > 0 ? heightSize : inputHeight;
	     
	            // seekTo takes microseconds. With SEEK_TO_PREVIOUS_SYNC it lands on the sync frame
	            // at or before the time, so the frames after it must be decoded and thrown away.
	            final long 				SEEK_POSITION_US = timeMs*1000; 
	            extractor.seekTo(SEEK_POSITION_US, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	
	            // For example, timeMs 2500 gives frame 75 and a 500 ms window gives 15 frames.
	            double seekedToFrame = Math.floor((float) NUM_FRAMES_PER_SECOND * timeMs / 1000.0f );
	            long samplingFramesNumber = (long) Math.floor((float) NUM_FRAMES_PER_SECOND * samplingWindowMs / 1000.0f );

	           // The offset is counted from the sync frame the seek landed on. For 2500 ms and a
	           // sync frame at 2000 ms, 15 frames are skipped and 16 samples are fed.
	           long syncFrame = Math.round(NUM_FRAMES_PER_SECOND * extractor.getSampleTime() / 1000000.0);
	           long desiredFrames = (long) (1 + Math.max(0, seekedToFrame - syncFrame));
	            
	 
	            int desiredFramesOffset = (int) (desiredFrames - 1);
	
	 
	            
	            outputSurface = new OutputSurface(mContext, outputWidth, outputHeight);     
	            
	            // Apply the filter to the output surface.
	            if (filter != VideoEffects.NO_EFFECT) {
	            	outputSurface.changeFragmentShader(filter, 0);
	            }
	            
	        
	            decoder = MediaCodec.createDecoderByType(MIME_TYPE);
	            // Output is rendered to the surface rather than read from ByteBuffers, which is
	            // why buffer-change events need no handling.
	            decoder.configure(format, outputSurface.getSurface(0), null, 0);
	            decoder.start();
	
	            if (grabbingSingleFrame) {
	            	grabFrameData(decoder, extractor, outputSurface, desiredFramesOffset, desiredFrames, inputSource, outputWidth, outputHeight, listener);
	            } else {
	            	generateFramesData(decoder, extractor, outputSurface, desiredFramesOffset, samplingFramesNumber, inputSource, outputWidth, outputHeight, listener, timeMs, samplingWindowMs);
	            }
	            
	            
	            // Reached only when decoding ends without an exception; otherwise onError is
	            // called instead.
	            listener.onFinished(inputSource);
	            

	            // Save frame if needed.
	            if (outputFile != null) {
	            	outputSurface.saveFrame(outputFile, outputWidth, outputHeight);
	            }
	
	            } finally {
            	if (outputSurface != null) {
            		outputSurface.release();
            	}
                if (decoder != null) {
                    try {
                        decoder.stop();
                    } catch (IllegalStateException e) {
                        // The codec was never started; release() below still frees it.
                    }
                    decoder.release();
                }
                if (extractor != null) {
	                extractor.release();
                }
	            }
    }

    /**
     * Feeds at most desiredFrames samples, fewer where the file ends first, and then end of stream. Non-empty outputs render once
     * desiredFramesOffset has counted down to zero. With offset 15 and 16 samples, that is
     * normally only the 16th decoded frame.
     */
    private void grabFrameData(MediaCodec decoder, MediaExtractor extractor, OutputSurface outputSurface,
    		long desiredFramesOffset, long desiredFrames, final String inputSource, final int outputWidth, final int outputHeight, FrameGrabberListener listener) {
		ByteBuffer[] 			decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer 				inputBuf;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        
        while (!sawOutputEOS) {
        	
        	//Extracting the encoded data from the file and queue it to the input buffer
	        if (!sawInputEOS) {
	            int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
	            if (inputBufIndex >= 0) {
                    // The empty end-of-stream buffer makes the decoder flush the frames it still
                    // holds. Without it the output EOS flag never arrives and the loop does not
                    // end.
                    if (desiredFrames <= 0) {
	                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	                    sawInputEOS = true;
	                } else {
	                	
	                    inputBuf = decoderInputBuffers[inputBufIndex];
	                    inputBuf.clear();
	                    int sampleSize = extractor.readSampleData(inputBuf, 0);
	                    if (sampleSize < 0) {
	                    	decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	                    	sawInputEOS = true;
	                    } else {
	                    decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
	                    extractor.advance();
	                    desiredFrames--;
	                    }

	                }
	            }
	        }
	
        	//Getting the decoded output data from output buffer and render the frames in the surface
	        if (!sawOutputEOS) {
	            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
	            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	            	// no output available yet
	            	
	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	            	// nothing to do, buffers are not read directly

	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

	            	//Subsequent data will conform to new format.
	                decoder.getOutputFormat();
	            	
	            } else if (decoderStatus < 0) {
	            	
	                throw new RuntimeException(
	                    "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
	                
	            } else {
	            	//dequeueOutputBuffer returned a buffer index
	                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {	                	
	                	// An end-of-stream buffer may still carry a frame, so the render check
	                	// below still applies to it.
	                	sawOutputEOS = true;
	                }
	
	                // Zero-size outputs have no image and do not count toward the skip offset.
	                boolean doRender = (info.size != 0);
	                
	                boolean shouldRenderFrame = doRender && desiredFramesOffset<=0;
	                if (doRender) {
	                	desiredFramesOffset--;
	                }
	                
	                // Rendering must happen here, before awaitNewImage, which waits for this very
	                // frame. Skipped frames are released without rendering and dropped.
	                decoder.releaseOutputBuffer(decoderStatus, shouldRenderFrame);
	                
	                if (shouldRenderFrame) {
		                // The image must be latched and drawn before getFrame reads it back.
		                outputSurface.awaitNewImage(0);
						outputSurface.setTransformMatrix();
		                outputSurface.drawImage();
		                outputSurface.glFinish();
						listener.onFrameAvailable(inputSource,0,outputSurface.getFrame(outputWidth, outputHeight));
	                }
	            }
	            
	        }
	    }
        
	}
    
    /**
     * Decodes everything from the seek point to the end of the file. The first non-empty output
     * always renders; after each render the counter resets to desiredFrames - 1.
     */
    private void generateFramesData(MediaCodec decoder, MediaExtractor extractor, OutputSurface outputSurface,
    		long desiredFramesOffset, long desiredFrames, final String inputSource, final int outputWidth, final int outputHeight, FrameGrabberListener listener, long startOffsetTimeMs, long samplingWindowMs) {
		ByteBuffer[] 			decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer 				inputBuf;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        long timeIndex = 0;
        boolean zeroFrameRendered = false;
        
        while (!sawOutputEOS) {
        	
        	//Extracting the encoded data from the file and queue it to the input buffer
	        if (!sawInputEOS) {
	            int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
	            if (inputBufIndex >= 0) {
	                   inputBuf = decoderInputBuffers[inputBufIndex];
	                   inputBuf.clear();
	                    int sampleSize = extractor.readSampleData(inputBuf, 0);
	                    
	                    // A sample size of zero or less means the extractor has no more samples,
	                    // so end of stream is queued instead.
	                    if (sampleSize > 0) {
		                    decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
		                    extractor.advance();
	                    } else {
		                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	                    	sawInputEOS = true;
	                    }

	                }
	            }
	        
	
        	//Getting the decoded output data from output buffer and render the frames in the surface
	        if (!sawOutputEOS) {
	            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
	            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	            	// no output available yet
	            	
	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	            	// nothing to do, buffers are not read directly

	            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

	            	//Subsequent data will conform to new format.
	                decoder.getOutputFormat();
	            	
	            } else if (decoderStatus < 0) {
	            	
	                throw new RuntimeException(
	                    "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
	                
	            } else {
	            	//dequeueOutputBuffer returned a buffer index
	                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {	                	
	                	sawOutputEOS = true;
	                }
	
	                boolean doRender = (info.size != 0);
	                
	                // The first decoded frame is always rendered, later ones once per sampling window.
	                boolean shouldRenderFrame = doRender && (!zeroFrameRendered || desiredFramesOffset<=0);
	                if (doRender && zeroFrameRendered) {
	                	desiredFramesOffset--;
	                }
	                
	                decoder.releaseOutputBuffer(decoderStatus, shouldRenderFrame);
	                
	                if (shouldRenderFrame) {
		                outputSurface.awaitNewImage(0);
						outputSurface.setTransformMatrix();
		                outputSurface.drawImage();
		                outputSurface.glFinish();
						// Reported times are the first frame's own time (the sync frame at or
						// before startOffsetTimeMs), then one samplingWindowMs more each time.
						// With a sync frame at 0 and window 500 that gives 0, 500, 1000.
						if (!zeroFrameRendered) {
							timeIndex = info.presentationTimeUs / 1000;
						 }
						listener.onFrameAvailable(inputSource,timeIndex,outputSurface.getFrame(outputWidth, outputHeight));
						timeIndex += samplingWindowMs;
						// With 15 here, 14 outputs are skipped between renders, so outputs 1, 16,
						// 31 and so on are rendered.
						desiredFramesOffset = desiredFrames - 1;
						zeroFrameRendered = true;
	                }
	            }
	            
	        }
	    }
        
	}

    /**
     * This is the builder used for creating media frame grabbers.
     */
    public static class MediaFrameGrabberBuilder {
    	
    	private int mWidth = DEFAULT_MEDIA_WIDTH;
    	private int mHeight = DEFAULT_MEDIA_WIDTH;
    	private FrameGrabberListener mListener;
    	private String mSourcePath;
    	private long mStartTimeOffsetMs = 0;
    	private int mFilter = 0;
    	/**
    	 * 500 ms is 15 frames at the assumed 30 fps.
    	 */
    	private long mSamplingWindowMs = 500;
    	
    	/**
    	 * Neither argument is checked until build() calls the getters.
    	 */
    	public MediaFrameGrabberBuilder(final String sourcePath, final FrameGrabberListener listener) {
    		mSourcePath = sourcePath;
			mListener = listener;
    	}
    	
		public MediaFrameGrabber build(final Context context) {
    		return new MediaFrameGrabber(context, this);
    	}


		public MediaFrameGrabberBuilder setListener(final FrameGrabberListener listener) {
			mListener = listener;
			return this;
		}

		public MediaFrameGrabberBuilder setHeight(final int height) {
			mHeight = height;
			return this;
		}

		public MediaFrameGrabberBuilder setWidth(final int width) {
			mWidth = width;
			return this;
		}

		public MediaFrameGrabberBuilder setStartOffsetTime(final long startTimeOffsetMs) {
			mStartTimeOffsetMs = startTimeOffsetMs;
			return this;
		}
		public MediaFrameGrabberBuilder setSamplingWindow(final long samplingWindowMs) {
			mSamplingWindowMs = samplingWindowMs;
			return this;
		}
		
    	public MediaFrameGrabberBuilder setSourcePath(final String sourcePath) {
    		mSourcePath = sourcePath;
    		return this;
    	}
    	
    	public MediaFrameGrabberBuilder setFilter(final int filer) {
    		mFilter = filer;
    		return this;
    	}
    	
    	int getFilter() {
    		return mFilter;
    	}
    	
    	String getSourcePath() {
    		if (mSourcePath == null) {
    			throw new IllegalStateException("Media source path has not been set!");
    		}
    		return mSourcePath;
    	}
    	
    	long getSamplingWindow() {
    		return mSamplingWindowMs;
    	}
		
    	long getStartOffsetTime() {
    		return mStartTimeOffsetMs;
    	}

		int getHeight() {
			return mHeight;
		}

		int getWidth() {
			return mWidth;
		}
		
		FrameGrabberListener getListener() {
			if (mListener == null) {
				throw new IllegalStateException("FrameGrabberListener has not been set!");
			}
			return mListener;
		}
		
    }
    
    /**
     * Callbacks run on the executor thread. onFinished follows the last frame; onError replaces it
     * when an exception escapes.
     */
    public interface FrameGrabberListener {
    	public void onFrameAvailable(String sourcePath, long onTime, @SuppressWarnings("hiding") Bitmap frame);
    	public void onError(String sourcePath, Exception e);
    	public void onFinished(String sourcePath);
    }
}
