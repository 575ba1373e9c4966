/*
 * Shows a rotate-device hint: a FrameLayout holding one ImageView that stays GONE until the device
 * turns into a portrait position. While attached, an OrientationEventListener maps sensor angles
 * to portrait or landscape and, on each change into portrait, runs a 2250 ms animation set (fade
 * in, 90 degree turn, fade out), after which the layout is GONE again. Tapping the indicator stops
 * all later animations for this instance, and detaching disables the listener.
 */
package com.samsung.groupcamera;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RotationIndicator extends FrameLayout {

    /**
     * Fade-in and fade-out each last 500 ms; the rotation runs its 1250 ms between them.
     */
    private static final int FADE_DURATION = 500;
    private static final int ROTATION_DURATION = 1250;
    private ImageView mIndicator;
    private OrientationEventListener mOrientation;
    /**
     * Cleared by a tap and never set again, so later portrait changes show nothing.
     */
    private boolean mAnimationsEnabled = true;

    public RotationIndicator(Context context) {
        super(context);
        init();
    }

    public RotationIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotationIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mIndicator = new ImageView(getContext());
        mIndicator.setImageResource(R.drawable.rotate_device);
        // Hidden until an orientation change starts an animation.
        setVisibility(GONE);
        addView(mIndicator);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mAnimationsEnabled = false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // A new listener is created on each attach and disabled on detach.
            mOrientation = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

                // Starts false, so the first reading in a portrait band counts as a change and
                // plays the animation.
                private boolean mIsPort;

                @Override
                public void onOrientationChanged(int angle) {
                    // determine our orientation based on sensor response
                    boolean isPortrait = mIsPort;

                    // Angles 315 to 44 and 135 to 224 count as portrait, 45 to 134 and 225 to 314
                    // as landscape. The listener's unknown value, -1 when the device lies flat,
                    // matches no band and keeps the previous state.
                    if (angle >= 315 || angle < 45) {
                        isPortrait = true;
                    } else if (angle >= 45 && angle < 135) {
                        isPortrait = false;
                    } else if (angle >= 135 && angle < 225) {
                        isPortrait = true;
                    } else if (angle >= 225 && angle < 315) {
                        isPortrait = false;
                    }

                    // orientation has changed, change the display.
                    if (isPortrait != mIsPort) {
                        mIsPort = isPortrait;

                        // Only turning into portrait plays the hint; turning to landscape just
                        // records the state.
                        if (mIsPort) {
                            startAnimation();
                        }
                    }
                }
            };
            mOrientation.enable();
        } catch (UnsupportedOperationException e) {
            // No hardware, no rotation indicators
            setVisibility(GONE);
        }
    }

    private void startAnimation() {
        // Hides the layout and cancels a running hint so the new one restarts from the beginning.
        cancelAnimation();
        if (mAnimationsEnabled) {
            setVisibility(VISIBLE);
            // Passing false keeps each child's own interpolator; the children run in sequence
            // through their start offsets.
            AnimationSet set = new AnimationSet(false);
            set.setFillEnabled(true);

            AlphaAnimation alphaFadeIn = new AlphaAnimation(0, 1);
            alphaFadeIn.setDuration(FADE_DURATION);
            alphaFadeIn.setInterpolator(new DecelerateInterpolator());
            set.addAnimation(alphaFadeIn);

            // Turns from -45 to -135 degrees around the image center, a 90 degree
            // counter-clockwise turn.
            RotateAnimation rotation = new RotateAnimation(-45, -135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(ROTATION_DURATION);
            rotation.setStartOffset(FADE_DURATION);
            rotation.setInterpolator(new LinearInterpolator());

            set.addAnimation(rotation);

            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(FADE_DURATION);
            // Starts at 1750 ms, after fade-in and rotation, so the set ends at 2250 ms.
            fadeOut.setStartOffset(FADE_DURATION+ROTATION_DURATION);
            fadeOut.setInterpolator(new AccelerateInterpolator());

            set.addAnimation(fadeOut);

            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Collapses the layout once the whole set has ended.
                    setVisibility(GONE);
                }
            });

            mIndicator.setAnimation(set);
            mIndicator.startAnimation(set);
        }
    }

    private void cancelAnimation() {
        setVisibility(GONE);
        if (mIndicator.getAnimation() != null) {
            mIndicator.getAnimation().cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mOrientation != null) {
            // Stops sensor callbacks while the view is off the window.
            mOrientation.disable();
        }
    }
}
