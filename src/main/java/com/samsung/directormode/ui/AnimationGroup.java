/*
 * Plays a list of view animations one after another on a single View. addAnimation records each
 * animation with its duration and optional listener. start copies the list into a fresh queue and
 * plays the head, and each animation's end callback polls and starts the next, so the View's own
 * callbacks drive the chain. mAnimating is true from start until the last end callback or cancel,
 * and start does nothing while it is true. The recorded list survives a run, so start can replay
 * it until clear empties it.
 */
package com.samsung.directormode.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A set of animations that are played together but run sequentially.
 */
public class AnimationGroup {
    /**
     * Recorded animations in insertion order; start reads but never drains this list, so it can be
     * replayed.
     */
    private List<AnimationContainer> mAnimations = new ArrayList<AnimationContainer>();
    private View mView;
    /**
     * Rebuilt on every start and drained one element per end callback; cancel empties it to stop
     * the chain.
     */
    private Queue<AnimationContainer> mAnimationQueue;
    private boolean mAnimating;
    /**
     * The animation currently handed to the view, kept so cancel can stop it.
     */
    private Animation mActiveAnimation;

    /**
     * Listener for callers that only care about the end of an animation.
     */
    public abstract static class AnimationCompleteListener implements AnimationListener {
        /**
         * Empty start and repeat callbacks let subclasses implement only onAnimationEnd.
         */
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private class AnimationContainer {
        AnimationListener listener;
        Animation animation;

        public AnimationContainer(Animation animation, AnimationListener listener) {
            this.listener = listener;
            this.animation = animation;
        }
    }

    public AnimationGroup(View view) {
        mView = view;
    }

    public void addAnimation(Animation animation, int duration, AnimationListener listener) {
        // The duration is set on the Animation object itself, so adding the same instance twice
        // leaves both entries with the last duration given.
        animation.setDuration(duration);
        mAnimations.add(new AnimationContainer(animation, listener));
    }

    public void start() {

        // A group that is already running, or one with nothing recorded, is left untouched.
        if (!mAnimating && !mAnimations.isEmpty()) {
            mAnimating = true;
            mAnimationQueue = new ConcurrentLinkedQueue<AnimationContainer>();
            mAnimationQueue.addAll(mAnimations);
            // Only the head is started here; the rest are started from each end callback.
            start(mAnimationQueue.poll());
        }
    }

    public boolean hasStarted() {
        return mAnimating;
    }

    /**
     * Clearing the queue means no end callback can start another animation, while the recorded
     * list is kept for a later start.
     */
    public void cancel() {
        if (mAnimationQueue != null) {
            mAnimationQueue.clear();
        }

        if (mActiveAnimation != null) {
            mActiveAnimation.cancel();
        }

        mAnimating = false;
    }

    private void start(final AnimationContainer animationContainer) {
        if (animationContainer == null || animationContainer.animation == null)
            return;

        mActiveAnimation = animationContainer.animation;
        // Replaces any listener already set on the animation; the caller's listener, if any, is
        // only reached through this wrapper.
        mActiveAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (animationContainer.listener != null) {
                    animationContainer.listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationContainer.listener != null) {
                    animationContainer.listener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next animation is started before the caller's end listener runs, and
                // mAnimating drops to false only after the last one ends.
                if (mAnimationQueue.size() > 0) {
                    start(mAnimationQueue.poll());
                } else {
                    mAnimating = false;
                }

                if (animationContainer.listener != null) {
                    animationContainer.listener.onAnimationEnd(animation);
                }
            }
        });

        mView.startAnimation(animationContainer.animation);
    }

    public void clear() {
        mAnimations.clear();
    }
}
