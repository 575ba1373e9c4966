package com.samsung.ssl.mediarenderer.libmediacodec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Decoder output surfaces: four SurfaceTextures (slots 0 to 3), each with its own Surface for a
 * decoder. Their images are drawn with the filter's fragment shader, either over the whole frame
 * or one slot per quadrant (0 top left, 1 top right, 2 bottom left, 3 bottom right), with the
 * frame drawable laid over them.
 *
 * Built with a size, it owns an off-screen EGL context of that size. Built without one, it draws
 * into the EGL context current on the calling thread, at the size of its draw surface.
 *
 * Fragment shaders (res/raw, see VideoEffects) get the image as
 * {@code uniform samplerExternalOES sTexture;} at {@code varying vec2 vTextureCoord;}.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final int SLOTS = 4;
    private static final long FRAME_TIMEOUT_MS = 2500;

    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /** Draws a bitmap texture; GLTextureView draws its frame overlay with it too. */
    public static final String FRAME_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Full-frame triangle strip: X, Y, Z, U, V.
    private static final float[] VERTICES = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f, };

    // Bitmap rows run top down, so the frame texture is read with t flipped.
    private static final float[] FRAME_ST_MATRIX = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1 };

    private Context mContext;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private int mWidth;
    private int mHeight;

    private SurfaceTexture[] mSurfaceTextures = new SurfaceTexture[SLOTS];
    private Surface[] mSurfaces = new Surface[SLOTS];
    private int[] mTextureIds = new int[SLOTS];
    private boolean[] mFrameAvailable = new boolean[SLOTS];
    private final Object mFrameSyncObject = new Object();

    private FloatBuffer mVertices;
    private float[] mSTMatrix = new float[16];
    private int mProgram;
    private int mFrameProgram;
    private int mFrameTextureId;

    /** Draws into the EGL context current on this thread. */
    public OutputSurface(Context context) {
        mContext = context;
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        int[] size = new int[2];
        EGL14.eglQuerySurface(display, drawSurface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(display, drawSurface, EGL14.EGL_HEIGHT, size, 1);
        setup(size[0], size[1]);
    }

    /** Draws into an off-screen EGL context of width x height, made current on this thread. */
    public OutputSurface(Context context, int width, int height) {
        mContext = context;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find an ES2 pbuffer EGL config");
        }
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs, 0);
        if (mEGLContext == EGL14.EGL_NO_CONTEXT || mEGLSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create the EGL context or surface");
        }
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        setup(width, height);
    }

    private void setup(int width, int height) {
        mWidth = width;
        mHeight = height;
        mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(VERTICES).position(0);
        android.opengl.Matrix.setIdentityM(mSTMatrix, 0);

        GLES20.glGenTextures(SLOTS, mTextureIds, 0);
        for (int i = 0; i < SLOTS; i++) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[i]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            mSurfaceTextures[i] = new SurfaceTexture(mTextureIds[i]);
            mSurfaceTextures[i].setOnFrameAvailableListener(this);
            mSurfaces[i] = new Surface(mSurfaceTextures[i]);
        }
        changeFragmentShader(VideoEffects.NO_EFFECT, 0);
    }

    /**
     * Draws from now on with the fragment shader of filter and, for a frame above 0, that frame's
     * drawable over the image (see VideoEffects).
     */
    public void changeFragmentShader(int filter, int frame) {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = createProgram(readRawText(mContext, VideoEffects.getShaderResourceId(filter)));

        if (mFrameProgram != 0) {
            GLES20.glDeleteProgram(mFrameProgram);
            GLES20.glDeleteTextures(1, new int[] { mFrameTextureId }, 0);
            mFrameProgram = 0;
        }
        if (frame > 0) {
            mFrameProgram = createProgram(FRAME_FRAGMENT_SHADER);
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Drawable drawable = mContext.getResources().getDrawable(VideoEffects.getFrameResourceId(frame));
            drawable.setBounds(0, 0, mWidth, mHeight);
            drawable.draw(new Canvas(bitmap));
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mFrameTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
    }

    /** The Surface a decoder renders slot index's images to. */
    public Surface getSurface(int index) {
        return mSurfaces[index];
    }

    /** Waits for the next image of slot index and latches it into its texture. */
    public void awaitNewImage(int index) {
        synchronized (mFrameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!mFrameAvailable[index]) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out on surface " + index);
                }
                try {
                    mFrameSyncObject.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            mFrameAvailable[index] = false;
        }
        mSurfaceTextures[index].updateTexImage();
    }

    /** Takes the texture transform of slot 0's latest image, used for every slot. */
    public void setTransformMatrix() {
        mSurfaceTextures[0].getTransformMatrix(mSTMatrix);
    }

    /** Draws slot 0's image over the whole frame. */
    public void drawImage() {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        draw(mProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[0], mSTMatrix);
        drawFrame();
    }

    /** Draws slot index's image into quadrant index. */
    public void drawImage(int index) {
        int x = (index % 2) * mWidth / 2;
        int y = (index < 2) ? mHeight / 2 : 0;
        GLES20.glViewport(x, y, mWidth / 2, mHeight / 2);
        draw(mProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[index], mSTMatrix);
        // The frame spans the whole picture; only its part over this quadrant is drawn here.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(x, y, mWidth / 2, mHeight / 2);
        drawFrame();
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    public void glFinish() {
        GLES20.glFinish();
    }

    /** Reads the drawn picture (width x height from the bottom left) into a Bitmap, top row first. */
    public Bitmap getFrame(int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows run bottom up.
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    /** Writes the drawn picture to path as PNG. */
    public void saveFrame(String path, int width, int height) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            getFrame(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public void release() {
        for (int i = 0; i < SLOTS; i++) {
            mSurfaces[i].release();
            mSurfaceTextures[i].release();
        }
        GLES20.glDeleteTextures(SLOTS, mTextureIds, 0);
        GLES20.glDeleteProgram(mProgram);
        if (mFrameProgram != 0) {
            GLES20.glDeleteProgram(mFrameProgram);
            GLES20.glDeleteTextures(1, new int[] { mFrameTextureId }, 0);
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            for (int i = 0; i < SLOTS; i++) {
                if (mSurfaceTextures[i] == surfaceTexture) {
                    mFrameAvailable[i] = true;
                }
            }
            mFrameSyncObject.notifyAll();
        }
    }

    private void drawFrame() {
        if (mFrameProgram != 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            draw(mFrameProgram, GLES20.GL_TEXTURE_2D, mFrameTextureId, FRAME_ST_MATRIX);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private void draw(int program, int target, int textureId, float[] stMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mVertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 5 * 4, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        mVertices.position(3);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 5 * 4, mVertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The text of a raw resource, such as the fragment shaders that VideoEffects names. */
    public static String readRawText(Context context, int resourceId) {
        try {
            InputStream in = context.getResources().openRawResource(resourceId);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Links the given fragment shader with the vertex shader that all the effects share. */
    public static int createProgram(String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Freed together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}
