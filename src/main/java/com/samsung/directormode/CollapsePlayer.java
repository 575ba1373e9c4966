/*
 * Shows a full-screen video player that the user can drag down into a small corner window, drag
 * back up to full size, or swipe sideways to dismiss once it is collapsed. Touch events on the
 * player go to viewFloatScale and viewFadeRemove while a drag is in progress; these move, scale
 * and fade the player and its backgrounds directly. On release, setAnimator or fadeRemoveAnimation
 * finishes the motion. The fields mCollapsed, mFloatScale and mFadeRemove record which gesture is
 * active and whether the player rests collapsed. setVideoEffects must be called before the view is
 * created, and clips are read from the EXTRA_CLIPS argument only once the player's surface exists.
 */
package com.samsung.directormode;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.util.ArrayList;

/**
 * The host activity must be a FrameSelectorActivity, because several callbacks cast getActivity()
 * to it without checking.
 */
public class CollapsePlayer extends Fragment {

    
    /* Tag */
    public static final String COLLAPSE_PLAYER = "collapse_player";
    
    //Constants   
    private final long BASE_ANIMATION_DURATION_MS = 500;
    /**
     * Minimum drag, in raw pixels, before a move counts as a resize or a swipe, so small jitter
     * after ACTION_DOWN does not start either gesture.
     */
    private final float DELTA_THRESHOLD = 5;
    /**
     * Passed to setAnimator as if a drag had covered 55% of the collapse path: above 0.5 it picks
     * the collapsed target, and the duration is 500 × (1 − 0.55) = 225 ms.
     */
    private final float COLLAPSE_BUTTON_DURATION_SCALE = (float) 0.55;
    
    /**
     * Black background behind the player; its alpha falls as the player shrinks. The three gray
     * holder drawables always get 255 minus this alpha, so the two fades stay complementary.
     */
    private ColorDrawable mBackground;
    private ColorDrawable mPlayerBackground1;
    private ColorDrawable mPlayerBackground2;
    private ColorDrawable mSecurityBackground;

    /**
     * Decides which drag branch in onTouch applies and which collapsed X offset the swipe code
     * uses; onViewCreated and onConfigurationChanged keep it current.
     */
    private boolean mPortrait = true;

    /**
     * Read in onViewCreated to seed the player's filter and frame, so it has to be set through
     * setVideoEffects before then.
     */
    private VideoEffects mVideoEffects;

    /* Layouts */
    private VideoPlayer mCollapsePlayer;
    /**
     * Hidden as soon as a resize drag or the collapse button starts, and shown again only when the
     * player settles expanded.
     */
    private RelativeLayout mControlPane;
    private RelativeLayout mVideoPlayerHolder1;
    private RelativeLayout mVideoPlayerHolder2;
    private RelativeLayout mSecurityPlayerHolder;
    
    /* Event listeners */
    private View.OnTouchListener mVideoViewOntouchListener;
    private View.OnClickListener mCollapseBtnListener;
    private View.OnClickListener mSaveBtnListener;

    /* Constants */
    public static final String EXTRA_CLIPS = "clips";
 
    /**
     * Raw screen position of the last ACTION_DOWN; each ACTION_MOVE measures its offset from here,
     * so drag deltas are cumulative for the whole gesture.
     */
    private float mXDown;
    private float mYDown;   
    /**
     * Both sizes come from the window's shorter side (a quarter for the height, half for the
     * width), so the collapsed size is the same in either orientation; 1080 × 1920 gives 270 ×
     * 540.
     */
    private int mCollapsedHeight;
    private int mCollapsedWidth;
    /**
     * Refreshed from getVideoScaledSize before every use, so these always match the video's
     * current on-screen size.
     */
    private int mFullSizedHeight;
    private int mFullSizedWidth;
    /**
     * Horizontal scale applied on the last drag step; it is exactly 1 only when the player is at
     * full size, which the release handlers use to tell "never left full size" apart from a
     * partial drag.
     */
    private float mScale;
    /**
     * Last horizontal swipe offset, replayed by fadeRemoveAnimation when the finger lifts.
     */
    private float mDelta;
    /**
     * Signed drag progress: 0 to 1 along a collapse drag, −1 to 0 along an expand drag.
     * setAnimator uses it both to choose the target state and to set the duration.
     */
    private float mDurationScale;
    
