/*
 * Hosts a LiveEditor that replaces the frame selector layout with a card-flip animation and flips
 * back when editing completes. Sources arrive in the arguments as a Parcelable array and are
 * handed to the editor only when the flip-in ends. Filter bitmaps and the FrameSelector reach the
 * editor in onViewCreated, so their setters must be called before then. When the editor reports
 * completion, destroy forces portrait, passes the editor's video effects to the
 * FrameSelectorActivity and flips back; once the flip-out ends, remove pops and removes this
 * fragment.
 */
package com.samsung.directormode;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.directormode.widgets.LiveEditor;
import com.samsung.groupcameraservice.R;

import java.util.ArrayList;

public class LiveEditorFragment extends Fragment implements LiveEditor.OnCompletion {

    public static final String LIVE_EDITOR = "liveEditorFragment";

    /**
     * Argument key whose value is a Parcelable array; every element is cast to Source.
     */
    public static final String SOURCE_BUNDLE_KEY = "sourceBundle";

    private LiveEditor mLiveEditor;

    private FrameSelector mFrameSelectorView;

    private java.util.ArrayList<Source> mSourceList = new java.util.ArrayList<Source>();

    private java.util.ArrayList<Bitmap> mFilterBitmaps = new java.util.ArrayList<Bitmap>();

    private Animator.AnimatorListener mFragmentInAnimationListener;

    private Animator.AnimatorListener mFragmentOutAnimationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so that creating the fragment again never appends duplicate sources.
        mSourceList.clear();
        Bundle args = getArguments();

        if (args != null && args.containsKey(SOURCE_BUNDLE_KEY)) {
            Parcelable[] parcels = args.getParcelableArray(SOURCE_BUNDLE_KEY);

            for (Parcelable parcelable : parcels) {
                mSourceList.add((Source)parcelable);
            }
        }

        mFragmentInAnimationListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Media is set only once the editor is fully flipped in.
                mLiveEditor.setMedia(mSourceList);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        };

        mFragmentOutAnimationListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The fragment is removed only after the flip-out animation has finished.
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.live_editor_fragment, container, false);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A retained instance keeps its fields, including the source list and bitmaps, across
        // activity re-creation.
        setRetainInstance(true);
        super.onViewCreated(view, savedInstanceState);

        mLiveEditor = (LiveEditor)view.findViewById(R.id.liveEditor);
        mLiveEditor.setCompletionListener(this);
        // The editor receives the current references; setter calls made after this point only
        // replace the fields.
        mLiveEditor.setFilterBitmaps(mFilterBitmaps);
        mLiveEditor.setFrameSelectorView(mFrameSelectorView);
        // The selector flips out and the editor flips in at the same time; only the flip-in has a
        // listener, which triggers setMedia.
        AnimatorSet animation = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(),
                                                    R.animator.card_flip_right_out);
        animation.setTarget(getActivity().findViewById(R.id.frameselector_layout));
        animation.start();

        animation = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(),
                                                    R.animator.card_flip_right_in);
        animation.setTarget(mLiveEditor);
        animation.addListener(mFragmentInAnimationListener);
        animation.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The editor re-lays out its views for the new configuration.
        mLiveEditor.setLayoutViews();
    }

    public void destroy() {
        // The host activity must be a FrameSelectorActivity, otherwise the cast below throws.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((FrameSelectorActivity)getActivity()).setVideoEffects(mLiveEditor.getVideoEffects());

        AnimatorSet animation = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(),
                                                    R.animator.card_flip_left_in);
        animation.setTarget(getActivity().findViewById(R.id.frameselector_layout));

        AnimatorSet animation1 = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(),
                                                    R.animator.card_flip_left_out);
        animation1.setTarget(mLiveEditor);
        // Only the editor's flip-out carries the listener, so remove runs when that animation
        // ends.
        animation1.addListener(mFragmentOutAnimationListener);
        animation1.start();
        animation.start();

        ((FrameSelectorActivity)getActivity()).updateMenuVisibility(false);
        getActivity().getActionBar().show();

    }

    /**
    * Remove the fragment and restore the main layout view.
    */
    private void remove() {
        // The editor is finished first, then the back stack is popped and the fragment is removed
        // in a separate transaction.
        mLiveEditor.finish();
        FragmentManager fm = getActivity().getFragmentManager();
        fm.popBackStack();
        fm.beginTransaction().remove(this).commit();
    }

    public void setFilterBitmaps(ArrayList<Bitmap> filterBitmapList) {
        mFilterBitmaps = filterBitmapList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped here; onConfigurationChanged and destroy would fail if they were called after
        // this.
        mLiveEditor = null;
    }

    public void setFrameSelectorView(FrameSelector frameSelector) {
        mFrameSelectorView = frameSelector;
    }

    @Override
    public void completed() {
        destroy();
    }

}
