// Stands in for the GPU side of android.view.TextureView, which a JVM has not: on a phone the first hardware-accelerated
// draw of an attached, shown TextureView makes its texture layer, and with it the SurfaceTexture that is handed to the
// view's SurfaceTextureListener (onSurfaceTextureAvailable). Under Robolectric nothing draws and its own shadow makes no
// layer, so no listener would ever hear of a surface. This shadow makes the SurfaceTexture when the view would first be
// drawn (a pre-draw pass of its window in which it is shown and has a size) and tells the listener; size changes and
// the release on detach then run in TextureView's own code, as on a phone.
package com.samsung.directormode.widgets.gl;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowGpuTextureView extends ShadowTextureView {

    @RealObject
    private TextureView realTextureView;

    private final ViewTreeObserver.OnPreDrawListener firstDraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (realTextureView.getSurfaceTexture() == null && realTextureView.isShown()
                    && realTextureView.getWidth() > 0 && realTextureView.getHeight() > 0) {
                SurfaceTexture surface = new SurfaceTexture(false);
                surface.setDefaultBufferSize(realTextureView.getWidth(), realTextureView.getHeight());
                ReflectionHelpers.setField(realTextureView, "mSurface", surface);
                TextureView.SurfaceTextureListener listener = realTextureView.getSurfaceTextureListener();
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(surface, realTextureView.getWidth(),
                            realTextureView.getHeight());
                }
            }
            return true;
        }
    };

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realTextureView).onAttachedToWindow();
        realTextureView.getViewTreeObserver().addOnPreDrawListener(firstDraw);
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        realTextureView.getViewTreeObserver().removeOnPreDrawListener(firstDraw);
        reflector(TextureViewReflector.class, realTextureView).onDetachedFromWindowInternal();
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindowInternal();
    }
}
