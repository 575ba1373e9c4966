package com.samsung.directormode.widgets.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.libmediacodec.OutputSurface;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Shows the frames of its MediaPlayer through an OpenGL ES 2 filter (a fragment shader of
 * {@link VideoEffects}) with a picture frame drawn over them. Once the view has its surface, a
 * render thread draws into it through {@link EglManager}; the player decodes into a
 * SurfaceTexture of that thread. The view's surface events go on to the listener given to
 * {@link #setCollapsePlayerCallback}, after the player has its output.
 * <p>
 * The filter shaders read the video as {@code uniform samplerExternalOES sTexture} at
 * {@code varying vec2 vTextureCoord}.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /** x, y, s, t of a full-view triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f };

    /** Bitmap rows are uploaded top first, so the frame texture is read with t flipped. */
    private static final float[] FLIP_T = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f };

    private MediaPlayer mMediaPlayer;
    private Surface mVideoSurface;
    private TextureView.SurfaceTextureListener mCollapsePlayerCallback;
    private RenderThread mRenderThread;
    private volatile int mFilter;
    private volatile int mFrame;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * The player gets this view's video surface now if it exists, else when it is made.
     */
    public synchronized void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        if (mVideoSurface != null) {
            mMediaPlayer.setSurface(mVideoSurface);
        }
    }

    private synchronized void setVideoSurface(Surface surface) {
        mVideoSurface = surface;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setSurface(surface);
            } catch (IllegalStateException e) {
                // A released player has already let go of its surface.
            }
        }
    }

    /**
     * Draws the last video frame again, with the current filter and frame.
     */
    public void render() {
        if (mRenderThread != null) {
            mRenderThread.requestRender();
        }
    }

    /**
     * Takes effect with the next frame drawn.
     *
     * @param filter a filter of {@link VideoEffects}
     */
    public void setFilter(int filter) {
        mFilter = filter;
    }

    /**
     * Takes effect with the next frame drawn.
     *
     * @param frame a frame index of {@link VideoEffects}
     */
    public void setFrame(int frame) {
        mFrame = frame;
    }

    public void setCollapsePlayerCallback(TextureView.SurfaceTextureListener callback) {
        mCollapsePlayerCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mRenderThread = new RenderThread(surface, width, height);
        mRenderThread.start();
        // The player must have its output before the callback starts playback.
        mRenderThread.awaitReady();
        if (mCollapsePlayerCallback != null) {
            mCollapsePlayerCallback.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mRenderThread != null) {
            mRenderThread.setSize(width, height);
        }
        if (mCollapsePlayerCallback != null) {
            mCollapsePlayerCallback.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    /**
     * The render thread is done with the surface when this returns, so the view may release it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mRenderThread != null) {
            mRenderThread.quit();
            mRenderThread = null;
        }
        if (mCollapsePlayerCallback != null) {
            mCollapsePlayerCallback.onSurfaceTextureDestroyed(surface);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mCollapsePlayerCallback != null) {
            mCollapsePlayerCallback.onSurfaceTextureUpdated(surface);
        }
    }

    /**
     * Owns the EGL context: draws a frame whenever the player has a new one or render() asks.
     */
    private class RenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {

        private final SurfaceTexture mOutput;
        private final CountDownLatch mReady = new CountDownLatch(1);
        private final EglManager mEgl = new EglManager();
        private final float[] mSTMatrix = new float[16];
        private final FloatBuffer mQuad;
        private int mWidth;
        private int mHeight;
        private boolean mQuit;
        private boolean mFrameAvailable;
        private boolean mRenderRequested;
        private SurfaceTexture mVideoTexture;
        private Surface mSurface;
        private int mVideoTextureId;
        private int mFrameTextureId;
        private int mFrameProgram;
        private int mFilterProgram;
        private int mLoadedFilter = -1;
        private int mLoadedFrame = -1;
        private boolean mHasFrameOverlay;

        RenderThread(SurfaceTexture output, int width, int height) {
            super("GLTextureView");
            mOutput = output;
            mWidth = width;
            mHeight = height;
            mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mQuad.put(QUAD);
        }

        void awaitReady() {
            try {
                mReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        synchronized void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mRenderRequested = true;
            notifyAll();
        }

        synchronized void requestRender() {
            mRenderRequested = true;
            notifyAll();
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mFrameAvailable = true;
            notifyAll();
        }

        void quit() {
            synchronized (this) {
                mQuit = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                setUp();
                mReady.countDown();
                boolean newFrame;
                while (true) {
                    synchronized (this) {
                        while (!mQuit && !mFrameAvailable && !mRenderRequested) {
                            wait();
                        }
                        if (mQuit) {
                            break;
                        }
                        newFrame = mFrameAvailable;
                        mFrameAvailable = false;
                        mRenderRequested = false;
                    }
                    draw(newFrame);
                }
            } catch (RuntimeException | LinkageError e) {
                // No GL (EGL fails, or its native library is missing as on a JVM): nothing is
                // drawn and the player plays on without picture.
                Logging.LogE(e);
            } catch (InterruptedException e) {
                Logging.LogE(e);
            } finally {
                mReady.countDown();
                tearDown();
            }
        }

        private void setUp() {
            mEgl.initialize();
            mEgl.resize(mOutput);
            mEgl.bind();

            int[] textures = new int[2];
            GLES20.glGenTextures(2, textures, 0);
            mVideoTextureId = textures[0];
            mFrameTextureId = textures[1];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId);
            setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextureId);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
            mFrameProgram = OutputSurface.createProgram(OutputSurface.FRAME_FRAGMENT_SHADER);

            mVideoTexture = new SurfaceTexture(mVideoTextureId);
            mVideoTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mVideoTexture);
            setVideoSurface(mSurface);
        }

        private void tearDown() {
            setVideoSurface(null);
            if (mSurface != null) {
                mSurface.release();
            }
            if (mVideoTexture != null) {
                mVideoTexture.release();
            }
            if (mEgl.getContext() != null) {
                mEgl.unbind();
                mEgl.destroy();
            }
        }

        private void draw(boolean newFrame) {
            if (newFrame) {
                mVideoTexture.updateTexImage();
            }
            mVideoTexture.getTransformMatrix(mSTMatrix);
            int filter = mFilter;
            if (filter != mLoadedFilter) {
                GLES20.glDeleteProgram(mFilterProgram);
                mFilterProgram = OutputSurface.createProgram(
                        OutputSurface.readRawText(getContext(), VideoEffects.getShaderResourceId(filter)));
                mLoadedFilter = filter;
            }
            int frame = mFrame;
            if (frame != mLoadedFrame) {
                loadFrame(frame);
                mLoadedFrame = frame;
            }

            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawQuad(mFilterProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId, mSTMatrix);
            if (mHasFrameOverlay) {
                GLES20.glEnable(GLES20.GL_BLEND);
                // Bitmaps are uploaded with premultiplied alpha.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                drawQuad(mFrameProgram, GLES20.GL_TEXTURE_2D, mFrameTextureId, FLIP_T);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            mEgl.swapBuffers();
        }

        /**
         * A frame drawable that does not decode to a bitmap leaves the video without overlay.
         */
        private void loadFrame(int frame) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    VideoEffects.getFrameResourceId(frame));
            mHasFrameOverlay = bitmap != null;
            if (bitmap != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextureId);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
            }
        }

        private void drawQuad(int program, int target, int texture, float[] matrix) {
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, texture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false,
                    matrix, 0);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            mQuad.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(position);
            mQuad.position(2);
            GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(textureCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private void setTextureParameters(int target) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }
}