    /* Fade remove argument */
    public static final float FADE_REMOVE_DELTA = (float) -10000;
    
    /**
     * mFloatScale marks a resize drag and mFadeRemove a sideways swipe; each ACTION_MOVE branch
     * excludes the other, and both are cleared on release or cancel.
     */
    private boolean mCollapsed = false;
    private boolean mFadeRemove = false;
    private boolean mFloatScale = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The player starts full screen without the action bar; the drag code shows the bar again
        // once the player has moved far enough down.
        getActivity().getActionBar().hide();
        
        mBackground = new ColorDrawable(Color.BLACK);
        mPlayerBackground1 = new ColorDrawable(Color.DKGRAY);
        mPlayerBackground2 = new ColorDrawable(Color.DKGRAY);
        mSecurityBackground = new ColorDrawable(Color.DKGRAY);
        
        // The gray holder backgrounds start transparent because the player starts full size over
        // an opaque black background.
        mPlayerBackground1.setAlpha(0);
        mPlayerBackground2.setAlpha(0);
        mSecurityBackground.setAlpha(0);
        
        // Requests portrait (either way up) before animating, because setAnimator's collapsed
        // target uses the portrait corner formulas.
        mCollapseBtnListener = new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                mControlPane.setVisibility(View.INVISIBLE);

                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);               
                
                setAnimator(COLLAPSE_BUTTON_DURATION_SCALE);
                mCollapsed = true;
            }
        };
        
        mSaveBtnListener = new View.OnClickListener() {
            /* Encode with the latest selected filter and frame effects. */
            @Override
            public void onClick(View v) {
                ((FrameSelectorActivity) getActivity())
                        .encode(new VideoEffects(mCollapsePlayer.getFilter(),
                                mCollapsePlayer.getFrame()));
            }
        };
        
        // ACTION_DOWN records the start point, ACTION_MOVE drives a resize or swipe step, and
        // ACTION_UP/ACTION_CANCEL settle whichever gesture was active. It returns true for every
        // event so the player keeps receiving the rest of the gesture.
        mVideoViewOntouchListener = new View.OnTouchListener() {    
            
            public boolean onTouch(View v, MotionEvent event) {
                float curY;
                float deltaY;
                float curX;
                float deltaX;
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mXDown = event.getRawX();
                    mYDown = event.getRawY();

                    break;

                case MotionEvent.ACTION_UP:
                    
                    if (mFloatScale) {
                        // Full scale means the player was dragged back to full size, so it stays
                        // expanded. Otherwise a collapse drag past half (e.g. 0.7), or an expand
                        // drag that has not reached half (e.g. −0.3, or 0), settles collapsed,
                        // while 0.3 or −0.7 settle expanded.
                        if (mScale != 1 && (mDurationScale > 0.5 || (mDurationScale > -0.5 && mDurationScale <= 0))) {
                            mCollapsed = true;                          
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        } else {
                            mCollapsed = false;
                            mControlPane.setVisibility(View.VISIBLE);
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        // At 0, 1 or −1 the player already rests in an end state, so no settle
                        // animation is started.
                        if (mDurationScale < 1 && mDurationScale > -1 && mDurationScale != 0) {
                            setAnimator(mDurationScale);
                        }
                    }
                        
                    // A swipe is finished by its own animation; otherwise an expanded player gets
                    // its controls back.
                    if (mFadeRemove) {
                        fadeRemoveAnimation(mDelta);
                    } else if (!mCollapsed) {
                        mCollapsePlayer.showControlPane();
                    }

                    // Cleared here so the next ACTION_DOWN starts with no gesture active.
                    mFloatScale = false;
                    mFadeRemove = false;
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    curY = event.getRawY();
                    curX = event.getRawX();
                    
                    deltaY = curY - mYDown;
                    deltaX = curX - mXDown;

                    // In portrait, an expanded player dragged down more than the threshold starts
                    // a collapse. Once mFloatScale is set the threshold no longer applies, so
                    // dragging back above the start point is still tracked.
                    if (mPortrait && !mCollapsed && (deltaY > DELTA_THRESHOLD || mFloatScale) && !mFadeRemove) {
                        viewFloatScale(true, deltaX, deltaY);                    
                        
                    } else if (mPortrait && mCollapsed && (deltaY < -DELTA_THRESHOLD || mFloatScale) && !mFadeRemove) {                            
                        // A collapsed player dragged up past the threshold starts expanding, under
                        // the same rule that later moves keep tracking.
                        viewFloatScale(false, deltaX, deltaY);
                        
                    } else if((!mPortrait && !mCollapsed && (deltaY > DELTA_THRESHOLD || mFloatScale) && !mFadeRemove)
                            || (!mPortrait && mCollapsed && (deltaY < -DELTA_THRESHOLD || mFloatScale) && !mFadeRemove)) {             
                        
                    } else if(mCollapsed && (deltaX > DELTA_THRESHOLD
                            || deltaX < -DELTA_THRESHOLD || mFadeRemove) && !mFloatScale) {
                        // Reached only when the player is collapsed and no resize is running. In
                        // landscape, vertical drags past the threshold match the empty branch
                        // above first, so they leave the player where it is instead of swiping it.
                        viewFadeRemove(deltaX);   
                    }
                    
                    break;
                    
                // Settles the gesture like ACTION_UP but leaves the requested orientation and the
                // control pane unchanged.
                case MotionEvent.ACTION_CANCEL:
                    
                    if (mFloatScale) {
                        // A player back at full scale is expanded whatever the progress value
                        // says.
                        if (mScale == 1)  {
                            mCollapsed = false;                          
                        } else if (mDurationScale > 0.5 || (mDurationScale > -0.5 && mDurationScale <= 0)) {
                            mCollapsed = true;
                        } else {
                            mCollapsed = false;
                        }
                        if (mDurationScale < 1 && mDurationScale > -1 && mDurationScale != 0) {
                            setAnimator(mDurationScale);
                        }
                    }
                        
                    if (mFadeRemove) {
                        fadeRemoveAnimation(mDelta);
                    } else if (!mCollapsed) {
                        mCollapsePlayer.showControlPane();
                    }

                    mFloatScale = false;
                    mFadeRemove = false;
                    break;    
                }
                return true;
            }
        };
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Pausing has the activity remove this fragment and stops playback, so the player does not
        // survive going into the background.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart because mCollapsePlayer only exists after onViewCreated; playback
        // has to wait until the texture surface is available.
        mCollapsePlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Bundle args = getArguments();
                
                // With no arguments, or no clip array, the player stays idle with no media.
                if (args != null && args.containsKey(EXTRA_CLIPS)) {
                    Parcelable[] parcels = args.getParcelableArray(EXTRA_CLIPS);
                    ArrayList<VideoPlayer.Clip> mediaToPlay = new ArrayList<VideoPlayer.Clip>();
                    

                    // Every parcel in the array must be a VideoPlayer.Clip.
                    for (Parcelable p : parcels) {
                        mediaToPlay.add(((VideoPlayer.Clip) p));
                    }

                    // If setMedia or play throws, the error is logged, a toast is shown and the
                    // fragment removes itself.
                    try {     
                        mCollapsePlayer.setMedia(mediaToPlay);  
                        mCollapsePlayer.play();
                    } catch (Exception e) {
                        Logging.Log(e);
                        Toast.makeText(getActivity(),
                                "No frame has been selected yet.",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } 
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                
                // Returning false leaves releasing the SurfaceTexture to its owner rather than the
                // TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.collapse_player_layout, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops playback, clears every gesture flag and goes back to a portrait-only request, so
        // the next player starts from a clean state.
        mCollapsePlayer.finish();     
        mCollapsed = false;
        mFloatScale = false;
        mFadeRemove = false;     
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Performs the same cleanup as onDestroy for callers outside the lifecycle, without removing
     * the fragment.
     */
    public void destroy() {     
        
        mCollapsePlayer.finish();     
        mCollapsed = false;
        mFloatScale = false;
        mFadeRemove = false;
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view uses mBackground, so the drag fades act on the whole screen behind the
        // player.
        view.setBackground(mBackground);
        
        mControlPane = (RelativeLayout) view.findViewById(R.id.control_pane);
        mVideoPlayerHolder1 = (RelativeLayout) view.findViewById(R.id.video_playback1_holder);
        mVideoPlayerHolder2 = (RelativeLayout) view.findViewById(R.id.video_playback2_holder);
        mSecurityPlayerHolder = (RelativeLayout) view.findViewById(R.id.security_playback_holder);

        // These listeners were created in onCreate, which always runs before this method.
        view.findViewById(R.id.collapse_btn)
                .setOnClickListener(mCollapseBtnListener);
        view.findViewById(R.id.save_btn)
                .setOnClickListener(mSaveBtnListener);

        mVideoPlayerHolder1.setBackground(mPlayerBackground1);
        mVideoPlayerHolder2.setBackground(mPlayerBackground2);
        mSecurityPlayerHolder.setBackground(mSecurityBackground);
        
        mCollapsePlayer = (VideoPlayer) view.findViewById(R.id.videoPlayer);
        
        // Fails unless setVideoEffects has already supplied mVideoEffects.
        mCollapsePlayer.setFilter(mVideoEffects.getFilterEffect());
        mCollapsePlayer.setFrame(mVideoEffects.getFrameEffect());

        mCollapsePlayer.setOnTouchListener(mVideoViewOntouchListener);

        // Index 0 is used as the horizontal extent and index 1 as the vertical one; a
        // wider-than-tall window starts in landscape mode.
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());
        
        if (windowSize[0] > windowSize[1]) {
            mPortrait = false;
        }

        mCollapsedHeight = windowSize[0] > windowSize[1] ? windowSize[1] / 4 : windowSize[0] / 4;
        mCollapsedWidth = windowSize[0]  > windowSize[1] ? windowSize[1] / 2 : windowSize[0] / 2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The window proportions change on rotation, so the collapsed size and the full video size
        // are recomputed before the player is repositioned.
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());
        
        mCollapsedHeight = windowSize[0] > windowSize[1] ? windowSize[1] / 4 : windowSize[0] / 4;
        mCollapsedWidth = windowSize[0]  > windowSize[1] ? windowSize[1] / 2 : windowSize[0] / 2;

        mFullSizedWidth = mCollapsePlayer.getVideoScaledSize()[0];
        mFullSizedHeight = mCollapsePlayer.getVideoScaledSize()[1];
        
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {    
            mPortrait = true;

            if (mCollapsed) {
                // Portrait corner position, the same target setAnimator uses: x = width/4 − 10 and
                // y = height/2 − width/8 − 10, which is (260, 815) for 1080 × 1920.
                mCollapsePlayer.setTranslationX(windowSize[0] / 4 - 10);          
                mCollapsePlayer.setTranslationY(windowSize[1] / 2 -  windowSize[0] / 8 - 10);
                mCollapsePlayer.setScaleX((float)mCollapsedWidth / mFullSizedWidth);
                mCollapsePlayer.setScaleY((float)mCollapsedHeight / mFullSizedHeight);
            }
        } else {
            mPortrait = false;
            if (mCollapsed) {
                // Landscape corner position: on 1920 × 1080, x = 960 − 270 − 10 = 680 and y = 540
                // − 135 − 10 = 395.
                mCollapsePlayer.setTranslationX(windowSize[0] / 2 - windowSize[1] / 4 - 10);              
                mCollapsePlayer.setTranslationY(windowSize[1] / 2 -  windowSize[1] / 8 - 10);
                mCollapsePlayer.setScaleX((float)mCollapsedWidth / mFullSizedWidth);
                mCollapsePlayer.setScaleY((float)mCollapsedHeight / mFullSizedHeight);
            }
        }

        // Overlays and the video aspect are laid out again for the new window size.
        mCollapsePlayer.setPlayOverlayRatio();
        mCollapsePlayer.setVideoRatio();  
        mCollapsePlayer.setSecurityCamPlaybackSize();
    }

    /**
     * The activity removes the fragment first, then the player is stopped.
     */
    private void finish() {
        ((FrameSelectorActivity) getActivity()).removeFragmentPlayer();
        mCollapsePlayer.finish();
    }
    
    /**
     * Applies one drag step immediately, with no animation. collapse = true moves the player from
     * full size toward the corner; false moves it from the corner back toward full size.
     */
    private void viewFloatScale(boolean collapse, float deltaX, float deltaY) {
        
        mFloatScale = true;
        mControlPane.setVisibility(View.INVISIBLE);
        
        mFullSizedWidth = mCollapsePlayer.getVideoScaledSize()[0];
        mFullSizedHeight = mCollapsePlayer.getVideoScaledSize()[1];

        // Chooses the branch from the current window proportions, not from mPortrait.
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());

        /* Portrait */
        if (windowSize[0] < windowSize[1]) {

            float yTranslation;
            float xTranslation;

            /* Change of the alpha values for smooth transitioning */
            float bAlpha;

            /* CollapsePlayer view's horizontal and vertical transition deltas */
            float baseCollapseVideoHeight = windowSize[0] / 4 - 10;
            // In portrait the X travel to the corner is width/4 − 10 and the Y travel is height/2
            // − width/8 − 10, i.e. 260 and 815 on 1080 × 1920.
            float baseCollapseVideoWidth = windowSize[1] / 2 - windowSize[0] / 8 - 10;

            float cX;
            float cY;
            float scaledX;
            float scaledY;
            float xIncrRatio;

            if (collapse) {

                /* Translates the video player to be collapsed */
                if (deltaY > baseCollapseVideoWidth) {
                    yTranslation = baseCollapseVideoWidth;
                } else if (deltaY < 0) {
                    yTranslation = 0;
                } else {
                    yTranslation = deltaY;
                }

                // Example: a 400 px drag gives 400 / 815 ≈ 0.49.
                mDurationScale = yTranslation / baseCollapseVideoWidth ;

                // The action bar appears once the player has moved down more than width/8 (135 px
                // on a 1080-wide window) and hides again above that.
                if (yTranslation > (windowSize[0] / 8)) {
                    if (!getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().show();
                    }
                } else {
                    if (getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().hide();
                    }
                }

            } else {

                /* Translates the video player to be expanded */
                if (deltaY < -baseCollapseVideoWidth) {
                    yTranslation = -baseCollapseVideoWidth;
                } else if (deltaY > 0) {
                    yTranslation = 0;
                    
                } else {
                    yTranslation = deltaY;
                }

                mDurationScale = yTranslation / baseCollapseVideoWidth;

                // While expanding, the bar stays visible until the player is within width/8 of
                // full size.
                if (yTranslation > (-(baseCollapseVideoWidth - windowSize[0] / 8))) {
                    if (!getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().show();
                    }
                } else {
                    if (getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().hide();
                    }
                }
            }

            scaledX = (float) mCollapsedWidth / mFullSizedWidth;
            scaledY = (float) mCollapsedHeight / mFullSizedHeight;

            // X moves in proportion to Y, so the player travels in a straight line to the corner:
            // 260 / 815 ≈ 0.319, and y = 400 gives x ≈ 127.6.
            xIncrRatio = baseCollapseVideoHeight / baseCollapseVideoWidth;

            xTranslation = xIncrRatio * yTranslation;
            // Black fades out linearly with travel: y = 400 gives (815 − 400) × 255 / 815 ≈ 129.8.
            bAlpha = (baseCollapseVideoWidth - Math.abs(yTranslation)) * 255 / baseCollapseVideoWidth;

            // Equals s^(y / travel), a geometric blend from 1 at the start to the collapsed scale
            // s at the corner; with s = 0.5 and y = 400 the result is ≈ 0.71.
            cX = (float) Math.pow(Math.pow(scaledX, 1 / baseCollapseVideoWidth), yTranslation);
            cY = (float) Math.pow(Math.pow(scaledY, 1 / baseCollapseVideoWidth), yTranslation);
            mScale = cX;

            // Expand offsets run from −travel to 0, so they are shifted to positions measured from
            // the top. Example: −300 gives y = 515, x ≈ 164.3 and black alpha ≈ 93.9.
            if (!collapse) {
                xTranslation = (xIncrRatio * yTranslation) + baseCollapseVideoHeight;

                bAlpha = 255 * Math.abs(yTranslation) / baseCollapseVideoWidth;

                yTranslation = yTranslation + baseCollapseVideoWidth;

                cX = (float) Math.pow(Math.pow(scaledX, 1 / baseCollapseVideoWidth), yTranslation);
                cY = (float) Math.pow(Math.pow(scaledY, 1 / baseCollapseVideoWidth), yTranslation);
                mScale = cX;
            }

            mCollapsePlayer.setTranslationY(yTranslation);
            mCollapsePlayer.setTranslationX(xTranslation);

            mCollapsePlayer.setScaleX(cX);
            mCollapsePlayer.setScaleY(cY);

            // The holder backgrounds take the complement, so together they always sum to 255.
            mBackground.setAlpha((int) bAlpha);

            mPlayerBackground1.setAlpha(255 - (int) bAlpha);
            mPlayerBackground2.setAlpha(255 - (int) bAlpha);
            mSecurityBackground.setAlpha(255 - (int) bAlpha);
        
        /* Landscape */
        } else {
            float yTranslation;

            /* Change of the alpha values for smooth transitioning */
            float bAlpha;

            /* CollapsePlayer view's horizontal and vertical transition deltas */
            float baseCollapseVideoHeight = windowSize[0] / 2 - windowSize[1] / 4
                    - 10;
            // In landscape the X travel is width/2 − height/4 − 10 and the Y travel is height/2 −
            // height/8 − 10, i.e. 680 and 395 on 1920 × 1080.
            float baseCollapseVideoWidth = windowSize[1] / 2
                    - windowSize[1] / 8 - 10;

            // Combines both axes into one progress along the diagonal: half the horizontal drag
            // plus the vertical drag times 680 / 790 ≈ 0.861. dx = 200 and dy = 300 give ≈ 358.2.
            float deltaAvg = deltaX / 2 + (baseCollapseVideoHeight / (baseCollapseVideoWidth * 2)) * deltaY;

            float cXHalf = (float) mCollapsedWidth / mFullSizedWidth;
            float cYHalf = (float) mCollapsedHeight / mFullSizedHeight;

            float cX;
            float cY;
            float actionbarDeltaY;
            
            if (collapse) {

                // Clamped to 0 to the full X travel, so the value doubles as the X translation.
                if (deltaAvg > baseCollapseVideoHeight) {
                    deltaAvg = baseCollapseVideoHeight;
                } else if (deltaAvg < 0) {
                    deltaAvg = 0;
                }

                // Example: 358.2 / 680 ≈ 0.527.
                mDurationScale = deltaAvg / baseCollapseVideoHeight;

                // Y follows the same straight line: 395 / 680 × 358.2 ≈ 208.1.
                yTranslation = (baseCollapseVideoWidth / baseCollapseVideoHeight) * deltaAvg;
                bAlpha = (baseCollapseVideoHeight - Math.abs(deltaAvg))
                        * 255 / baseCollapseVideoHeight;

                cX = (float) Math.pow(Math.pow(cXHalf, 1 / baseCollapseVideoHeight), deltaAvg);
                cY = (float) Math.pow(Math.pow(cYHalf, 1 / baseCollapseVideoHeight), deltaAvg);

                // Estimates how far the top edge has dropped: the translation plus half the window
                // height times the shrink, with scaling about the view centre. The bar shows once
                // this passes the action bar's height.
                actionbarDeltaY = yTranslation + windowSize[1] / 2 * (1 - cY);

                if (actionbarDeltaY > ((FrameSelectorActivity) getActivity()).getActionbarHeight()) {
                    if (!getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().show();
                    }
                } else {         
                    if (getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().hide();
                    }
                }
            } else {

                // When expanding, the value is clamped to −680 to 0.
                if (deltaAvg < -baseCollapseVideoHeight) {
                    deltaAvg = -baseCollapseVideoHeight;
                } else if (deltaAvg > 0) {
                    deltaAvg = 0;
                }
                
                mDurationScale = deltaAvg / baseCollapseVideoHeight;

                // Y is measured from the collapsed position, so 0 lands at the corner and −680 at
                // the top.
                yTranslation = (baseCollapseVideoWidth / baseCollapseVideoHeight) * deltaAvg
                        + baseCollapseVideoWidth;
                bAlpha = 255 * Math.abs(deltaAvg) / baseCollapseVideoHeight;

                // Shifted into 0 to 680 so the same value serves as both the X translation and the
                // scale exponent.
                deltaAvg = deltaAvg + baseCollapseVideoHeight;

                cX = (float) Math.pow(Math.pow(cXHalf, 1 / baseCollapseVideoHeight), deltaAvg);
                cY = (float) Math.pow(Math.pow(cYHalf, 1 / baseCollapseVideoHeight), deltaAvg);

                actionbarDeltaY = yTranslation + windowSize[1] / 2 * (1 - cY);

                if (actionbarDeltaY > ((FrameSelectorActivity) getActivity()).getActionbarHeight()) {
                    if (!getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().show();
                    }
                } else {
                    if (getActivity().getActionBar().isShowing()) {
                        getActivity().getActionBar().hide();
                    }
                }
            }

            mScale = cX;

            mCollapsePlayer.setTranslationY(yTranslation);
            mCollapsePlayer.setTranslationX(deltaAvg);

            mCollapsePlayer.setScaleX(cX);
            mCollapsePlayer.setScaleY(cY);

            mBackground.setAlpha((int) bAlpha);
            mPlayerBackground1.setAlpha(255 - (int) bAlpha);
            mPlayerBackground2.setAlpha(255 - (int) bAlpha);
            mSecurityBackground.setAlpha(255 - (int) bAlpha);
        }
    }

    /**
     * Applies one sideways swipe step to a collapsed player, moving it from its corner X position
     * and lowering its view alpha.
     */
    private void viewFadeRemove(float deltaX) {
        mDelta = deltaX;
        mFadeRemove = true;
        
        float alpha;
        float xTranslation;
        
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());
        float collapsedX;
        
        if(mPortrait) {
            collapsedX = windowSize[0] / 4 - 10;
        } else {
            collapsedX = (windowSize[0] / 2 - windowSize[1] / 4 - 10);
        }
            
        // Dragging right fades over the collapsed width (dx = 270 with width 540 gives alpha 0.5);
        // dragging left fades over the window width (dx = −540 on 1080 gives 0.5).
        if (deltaX > 0) {
            xTranslation = collapsedX + deltaX;
            alpha = (mCollapsedWidth - deltaX) / mCollapsedWidth;
        } else {
            alpha = (windowSize[0] + deltaX) / windowSize[0];
            xTranslation = collapsedX + deltaX;
        }
        
        mCollapsePlayer.setTranslationX(xTranslation);
        mCollapsePlayer.setAlpha(alpha);
    }
    
    /**
     * Public so callers can pass FADE_REMOVE_DELTA to dismiss the player outright. Otherwise it
     * either completes a swipe off screen or snaps the player back to its corner.
     */
    public void fadeRemoveAnimation(float deltaX) {
        
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());
        
        float xTranslation;
        float alpha;
        float duration;
        float collapsedX;

        if(mPortrait) {
            collapsedX = windowSize[0] / 4 - 10;
        } else {
            collapsedX = (windowSize[0] / 2 - windowSize[1] / 4 - 10);
        }
 
        // Moves right use a fixed duration of width ratio × 500, i.e. 250 ms on the example
        // window. The player leaves once it has passed half its collapsed width (270 px) and snaps
        // back otherwise.
        if (deltaX > 0) {
            duration = (float) mCollapsedWidth
                    / windowSize[0] * BASE_ANIMATION_DURATION_MS;
    
            if (deltaX > (mCollapsedWidth / 2)) {
                xTranslation = collapsedX + mCollapsedWidth;
                alpha = 0;
            } else {
                xTranslation = collapsedX;
                alpha = 1;
            }
            
        } else {
            // The sentinel offset skips the threshold and always slides the player off to the left
            // over the full 500 ms.
            if (deltaX == FADE_REMOVE_DELTA) {
                duration = BASE_ANIMATION_DURATION_MS;
                xTranslation = -(collapsedX + mCollapsedWidth);
                alpha = 0;
                
            } else if (deltaX < -((windowSize[0] - mCollapsedWidth) / 2)) {
                duration = (windowSize[0] + deltaX)
                        / windowSize[0] * BASE_ANIMATION_DURATION_MS;
                xTranslation = -(collapsedX + mCollapsedWidth);
                alpha = 0;  
            } else {
                
                // The snap-back duration grows with the distance: dx = −100 gives ≈ 46 ms.
                duration = (-deltaX / windowSize[0]) * BASE_ANIMATION_DURATION_MS;
                xTranslation = collapsedX;
                alpha = 1;
            }    
        }
        
        // Only a full fade-out leads to removal; a snap-back ends with nothing more to do.
        final boolean fadeRemoved = alpha == 0;
    
        mCollapsePlayer.animate().setDuration((long) duration)
                .translationX(xTranslation).alpha(alpha)
                .withEndAction(new Runnable() {

                    @Override
                    public void run() {

                        // The current filter and frame are handed to the activity before the
                        // fragment is removed, so the user's choices survive the dismissal.
                        if (fadeRemoved) {
                            ((FrameSelectorActivity) getActivity())
                                    .setVideoEffects(new VideoEffects(
                                            mCollapsePlayer.getFilter(),
                                            mCollapsePlayer.getFrame()));
                        
                            ((FrameSelectorActivity) getActivity()).removeFragmentPlayer();
                            mCollapsed = false;
                        }

                    }
            });
    }

    /**
     * Takes signed drag progress, not pixels. From it, this settles the player either in the
     * corner or at full size, animating the backgrounds and the player together.
     */
    private void setAnimator(float deltaY) {
        float duration;        
        
        // The duration peaks at 250 ms at ±0.5 and falls to 0 at the ends: 0.3 and 0.7 both give
        // 150 ms.
        if (Math.abs(deltaY) <= 0.5) {
            duration = BASE_ANIMATION_DURATION_MS *  Math.abs(deltaY);
        } else {
            duration = BASE_ANIMATION_DURATION_MS * (1 - Math.abs(deltaY));
        }
           
        int[] windowSize = mCollapsePlayer.getWindowSize(getActivity());

        mFullSizedWidth = mCollapsePlayer.getVideoScaledSize()[0];
        mFullSizedHeight = mCollapsePlayer.getVideoScaledSize()[1];
        
        // The default target is the portrait corner, the same position onConfigurationChanged uses
        // for a collapsed portrait player.
        float xTranslation = windowSize[0] / 4 - 10;         
        float yTranslation = (windowSize[1] / 2 -  windowSize[0] / 8 - 10);

        float scaleX;
        float scaleY;
        
        // Same split as the release handlers: progress above 0.5, or in (−0.5, 0], collapses;
        // anything else returns to full size with no offset.
        if (deltaY > 0.5 || (deltaY > -0.5 && deltaY <= 0)) {
            scaleX = (float) mCollapsedWidth / mFullSizedWidth;         
            scaleY = (float) mCollapsedHeight / mFullSizedHeight;

        } else {
            xTranslation = 0;
            yTranslation = 0;
            scaleX = 1;
            scaleY = 1;
        }

        float alpha;
        // Black goes fully opaque only when expanding; when collapsing it fades out while the gray
        // holders fade in.
        if (scaleX == 1) {
            alpha = 255;
        } else {
            alpha = 0;
        }
       
        // Each animator is given only an end value, so it starts from the drawable's current alpha
        // and a half-finished drag fade carries on smoothly.
        ObjectAnimator bgColorAnim = ObjectAnimator.ofInt(mBackground, "alpha",
                (int) alpha).setDuration((long) duration);
        
        bgColorAnim.start();

       
        ObjectAnimator bgColorAnim1 = ObjectAnimator.ofInt(mPlayerBackground1,
                "alpha", 255 - (int) alpha).setDuration((long) duration);
        
        bgColorAnim1.start();

        ObjectAnimator bgColorAnim2 = ObjectAnimator.ofInt(mPlayerBackground2,
                "alpha", 255 - (int) alpha).setDuration((long) duration);
        
        bgColorAnim2.start();

        
        ObjectAnimator bgColorAnim3 = ObjectAnimator.ofInt(
                mSecurityBackground, "alpha", 255 - (int) alpha)
                .setDuration((long) duration);
        
        bgColorAnim3.start();

        // The player's move and scale run with the same duration as the background fades, so both
        // finish together.
        mCollapsePlayer.animate().setDuration((long) duration)
                .scaleX(scaleX).scaleY(scaleY)
                .translationX(xTranslation)
                .translationY(yTranslation)
                .withEndAction(new Runnable() {

                    @Override
                    public void run() {
                        if (deltaY > 0.5 || (deltaY > -0.5 && deltaY <= 0)) {
                            // The end action can run after the fragment has been detached, so the
                            // activity is checked before it is used.
                            if (getActivity() != null) {
                                if (!getActivity().getActionBar().isShowing()) {
                                    getActivity().getActionBar().show();
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                if (getActivity().getActionBar().isShowing()) {
                                    getActivity().getActionBar().hide();
                                    // Once the player is back at full size, orientation is handed
                                    // back to the sensor.
                                    getActivity().setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                            }                       
                        }
                    }
                }).start();
    }
    
    public void play() {
        // Restarts only after the previous playback has finished, so a call during playback does
        // nothing.
        if (mCollapsePlayer.mIsPlayBackFinished) {
            mCollapsePlayer.play();
        }
    }
    
    /**
     * Has to be called before the view is created; onViewCreated reads this value.
     */
    public void setVideoEffects(VideoEffects videoEffects) {
        mVideoEffects = videoEffects;
    }
    
}
