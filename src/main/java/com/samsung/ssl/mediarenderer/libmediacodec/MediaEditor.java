/*
 * Re-encodes a timeline of clips into one H.264 track in an MP4 file. edit reads the size and
 * format of the first clip and sets up one surface-input encoder, four decoders that render into
 * four slots of a shared GL output surface, and a muxer, then hands them all to editVideoData.
 * That loop feeds compressed samples from per-slot extractors into the decoders through
 * decodeSingleSource and drains the encoder into the muxer. Whenever the encoder has nothing
 * ready, it pulls decoded frames with drawSingleSource and publishes a frame through
 * swapSingleInput or swapMultiItemInput. A MultiItem carries four ';'-separated paths and drives
 * all four slots; any other item drives slot 0 only. Shared fields carry the timeline position,
 * the per-item frame budget, the skipped lead-in frames and the timestamp offsets between these
 * calls, so init runs at the start of each edit.
 */
package com.samsung.ssl.mediarenderer.libmediacodec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.samsung.ssl.mediarenderer.EncoderTaskAcceleratedSplice;
import com.samsung.ssl.mediarenderer.Item;
import com.samsung.ssl.mediarenderer.MultiItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mediarenderer.logging.Logging;

/**
 * The fields below hold the progress of the edit in progress and are read and written without
 * locking, so one instance serves one edit call at a time.
 */
public class MediaEditor {

    private static final String MIME_TYPE = "video/avc";
    private static final boolean DEBUG = false;
    /**
     * Each dequeue call on the encoder and decoders waits at most 10 ms. On timeout it yields
     * INFO_TRY_AGAIN_LATER or a negative input index instead of blocking.
     */
    final int TIMEOUT_USEC = 10000;
    private Context mContext;
    /**
     * These stay -1 until edit reads them from the first clip's video track; they size the
     * encoder.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * Holds one extractor per decoder slot, and the list index equals the slot number.
     * decodeSingleSource replaces and releases entries when the timeline moves on, and edit
     * releases whatever is left in its finally block.
     */
    ArrayList<MediaExtractor> mMediaExtractorList = new ArrayList<MediaExtractor>();
    MediaExtractor mExtractor;
    MediaExtractor mExtractor1;
    MediaExtractor mExtractor2;
    MediaExtractor mExtractor3;
    /**
     * Index of the timeline item whose samples are being fed. It may reach the item count, which
     * means no item remains.
     */
    private int mCounter = 0;
    /**
     * Slot 0 extractor time, in microseconds, of the last sample queued. At a reload it becomes
     * the end time of the finished item.
     */
    private long mSampleTime = 0;
    /**
     * Added to slot 0 sample times so that each item's timestamps continue after the previous
     * item's instead of restarting from its own seek point.
     */
    private long mOffsetTime = 0;
    /**
     * Set once an end-of-stream input buffer has been queued; after that decodeSingleSource does
     * nothing.
     */
    private boolean mInputDone = false;
    /**
     * Asks for the next dequeued input buffer to carry end of stream; it is set when the last
     * item's frame budget runs out.
     */
    private boolean mSendInputEOS = false;
    /**
     * False means the extractors for the item at mCounter must be opened on the next decode call.
     * It starts true because editVideoData opens the first item itself.
     */
    private boolean mLoaded = true;
    /**
     * Input samples still to feed for the current item, including lead-in frames that are decoded
     * but dropped. It is counted once per loop pass: by slot 0 alone, or by slot 3 in multi-source
     * mode.
     */
    private int mDurationInFrame;
    /**
     * Records which mode the latest decode call used, so that the drain loop picks the matching
     * swap method.
     */
    private boolean mSecCamsourceDecoded = false;
    /**
     * While true, swapMultiItemInput skips drawing slot 0.
     */
    private boolean mEncoderWaiting = false;
    /**
     * Total skipped lead-in time in microseconds, subtracted from every published frame time so
     * that items join without a gap.
     */
    private long mPresentationTimeOffsetUs = 0;
    /**
     * Decoder time of slot 0's first output after a load; the skipped lead-in is measured from
     * this point.
     */
    private long mPresentationTimeatFrameCutUs = 0;
    /**
     * Lead-in frames still to drop after the seek. It becomes -1 once slot 0 has kept its first
     * frame, so the offset update in drawSingleSource runs once per item.
     */
    private int mStartFrameOffset;
    private boolean mPresentationTimSet = false;
    /**
     * Cleared when a decoder has no output within the timeout. This ends the drain loop once the
     * encoder is also idle.
     */
    private boolean mDecoderOutputAvailable = true;
    /**
     * Set per slot when a frame has been drawn since the last publish. The encoder gets a frame
     * only when every slot the mode needs has its flag set.
     */
    private boolean mFirstSourceRender = false;
    private boolean mSecondSourceRender = false;
    private boolean mThirdSourceRender = false;
    private boolean mFourthSourceRender = false;
    /**
     * Time of the latest frame drawn by slot 0; it stamps the composed frame in multi-source mode.
     */
    private long mFirstSourcePresentationTimeUs = 0;
    /**
     * Volatile, so that a write by cancel from another thread is seen by the editing loop.
     */
    private volatile boolean mCancelled;

