/*
 * Shows a walkthrough screen in which a finger image slides across four frames, highlighting each
 * frame as it arrives, with an OK button that saves a "do not show" choice and closes the screen.
 * The animation is built only after layout, because the frame positions come from
 * getLocationInWindow, and it starts 3 seconds after the first global layout. Each
 * animateSelection call appends one translate step and its listener to a shared AnimationGroup,
 * and set.start() runs the steps. getViewCenter turns a frame into a target point shifted by the
 * initial hand offsets.
 */
package com.samsung.directormode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;

import com.samsung.directormode.ui.AnimationGroup;
import com.samsung.groupcameraservice.R;

public class DirectorModeIntro extends Activity {
    /**
     * Added to every computed centre, and used alone as the start point when there is no previous
     * frame. For example, a frame at window (100, 500) with width 200 gives a centre of (200,
     * 600), which becomes (-160, 230).
     */
    private static final float INITIAL_OFFSET_HAND_Y = -370;
    private float INITIAL_OFFSET_HAND_X = -360; // This value can be modified to
                          // have the animation start
                          // with an horizontal offset

    private View mFinger;

    private View mFrame1;

    private View mFrame2;

    private View mFrame3;

    private View mFrame4;

    private CheckBox mDoNotShow;

    private int mFrameSize;

    private int mTablePadding;

    private Handler mHandler = new Handler();

    private boolean mAnimationShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_director_mode_intro);

        Resources res = getResources();
        mTablePadding = res.getDimensionPixelSize(R.dimen.dm_help_table_padding);
        mFrameSize = res.getDimensionPixelSize(R.dimen.dm_frame_size);

        mFinger = findViewById(R.id.finger);
        mFrame1 = findViewById(R.id.frame1);
        mFrame2 = findViewById(R.id.frame2);
        mFrame3 = findViewById(R.id.frame3);
        mFrame4 = findViewById(R.id.frame4);
        mDoNotShow = (CheckBox)findViewById(R.id.do_not_show);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously before finish(), so the choice is stored by the
                // time the screen closes.
                SharedPreferences mSharedPref = getSharedPreferences(
                                            "help_screen_settings",
                                            Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPref.edit();

                editor.putBoolean("HELP_DM_WALKTHROUGH_DO_NOT_SHOW", mDoNotShow.isChecked());
                editor.commit();
                finish();
            }

        });

        final AnimationGroup set = new AnimationGroup(mFinger);
        ViewTreeObserver vto = findViewById(R.id.root).getViewTreeObserver();
        // The listener is never removed, so it fires on every layout pass and posts a delayed
        // runnable each time; mAnimationShown makes every run after the first do nothing.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mAnimationShown) {
                            mAnimationShown = true;

                            int[] loc = new int[2];
                            mFrame1.getLocationOnScreen(loc);
                            mFinger = findViewById(R.id.finger);

                            // The first step has zero duration and starts from the offset-only
                            // point, which places the finger on frame 1; the next three steps each
                            // take 1000 ms.
                            animateSelection(set, null, mFrame1, 0);
                            animateSelection(set, mFrame1, mFrame2, 1000);
                            animateSelection(set, mFrame2, mFrame3, 1000);
                            animateSelection(set, mFrame3, mFrame4, 1000);
                            set.start();
                        }
                    }
                }, 3000);
            }
        });

    }

    /**
     * Both positions are measured now, when the step is built, so later layout changes do not move
     * this step.
     */
    private void animateSelection(AnimationGroup set, final View lastFrame, final View nextFrame,
                                  final int duration) {
        final PointF lastPos = getViewCenter(lastFrame);
        final PointF nextPos = getViewCenter(nextFrame);

        // TranslateAnimation takes (fromX, toX, fromY, toY) as deltas relative to the view's own
        // position, which is why the offsets are folded into each point.
        Animation initialPositionAnim = new TranslateAnimation(lastPos.x, nextPos.x, lastPos.y,
                                                    nextPos.y);

        AnimationGroup.AnimationCompleteListener listener = new AnimationGroup.AnimationCompleteListener() {
            @Override
            public void onAnimationStart(Animation anim) {

                // Make the frame selected two thirds into the animation
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextFrame.setBackgroundColor(getResources().getColor(
                                                                        android.R.color.holo_blue_dark));
                    }
                }, (int)(duration * 2f / 3f));
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // A view Animation only moves the drawing, so after the last step the finger's
                // translation is set explicitly to keep it on frame 4.
                if (nextFrame == mFrame4) {
                    mFinger.setTranslationX(nextPos.x);
                    mFinger.setTranslationY(nextPos.y);
                }

            }
        };

        set.addAnimation(initialPositionAnim, duration, listener);
    }

    private PointF getViewCenter(View endView) {
        float x;
        float y;
        PointF ctr = new PointF(INITIAL_OFFSET_HAND_X, INITIAL_OFFSET_HAND_Y);
        if (endView != null) {
            int offset[] = new int[2];
            // Half the width is used for both x and y, so the centre assumes a square frame.
            float center = endView.getWidth() / 2f;
            endView.getLocationInWindow(offset);
            x = offset[0] + center;
            y = offset[1] + center;
            ctr.x += x;
            ctr.y += y;
        }
        return ctr;
    }
}
