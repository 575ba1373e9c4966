package com.samsung.directormode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The RelativeLayout that {@link VideoPlayer} is built on. VideoPlayer sizes its views itself
 * from the window size, so this layer adds nothing to RelativeLayout.
 */
public class SizeTrackingRelativeLayout extends RelativeLayout {

    public SizeTrackingRelativeLayout(Context context) {
        super(context);
    }

    public SizeTrackingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeTrackingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