    public MediaEditor(Context in_context) {
        mContext = in_context;

    }

    /**
     * Blocks until the whole timeline has been encoded into mOutputFile or the edit is cancelled.
     * Any failure is logged and rethrown wrapped in a RuntimeException, after the codecs,
     * surfaces, muxer and extractors created so far have been released.
     */
    public void edit(ArrayList<Item> in_editData, String mOutputFile,
            EncoderTaskAcceleratedSplice in_progress, VideoEffects videoEffects) {
        MediaCodec encoder = null;
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        ArrayList<MediaCodec> decoder = new ArrayList<MediaCodec>();
        MediaMuxer muxer = null;
        MediaExtractor inputExtractor = null;
        MediaFormat inputFormat = null;

        // Clears state left by an earlier edit on this instance. A cancel issued before this point
        // is therefore discarded.
        init();
        try {
            /**
             * trying to get the width and height from the clip just for setting up the encoder
             */

            // Getting the width and height of the 1st clip in the timeline
            Item item = in_editData.get(0);
            String path = item.getPath();

            // Only the first clip sets the encoder size and the format given to all four decoders;
            // for a MultiItem, only its first path does. Every later clip is decoded with a format
            // read from this one.
            GetWidthAndHeight: {
                if (item instanceof MultiItem) {
                    String[] pathList = path.split(";");
                    path = pathList[0];
                }
                inputExtractor = new MediaExtractor();
                try {
                    inputExtractor.setDataSource(path);
                } catch (IOException e) {
                    Logging.Log(e);
                }

                int trackCount = inputExtractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat trackFormat = inputExtractor.getTrackFormat(i);
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.equalsIgnoreCase(MIME_TYPE)) {
                        inputFormat = trackFormat;
                        mHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        mWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        break;
                    }
                }
                // The extractor is only probed here; editVideoData opens fresh ones that select
                // the track and seek.
                inputExtractor.release();
                inputExtractor = null;
                if (inputFormat == null) {
                    throw new IllegalArgumentException("No " + MIME_TYPE + " track in " + path);
                }
            }

            // configuring the encoder
            MediaFormat encodeMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

