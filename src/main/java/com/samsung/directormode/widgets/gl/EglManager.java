/*
 * Creates an OpenGL ES 2 context on the default EGL display and renders into a window surface
 * built from a SurfaceTexture. initialize must run first. It records the caller's current EGL
 * state, initializes the display, picks an 8-bit RGBA window config and creates the context.
 * resize then builds the window surface, bind makes it current, and swapBuffers presents it.
 * unbind either restores the recorded state or clears the current context, while destroy and
 * releaseThread free the surface and context.
 */
package com.samsung.directormode.widgets.gl;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglManager {

    /**
     * Renderable-type bit passed to eglChooseConfig so that only configs usable with OpenGL ES 2
     * are returned.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;

    private EGL10 mEgl = null;
    EGLDisplay mEglDisplay = null;
    EGLSurface mEglSurface = null;
    EGLContext mEglContext = null;
    EGLConfig mEglConfig = null;

    /**
     * Display, surfaces and context that were current on the calling thread when initialize ran;
     * unbind puts them back on the UI thread.
     */
    EGLDisplay mSystemDisplay = null;
    EGLSurface mSystemReadSurface = null;
    EGLSurface mSystemDrawSurface = null;
    EGLContext mSystemContext = null;

    public void initialize() {
        // mEgl serves as the initialized flag; destroy and releaseThread set it back to null,
        // which lets initialize run again.
        if (mEgl != null) {
            throw new RuntimeException("EGL is already initialized!");
        }

        mEgl = (EGL10) EGLContext.getEGL();

        // Captured before this class makes anything current, so the caller's state can be restored
        // later.
        mSystemDisplay = mEgl.eglGetCurrentDisplay();
        mSystemReadSurface = mEgl.eglGetCurrentSurface(EGL10.EGL_READ);
        mSystemDrawSurface = mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        mSystemContext = mEgl.eglGetCurrentContext();

        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("EGL_NO_DISPLAY");
        }

        int[] version = new int[2];
        if (!mEgl.eglInitialize(mEglDisplay, version)) {
            throw new RuntimeException("Error in eglInitialize!");
        }

        mEglConfig = chooseEglConfig();
        if (mEglConfig == null) {
            throw new RuntimeException("Couldn't set the EGL Configuration");
        }

        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        // Key/value attribute list ended by EGL_NONE, requesting client version 2 with no shared
        // context.
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
                EGL10.EGL_NO_CONTEXT,
                attrib_list);
        if (mEglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("Couldn't create EGL context!");
        }
    }

    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int s = 8;
        int configAttribs[] = { EGL10.EGL_RED_SIZE, s, EGL10.EGL_GREEN_SIZE, s,
                EGL10.EGL_BLUE_SIZE, s, EGL10.EGL_ALPHA_SIZE, s, EGL10.EGL_SURFACE_TYPE,
                EGL10.EGL_WINDOW_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

        // Asks for at most one match; when configsCount reports zero, null is returned and
        // initialize throws.
        if (!mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, 1,
                configsCount)) {
            throw new RuntimeException("Unable to find the given EGL config");
        }
        return (configsCount[0] > 0) ? configs[0] : null;
    }

    public EGLConfig getConfig() {
        return mEglConfig;
    }

    public EGLSurface getSurface() {
        return mEglSurface;
    }

    public EGLContext getContext() {
        return mEglContext;
    }

    public void resize(SurfaceTexture surface) {
        if (mEgl == null) {
            return;
        }

        // A window surface belongs to one SurfaceTexture, so the previous surface is destroyed
        // before one is made for the given texture.
        if (mEglSurface != null) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }

        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
        if (mEglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Unable to create EGL WindowSurface!");
        }
    }

    public void destroy() {
        if (mEgl == null) {
            return;
        }

        if (mEglSurface != null) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }
        if (mEglContext != null) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }

        mEglConfig = null;
        mEgl = null;
    }

    public void bind() {
        if (mEgl == null) {
            return;
        }

        // The window surface serves as both draw and read target, so resize must have run for
        // rendering to reach the texture.
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }
    public boolean isUiThread() {
        return Thread.currentThread().equals(
                Looper.getMainLooper().getThread());
    }
    public void unbind() {

        // On the UI thread the state recorded by initialize is restored; on other threads no
        // context is left current.
        if (isUiThread()) {
            mEgl.eglMakeCurrent(mSystemDisplay, mSystemDrawSurface, mSystemReadSurface,
                    mSystemContext);
        } else {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
    }

    public void releaseThread() {
        if (mEgl == null) {
            return;
        }

        // Releases the context from this thread before destroying it and the surface.
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (mEglSurface != null) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }
        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
        mEglDisplay = null;
        mEglSurface = null;
        mEglContext = null;
        mEgl = null;
    }


    public boolean swapBuffers() {
        // Returns false when not initialized; otherwise presents the window surface's back buffer.
        return (mEgl == null) ? false : mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
    }
}