            // The surface color format makes the encoder take its frames from the input surface
            // below rather than from byte buffers. An I-frame interval of 1 asks for a sync frame
            // every second.
            encodeMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            encodeMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12090000);
            encodeMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30); // as we are following 30fps
            encodeMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(encodeMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The encoder's input surface is wrapped and made current before the encoder starts,
            // so later GL drawing and swapBuffers go to the encoder.
            inputSurface = new InputSurface(encoder.createInputSurface());
            inputSurface.makeCurrent();
            encoder.start();

            outputSurface = new OutputSurface(mContext);
            // Adding effects
            outputSurface.changeFragmentShader(videoEffects.getFilterEffect(),videoEffects.getFrameEffect());

            // Setting up decoder.
            MediaCodec decoderNew = MediaCodec.createDecoderByType(MIME_TYPE);
            decoderNew.configure(inputFormat, outputSurface.getSurface(0), null, 0);
            decoderNew.start();
            decoder.add(decoderNew);
            decoderNew = MediaCodec.createDecoderByType(MIME_TYPE);
            decoderNew.configure(inputFormat, outputSurface.getSurface(1), null, 0);
            decoderNew.start();
            decoder.add(decoderNew);
            decoderNew = MediaCodec.createDecoderByType(MIME_TYPE);
            decoderNew.configure(inputFormat, outputSurface.getSurface(2), null, 0);
            decoderNew.start();
            decoder.add(decoderNew);
            decoderNew = MediaCodec.createDecoderByType(MIME_TYPE);
            decoderNew.configure(inputFormat, outputSurface.getSurface(3), null, 0);
            decoderNew.start();
            decoder.add(decoderNew);

            try {
                muxer = new MediaMuxer(mOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer instantiation failed", ioe);
            }
            // All the encoding happens here; when it returns or throws, the finally block below
            // tears everything down.
            editVideoData(decoder, outputSurface, inputSurface, encoder, muxer, in_editData, in_progress);
        } catch (Exception e) {
            // errors are logged and passed on to the caller; resources are released below
            Logging.Log(e);
            // Wrapping the exception means callers see an unchecked exception even for checked
            // failures from codec creation.
            throw new RuntimeException(e);
        } finally {
            // release encoder, muxer, and input Surface
            if (outputSurface != null) {
                // Teardown order: surfaces, encoder, decoders, muxer, then extractors. Each step
                // is guarded so that a partly built setup is still released.
                outputSurface.release();
            }

            if (inputSurface != null) {
                inputSurface.release();
            }

            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }

            for (int i = 0; i < decoder.size(); i++) {
                MediaCodec dedcoderInstance = decoder.get(i);
                if (dedcoderInstance != null) {
                    dedcoderInstance.stop();
                    dedcoderInstance.release();
                }
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (IllegalStateException ise) {
                    // The muxer was never started, so there is nothing to stop.
                    Logging.Log(ise);
                }
                muxer.release();
            }

            for (int i = 0; i < mMediaExtractorList.size(); i++) {
                if (mMediaExtractorList.get(i) != null) {
                    mMediaExtractorList.get(i).release();
                }
            }
            // Emptied so that a later edit on this instance starts with no slots.
            mMediaExtractorList.clear();

        }
    }

    /**
     * Only sets the flag. editVideoData checks it at the top of each outer pass and returns, and
     * edit's finally block then stops and releases everything.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Decodes the clips of the timeline onto the output surface and feeds the rendered frames to the encoder input
     * surface. The encoded samples are written to the MediaMuxer until the encoder signals end of stream or the edit
     * is cancelled.
     */

    private void editVideoData(ArrayList<MediaCodec> decoder, OutputSurface outputSurface, InputSurface inputSurface,
            MediaCodec encoder, MediaMuxer muxer, ArrayList<Item> editData,
            EncoderTaskAcceleratedSplice in_progress) {

        // Input buffer arrays are fetched once per slot; the index from dequeueInputBuffer selects
        // from the matching array.
        ByteBuffer[] decoderInputBuffers = decoder.get(0).getInputBuffers();
        ByteBuffer[] decoderInputBuffers1 = decoder.get(1).getInputBuffers();
        ByteBuffer[] decoderInputBuffers2 = decoder.get(2).getInputBuffers();
        ByteBuffer[] decoderInputBuffers3 = decoder.get(3).getInputBuffers();

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        boolean decoderDone = false;
        int encoderStatus;
        int trackIndex = -1;
        boolean muxerStarted = false;

        // The first item's extractors are opened here while mLoaded is already true; later items
        // are opened on demand by decodeSingleSource.
        Item item = editData.get(0);

        if (item instanceof MultiItem) {
            List<Item> item1 = ((MultiItem) item).getSubItems();
            mExtractor = loadExtractor(0, item.getPath().split(";")[0]);
            // Begin offsets are in milliseconds, so multiplying by 1000 gives extractor
            // microseconds. The seek lands on the previous sync frame, and the extra frames are
            // dropped later through mStartFrameOffset.
            mExtractor.seekTo(item1.get(0).getBeginOffset() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mExtractor1 = loadExtractor(0, item.getPath().split(";")[1]);
            mExtractor1.seekTo(item1.get(1).getBeginOffset() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mExtractor2 = loadExtractor(0, item.getPath().split(";")[2]);
            mExtractor2.seekTo(item1.get(2).getBeginOffset() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mExtractor3 = loadExtractor(0, item.getPath().split(";")[3]);
            mExtractor3.seekTo(item1.get(3).getBeginOffset() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mEncoderWaiting = false;
        } else {
            mExtractor = loadExtractor(0, item.getPath());
            mExtractor.seekTo(item.getBeginOffset() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        }
        // The list index equals the decoder slot, which decodeSingleSource relies on when it reads
        // and replaces extractors.
        mMediaExtractorList.add(mExtractor);
        mMediaExtractorList.add(mExtractor1);
        mMediaExtractorList.add(mExtractor2);
        mMediaExtractorList.add(mExtractor3);
        // Sets the frame budget and the lead-in skip for the first item.
        recalcOffsets(item);

        // Each pass feeds at most one input sample per active decoder, then drains the encoder and
        // the decoders until both report no output.
        while (!outputDone && !mCancelled) {
            // mCounter equals the item count once the last item has ended. That case takes the
            // single-source branch, which sends end of stream to decoder 0 only.
            if (mCounter < editData.size() && editData.get(mCounter) instanceof MultiItem) {

                decodeSingleSource(true, 0, decoder.get(0), decoderInputBuffers, editData);
                decodeSingleSource(true, 1, decoder.get(1), decoderInputBuffers1, editData);
                decodeSingleSource(true, 2, decoder.get(2), decoderInputBuffers2, editData);
                decodeSingleSource(true, 3, decoder.get(3), decoderInputBuffers3, editData);

            } else {

                decodeSingleSource(false, 0, decoder.get(0), decoderInputBuffers, editData);
            }
            boolean encoderOutputAvailable = true;
            // decoderDone stays false in this method, so each drain begins with decoder output
            // assumed.
            mDecoderOutputAvailable = !decoderDone;

            // The loop ends once the encoder has timed out at least once in this drain and a
            // decoder dequeue has then timed out. encoderOutputAvailable is never set back to true
            // here.
            while (mDecoderOutputAvailable || encoderOutputAvailable) {
                encoderStatus = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    encoderOutputAvailable = false;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = encoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat newFormat = encoder.getOutputFormat();

                    // A second format change would need a second track, and the muxer takes no
                    // tracks after start.
                    if (muxerStarted) {
                        throw new RuntimeException("Format changed after muxer module has started!");
                    }

                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;

                } else if (encoderStatus < 0) {
                    throw new RuntimeException("Unexpected result from encoder.dequeueOutputBuffer: "
                            + encoderStatus);
                } else { // encoderStatus >= 0

                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                        info.size = 0;
                    }

                    if (info.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("Muxer hasn't started");
                        }

                        // adjust the ByteBuffer values to match BufferInfo

                        encodedData.position(info.offset);
                        // Limits the buffer to the sample's bytes so that only the encoded payload
                        // is written.
                        encodedData.limit(info.offset + info.size);

                        muxer.writeSampleData(trackIndex, encodedData, info);

                        // Progress is reported once per sample written.
                        in_progress.calculateProgress();
                        in_progress.onProgress(in_progress.getProgression());

                    }

                    // outputDone ends the outer loop. It comes only from the encoder's own
                    // end-of-stream flag, which follows signalEndOfInputStream in
                    // drawSingleSource.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Last Frame Reached.
                        outputDone = true;
                    } else {
                        outputDone = false;
                    }

                    // Each dequeued output buffer must be handed back, or the encoder runs out of
                    // output buffers.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                }

                // Decoded frames are pulled only after the encoder reports no output, so encoded
                // data is drained before more frames are pushed into the encoder surface.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER && !decoderDone) {
                    if (mSecCamsourceDecoded) {
                        // Multi Item layer is present on timeline
                        swapMultiItemInput(decoder, encoder, outputSurface, inputSurface);
                    } else {
                        // Multi Item layer not present so Single source input is avaialble
                        swapSingleInput(decoder, encoder, outputSurface, inputSurface);
                    }
                }

            }

        }

    }

    /**
     * Opens path and selects its first H.264 track. A failed open is only logged, and the
     * extractor is returned either way.
     */
    private MediaExtractor loadExtractor(int mCounter, String path) {
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            Logging.Log(e);
        }

        // Select the first video track we find, ignore the rest.
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.equalsIgnoreCase(MIME_TYPE)) {
                extractor.selectTrack(i);
                break;
            }
        }

        return extractor;
    }

    /**
     * Draws slot 0 if a frame is ready and, only if it rendered, sends it to the encoder with its
     * time reduced by the skipped lead-in. Example: a frame at 2,500,000 us with an offset of
     * 500,000 us is stamped 2,000,000,000, because setPresentationTime takes nanoseconds.
     */
    private void swapSingleInput(ArrayList<MediaCodec> decoder, MediaCodec encoder, OutputSurface outputSurface,
            InputSurface inputSurface) {
        long presentationTime = drawSingleSource(false, 0, decoder, encoder, outputSurface, inputSurface);

        if (mFirstSourceRender) {
            outputSurface.glFinish();

            // Publish to the encoder input surface
            inputSurface.setPresentationTime((presentationTime - mPresentationTimeOffsetUs) * 1000);
            inputSurface.swapBuffers();
            mFirstSourceRender = false;
        }
    }

    /**
     * If we have Multi Item source, this will be called. Synchronizing the four sources and copying it to the encoder
     * input surface
     */

    private void swapMultiItemInput(ArrayList<MediaCodec> decoder, MediaCodec encoder, OutputSurface outputSurface,
            InputSurface inputSurface) {

        long presentationTime = -1;
        // Slot 0 is skipped while mEncoderWaiting is set; slots 1 to 3 are always tried.
        if (!mEncoderWaiting) {
            presentationTime = drawSingleSource(true, 0, decoder, encoder, outputSurface, inputSurface);

        }
        drawSingleSource(true, 1, decoder, encoder, outputSurface, inputSurface);
        drawSingleSource(true, 2, decoder, encoder, outputSurface, inputSurface);
        drawSingleSource(true, 3, decoder, encoder, outputSurface, inputSurface);

        // The render flags persist across calls, so a slot that drew earlier keeps counting.
        // Nothing is published until all four slots have drawn since the last publish.
        if (mFirstSourceRender && mSecondSourceRender && mThirdSourceRender && mFourthSourceRender) {
            // glFinish makes sure all GL drawing is complete before the buffer is swapped to the
            // encoder.
            outputSurface.glFinish();

            // Only the timestamp of the latest image drawn by slot 0 sets the output time.
            inputSurface.setPresentationTime((mFirstSourcePresentationTimeUs - mPresentationTimeOffsetUs) * 1000);
            inputSurface.swapBuffers();
            // The flags are cleared only after a publish, which starts the next round of four.
            mSecondSourceRender = false;
            mFirstSourceRender = false;
            mThirdSourceRender = false;
            mFourthSourceRender = false;
        }
    }

    /**
     * Resets per-edit progress so that an instance can run edit more than once. mDurationInFrame
     * and mStartFrameOffset are set by recalcOffsets instead.
     */
    private void init() {
        mCounter = 0;
        mSampleTime = 0;
        mOffsetTime = 0;
        mPresentationTimeOffsetUs = 0;
        mPresentationTimeatFrameCutUs = 0;
        mInputDone = false;
        mSendInputEOS = false;
        mLoaded = true;
        mPresentationTimSet = false;
        mDecoderOutputAvailable = true;
        mFirstSourceRender = false;
        mSecondSourceRender = false;
        mThirdSourceRender = false;
        mFourthSourceRender = false;
        mCancelled = false;

    }

    /**
     * Feeds at most one compressed sample to one decoder slot. When mLoaded is false it first
     * opens the current item's extractor for that slot, and it advances the timeline when the
     * item's frame budget or its samples run out. In multi-source mode it is called for slots 0 to
     * 3 in order, and the item bookkeeping happens at slot 3 so that the four slots move together.
     */
    private void decodeSingleSource(boolean secCamSource, int counter, MediaCodec decoder,
            ByteBuffer[] decoderInputBuffers, ArrayList<Item> editData) {

        int inputBufIndex;
        mSecCamsourceDecoded = secCamSource;
        if (!mInputDone) {

            if (!mLoaded) {
                if (counter == 0) {
                    // Slot 0 fixes the time at which the finished item ended. That is the old
                    // extractor's next sample time or, when the extractor is exhausted, the last
                    // queued time plus one 30 fps frame.
                    long sampleTime = mMediaExtractorList.get(counter).getSampleTime();
                    if (sampleTime < 0) {

                        // No sample available: advance by one frame at 30fps.
                        mSampleTime += 33333.336F;
                    } else {
                        mSampleTime = sampleTime;
                    }
                    // Example: with the last sample at 1,966,666 us and the extractor exhausted,
                    // mSampleTime becomes 1,999,999, which is added to the old offset.
                    mOffsetTime += mSampleTime;

                }
                Item item2 = editData.get(mCounter);
                String path;
                if (item2 instanceof MultiItem) {
                    String[] str = item2.getPath().split(";");
                    path = str[counter];
                } else {

                    path = item2.getPath();
                }
                // set returns the replaced extractor, which is released here. For a MultiItem,
                // each slot takes its own ';'-separated path.
                MediaExtractor oldExtractor = mMediaExtractorList.set(counter, loadExtractor(mCounter, path));
                if (oldExtractor != null) {
                    oldExtractor.release();
                }
                mMediaExtractorList.get(counter).seekTo(item2.getBeginOffset() * 1000L,
                        MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                if (counter == 0) {

                    // Subtracting the new seek point makes the new item's first sample continue at
                    // the old end time. Example: an offset of 1,999,999 and a sync frame at
                    // 500,000 us give an offset of 1,499,999, so that sample is stamped 1,999,999.
                    mOffsetTime += (-mMediaExtractorList.get(counter).getSampleTime());
                    recalcOffsets(item2);
                }
                // In multi-source mode the item is marked loaded only after slot 3, so slots 0 to
                // 3 each reopen in the same pass.
                if (!secCamSource || counter == 3) {
                    mLoaded = true;
                }
                // Clearing these makes drawSingleSource capture the new item's first decoded time.
                mPresentationTimSet = false;
                mPresentationTimeatFrameCutUs = 0;
            }

            // If no input buffer frees up within the timeout, this call does nothing and the
            // budget is not counted.
            inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufIndex >= 0) {

                int chunkSize;
                ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                inputBuf.clear();
                chunkSize = mMediaExtractorList.get(counter).readSampleData(inputBuf, 0);

                // End of stream goes out as an empty buffer; the sample just read into it is
                // discarded.
                if (mSendInputEOS) {
                    chunkSize = 0;

                    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    mInputDone = true;

                } else {
                    // A sample is queued only while the item still has budget and the extractor
                    // returned data.
                    if (mDurationInFrame > 0 && chunkSize > 0) {
                        if (counter == 0) {
                            mSampleTime = mMediaExtractorList.get(counter).getSampleTime();
                            if (mSampleTime >= 0) {

                                // Slot 0 carries timeline times; the other slots keep the clip's
                                // own extractor times, which never stamp output.
                                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, mOffsetTime + mSampleTime, 0);

                            }

                        } else {
                            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, mMediaExtractorList.get(counter)
                                    .getSampleTime(), 0);

                        }
                        // Advancing after queueing keeps getSampleTime pointing at the next unsent
                        // sample, which the reload step reads.
                        mMediaExtractorList.get(counter).advance();

                    } else if (secCamSource && mDurationInFrame > 0) {
                        // In multi-source mode an exhausted slot ends the item's frame budget, so
                        // that the advance happens in slot 3 and slot 0 reloads first.
                        mDurationInFrame = 1;
                    } else {
                        // Reached when a single-source item runs out of samples or the budget is
                        // used up. Either the next item is loaded or the input ends.
                        mCounter++;
                        if (mCounter < editData.size()) {
                            mLoaded = false;
                        } else {
                            // no more files - so terminate
                            chunkSize = 0;
                            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                            mInputDone = true;

                        }
                    }
                }

                // The budget drops by one step per pass: on every call in single-source mode, and
                // only on the slot 3 call in multi-source mode.
                if (!secCamSource || counter == 3) {
                    if (mDurationInFrame > 0) {
                        mDurationInFrame = mDurationInFrame - 1;
                    }

                }

                if (mLoaded) {

                    // When the budget reaches zero with a later item pending, the next call
                    // reloads. On the last item, end of stream goes out with the next dequeued
                    // buffer.
                    if (mDurationInFrame == 0) {

                        mCounter++;
                        if (mCounter < editData.size()) {
                            mLoaded = false;
                        } else {

                            mSendInputEOS = true;
                        }
                    }
                }
            }
        }
    }

    private void recalcOffsets(Item item) {
        // This method is to convert the offset into frames (e.g- offset time * frame rate / 1000).
        mStartFrameOffset = (int) (Math.floor((float) item.getBeginOffset() * 30 / 1000) % 30);
        // Example: a 4000 ms clip gives 120 frames, plus 15 lead-in gives a budget of 135 samples,
        // because dropped frames are still fed to the decoder.
        mDurationInFrame = (int) ((float) item.getClipDuration() * 30 / 1000);
        mDurationInFrame = mDurationInFrame + mStartFrameOffset;

    }

    /**
     * Takes at most one output buffer from the slot's decoder. It drops the frame while lead-in
     * frames remain, otherwise renders it to the slot's surface and draws it. It returns the
     * buffer time, which is 0 when nothing was dequeued because info is new. Decoder end of stream
     * is passed on to the encoder.
     */
    private long drawSingleSource(boolean secCamSource, int counter, ArrayList<MediaCodec> decoder,
            MediaCodec encoder, OutputSurface outputSurface, InputSurface inputSurface) {

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int decoderStatus;
        // The decoder output surface feeds into the encoder input surface
        decoderStatus = decoder.get(counter).dequeueOutputBuffer(info, TIMEOUT_USEC);

        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no decoder output available yet
            mDecoderOutputAvailable = false;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            // not important for us, since we're using Surface
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            decoder.get(counter).getOutputFormat();
            // A format change on slot 3 clears mEncoderWaiting.
            if (counter == 3) {
                mEncoderWaiting = false;
            }

        } else if (decoderStatus < 0) {
            throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
        } else {

            boolean doRender = false;
            if (info.size != 0) {
                doRender = true;
            }

            // Only slot 3 counts the drop in multi-source mode, so one count covers one pass over
            // the four slots.
            if (doRender && mStartFrameOffset > 0) {
                doRender = false;
                if (!secCamSource || counter == 3) {
                    mStartFrameOffset--;
                }
            }

            // The first slot 0 output after a load, kept or dropped, marks where the skipped span
            // starts.
            if (counter == 0 && !mPresentationTimSet) {
                mPresentationTimeatFrameCutUs = info.presentationTimeUs;
                mPresentationTimSet = true;
            }
            // Once the drops are done, the first kept slot 0 frame adds the skipped span to the
            // offset, and -1 stops this from repeating. Example: a cut at 2,000,000 us and a first
            // kept frame at 2,500,000 us add 500,000 us.
            if (doRender && mStartFrameOffset == 0 && counter == 0) {

                mPresentationTimeOffsetUs += (info.presentationTimeUs - mPresentationTimeatFrameCutUs);
                mStartFrameOffset--;
            }

            Logging.Log("OutputSurface " + counter + " " + doRender);

            // Passing true sends the frame to the slot's surface; passing false only hands the
            // buffer back.
            decoder.get(counter).releaseOutputBuffer(decoderStatus, doRender);

            if (doRender) {

                // Waits for the frame to reach the slot's texture before drawing; slot 0 also
                // refreshes the transform matrix.
                outputSurface.awaitNewImage(counter);
                if (counter == 0) {
                    outputSurface.setTransformMatrix();
                }
                // Multi-source mode draws one slot's image, and single-source mode draws the slot
                // 0 image alone.
                if (secCamSource) {

                    outputSurface.drawImage(counter);
                } else {

                    outputSurface.drawImage();
                }
                switch (counter) {
                case 0:
                    mFirstSourceRender = true;
                    mFirstSourcePresentationTimeUs = info.presentationTimeUs;
                    break;
                case 1:
                    mSecondSourceRender = true;
                    break;
                case 2:
                    mThirdSourceRender = true;
                    break;
                case 3:
                    mFourthSourceRender = true;
                    break;
                }

            }
            // In multi-source mode, end of stream from any slot ends the encoder input.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                encoder.signalEndOfInputStream();
            }
        }
        return info.presentationTimeUs;

    }

}
