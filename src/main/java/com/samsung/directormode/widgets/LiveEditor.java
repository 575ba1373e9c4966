/*
 * Shows up to four time-offset video clips at once, with one enlarged as the main view whose audio
 * is heard. The user can switch the main view, scrub a shared timeline, and pick a filter and a
 * frame effect. init builds the listeners, views, players and effect pagers; setMedia then sorts
 * the sources by file offset and prepares one MediaPlayer per source. Once every source reports
 * prepared, onPrepared starts player 0 and arms countdown timers that start the others at their
 * offsets. Each switch reorders mViewHoldersList, whose slot 0 is laid out large, and passes the
 * chosen source span to the FrameSelector from setFrameSelectorView; finish stops the timers and
 * releases the players.
 */
package com.samsung.directormode.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.sources.SecurityCamSource;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.gl.GLTextureView;
import com.samsung.directormode.widgets.wheel.view.Wheel;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the prepared and completion listener for its own four players, so a single onPrepared
 * and onCompletion serve them all and tell the players apart by reference.
 */
public class LiveEditor extends RelativeLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Callback that onCompletion fires once mLockedPlayers holds four views, that is, once every
     * stream view's clip has reached its end.
     */
    public interface OnCompletion {
        public void completed();
    }
    /**
     * Listeners are created in setListener and attached in init, so these fields must be assigned
     * before any view receives them.
     */
    private View.OnClickListener mPlayButtonListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;
    private Wheel.OnScrollListener mWheelScrollListener;
    private Runnable mSeekBarRunnable;
    private Button mPlayButton;
    private SeekBar mSeekBar;
    private Wheel mWheel;

    private View.OnClickListener mStreamClickListener;
    private View.OnClickListener mEmptyViewClickListener;
    private View.OnClickListener mSecCamClickListener;
    private View.OnClickListener mEncodeButtonOnClickListener;
    private View.OnClickListener mFlipButtonOnClickListener;                                

    /**
     * Stream view N is paired with mVideoPlayerN in init, and relatedVideoPlayer relies on that
     * pairing to go from a view back to its player.
     */
    private GLTextureView mStreamVideoView0;
    private GLTextureView mStreamVideoView1;
    private GLTextureView mStreamVideoView2;
    private GLTextureView mStreamVideoView3;

    private Button mSecCamButton;
    private RelativeLayout mSecCamHolder;
    /**
     * Each holder wraps one stream view; getClickedPlayerIndex turns a holder back into the index
     * of its player and source.
     */
    private RelativeLayout mVideoHolder0;
    private RelativeLayout mVideoHolder1;
    private RelativeLayout mVideoHolder2;
    private RelativeLayout mVideoHolder3;

    /**
     * Placeholder 0 takes part in the slot rotation of mViewHoldersList; placeholders 1 to 3 are
     * only made visible by the security camera layout.
     */
    private RelativeLayout mEmptyVideoHolder0;
    private RelativeLayout mEmptyVideoHolder1;
    private RelativeLayout mEmptyVideoHolder2;
    private RelativeLayout mEmptyVideoHolder3;

    private RelativeLayout mFilterSelectorHolder;
    private RelativeLayout mFrameSelectorHolder;
    private RelativeLayout mControlPanel;
    private RelativeLayout mActionbarLandscape;

    private FrameSelector mFrameSelectorView;
    private ViewPager mFrameSelector;
    private ViewPager mFilterSelector;
    private EffectsPagerAdapter mFilterAdapter;
    private EffectsPagerAdapter mFrameAdapter;

    /**
     * After setMedia, player N plays mSourceList.get(N), the source with the N-th smallest file
     * offset.
     */
    private MediaPlayer mVideoPlayer0;
    private MediaPlayer mVideoPlayer1;
    private MediaPlayer mVideoPlayer2;
    private MediaPlayer mVideoPlayer3;

    private SecurityCamSource mSecCamSource;
    private VideoEffects mVideoEffect;

    /**
     * Set by setSecCamLayoutViews and cleared at the start of every setLayoutViews, so it tracks
     * which of the two layouts was applied last.
     */
    private boolean mIsSecCamActive = false;
    /**
     * Index into both mSourceList and the four stream views; getMainPlayer maps it to a view, and
     * updateLayout changes it.
     */
    private int mMainPlayerIndex = 0;
    /**
     * Counts onPrepared calls; playback starts only when it equals the source count, and finish
     * resets it to zero.
     */
    private int mPreparedSourcesCount = 0;
    /**
     * Views whose clip has completed; such a view cannot become main, and updateLockedList removes
     * it again when a seek brings its clip back into range.
     */
    private ArrayList<GLTextureView> mLockedPlayers = new ArrayList<GLTextureView>();
    /**
     * Five slots: slot 0 is laid out as the main view and slots 1 to 4 as the small tiles. One of
     * these slots always holds placeholder 0 instead of a video holder.
     */
    private ArrayList<RelativeLayout> mViewHoldersList = new ArrayList<RelativeLayout>();
    private ArrayList<Source> mSourceList = new ArrayList<Source>();
    /**
     * Static, so every instance shares them; each adapter keeps a reference to the same list
     * object, which is why the lists are cleared and refilled in place.
     */
    private static ArrayList<Bitmap> mFilterBitmapList = new ArrayList<Bitmap>();
    private static ArrayList<Bitmap> mFrameBitmapList = new ArrayList<Bitmap>();
    
    /**
     * Delay timers that start players 1 to 3 at their file offsets; _internalSeek cancels and
     * nulls them and creates new ones only for players still before their offset.
     */
    private CountDownTimer mTimeCounter1;
    private CountDownTimer mTimeCounter2;
    private CountDownTimer mTimeCounter3;
    
    /**
     * False until the first switch, which is when the span from zero to the switch point is
     * recorded for the original main source.
     */
    private boolean mSourceSwitched = false;

    private final int TYPE_FILTER = 0, TYPE_FRAME = 1;
    /**
     * mRoundValue holds the wheel's previous round value; mPosition holds the last known timeline
     * position in milliseconds, used to seek and resume.
     */
    private int mRoundValue = 0, mPosition = 0;
    /**
     * Drives the play button toggle between pause and start.
     */
    private boolean mIsPlaying = true;
    /**
     * Created on the thread that constructs the widget, so the seek bar runnable's reposts run on
     * that thread's looper.
     */
    private Handler mSeekBarHandler = new Handler();
    OnCompletion mCompletionListener;

    /**
     * All three constructors end in init, so the view tree, players and adapters exist as soon as
     * the widget is built.
     */
    public LiveEditor(Context context) {
        super(context);
        init();
    }

    public LiveEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Splits the list into video sources and one security camera source, sorts the video sources
     * by file offset, and prepares the first four of them on players 0 to 3. Sources after the
     * fourth stay in the list but are not loaded.
     */
    public void setMedia(ArrayList<Source> list) {
        // updating source list
        // divide input media list into two part Source and SecurityCamSource
        for(Source obj : list) {
            // Security camera entries and null entries both land here, so the last such entry in
            // the list decides mSecCamSource.
            if(obj instanceof SecurityCamSource || obj == null) {
                mSecCamSource = (SecurityCamSource)obj;
            } else {
                mSourceList.add(obj);
            }
        }

        // sorting mSourceList(Non-sec-cam Sources)
        Collections.sort(mSourceList, new Comparator<Source>() {
            public int compare(Source lhs, Source rhs) {
                // Uses comparisons instead of subtracting the two long offsets, so the int result
                // cannot overflow.
                return (lhs.getFileOffset() < rhs.getFileOffset()) ? -1 : (lhs.getFileOffset() == rhs.getFileOffset()) ? 0 : 1;
            }
        });

        // Loading by index ties player N to mSourceList.get(N), which is the mapping that
        // getRelatedSourceOffset and seekTo assume.
        int sourcesNumber = mSourceList.size();
        if(sourcesNumber > 0) {
            loadPlayer(mVideoPlayer0, mSourceList.get(0));
        }
        if(sourcesNumber > 1) {
            loadPlayer(mVideoPlayer1, mSourceList.get(1));
        }
        if(sourcesNumber > 2) {
            loadPlayer(mVideoPlayer2, mSourceList.get(2));
        }
        if(sourcesNumber > 3) {
            loadPlayer(mVideoPlayer3, mSourceList.get(3));
        }
    }

    public void play(){
    }

    // prepares the player with the source file
    private void loadPlayer(MediaPlayer player, Source source) {
        // Resets first so a player that already held data can take a new data source. The prepared
        // listener is registered before the synchronous prepare so that the callback counted by
        // onPrepared is not missed. A source that fails is only logged, and its player is left
        // unprepared.
        try {
            player.reset();
            player.setDataSource(source.getFile());
            player.setOnPreparedListener(this);
            player.prepare();
            player.setOnCompletionListener(this);
        } catch (Exception e) {
            Logging.Log(e.getMessage() + "!");
        }
    }

    // initializing widget
    private void init() {
        setListener();
        addView(inflate(getContext(), R.layout.live_video_editor, null));

        mStreamVideoView0 = (GLTextureView) findViewById(R.id.stream_player_0);
        mStreamVideoView1 = (GLTextureView) findViewById(R.id.stream_player_1);
        mStreamVideoView2 = (GLTextureView) findViewById(R.id.stream_player_2);
        mStreamVideoView3 = (GLTextureView) findViewById(R.id.stream_player_3);

        mVideoHolder0 = (RelativeLayout) findViewById(R.id.stream_holder_0);
        mVideoHolder1 = (RelativeLayout) findViewById(R.id.stream_holder_1);
        mVideoHolder2 = (RelativeLayout) findViewById(R.id.stream_holder_2);
        mVideoHolder3 = (RelativeLayout) findViewById(R.id.stream_holder_3);

        mEmptyVideoHolder0 = (RelativeLayout) findViewById(R.id.empty_holder_0);
        mEmptyVideoHolder1 = (RelativeLayout) findViewById(R.id.empty_holder_1);
        mEmptyVideoHolder2 = (RelativeLayout) findViewById(R.id.empty_holder_2);
        mEmptyVideoHolder3 = (RelativeLayout) findViewById(R.id.empty_holder_3);

        mSecCamButton = (Button) findViewById(R.id.sec_cam_btn);
        mSecCamHolder = (RelativeLayout) findViewById(R.id.sec_cam_holder);
        mFilterSelectorHolder = (RelativeLayout) findViewById(R.id.filter_selector_holder);
        mFrameSelectorHolder = (RelativeLayout) findViewById(R.id.frame_selector_holder);
        mControlPanel = (RelativeLayout) findViewById(R.id.control_panel);
        mActionbarLandscape = (RelativeLayout) findViewById(R.id.actionbar_buttons_panel);

        // The starting order is main slot holder 0, slot 1 placeholder 0, then holders 1 to 3 in
        // slots 2 to 4.
        mViewHoldersList.add(mVideoHolder0);
        mViewHoldersList.add(mEmptyVideoHolder0);
        mViewHoldersList.add(mVideoHolder1);
        mViewHoldersList.add(mVideoHolder2);
        mViewHoldersList.add(mVideoHolder3);

        // Only view 0 is clickable at first; views 1 to 3 get the listener from setClickListener
        // when their start timer finishes, so a clip cannot be made main before it has begun.
        mStreamVideoView0.setOnClickListener(mStreamClickListener);

        mEmptyVideoHolder0.setOnClickListener(mEmptyViewClickListener);
        mEmptyVideoHolder1.setOnClickListener(mEmptyViewClickListener);
        mEmptyVideoHolder2.setOnClickListener(mEmptyViewClickListener);
        mEmptyVideoHolder3.setOnClickListener(mEmptyViewClickListener);

        mSecCamButton.setOnClickListener(mSecCamClickListener);

        mFrameSelector = (ViewPager) findViewById(R.id.frame_selector);
        mFilterSelector = (ViewPager) findViewById(R.id.filter_selector);
        mPlayButton = (Button) findViewById(R.id.play_button);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mWheel = (Wheel) findViewById(R.id.wheel);

        mPlayButton.setOnClickListener(mPlayButtonListener);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mWheel.setOnScrollListener(mWheelScrollListener);

        
        setLayoutViews();

        // initializing media player
        mVideoPlayer0 = new MediaPlayer();
        mVideoPlayer1 = new MediaPlayer();
        mVideoPlayer2 = new MediaPlayer();
        mVideoPlayer3 = new MediaPlayer();

        mStreamVideoView0.setMediaPlayer(mVideoPlayer0);
        mStreamVideoView1.setMediaPlayer(mVideoPlayer1);
        mStreamVideoView2.setMediaPlayer(mVideoPlayer2);
        mStreamVideoView3.setMediaPlayer(mVideoPlayer3);

        // The effect starts as no filter and frame 0, and both page listeners below overwrite one
        // half of it while keeping the other.
        mVideoEffect = new VideoEffects(VideoEffects.NO_EFFECT, 0);
        
        // update frame-bitmap list
        if(mFrameBitmapList != null) {
            mFrameBitmapList.clear();
        }
        for(int i = 0 ; i < VideoEffects.getFramesNumber() ; i++) {
            mFrameBitmapList.add(BitmapFactory.decodeResource(getContext().getResources(), VideoEffects.getSampleFrameResourceId(i)));
        }
        // Filter thumbnails are not decoded here; they arrive through setFilterBitmaps into the
        // same static list this adapter reads.
        mFilterAdapter = new EffectsPagerAdapter(TYPE_FILTER);
        mFilterSelector.setAdapter(mFilterAdapter);
        mFrameAdapter = new EffectsPagerAdapter(TYPE_FRAME);
        mFrameSelector.setAdapter(mFrameAdapter);
        mFilterSelector.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
                // The selected page index becomes the filter id, the current frame is kept, and
                // updateEffect pushes the pair to all four views.
                mVideoEffect.setEffects(position, mVideoEffect.getFrameEffect());
                updateEffect();
            }
        });
        mFrameSelector.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
                // Same as the filter pager, but the page index becomes the frame id and the
                // current filter is kept.
                mVideoEffect.setEffects(mVideoEffect.getFilterEffect(), position);
                updateEffect();
            }
        });
        
        // add encode button on FrameSelector activity's action bar
        findViewById(R.id.save_actionbar_landscape).setOnClickListener(mEncodeButtonOnClickListener);
        findViewById(R.id.encoding_text_actionbar).setOnClickListener(mEncodeButtonOnClickListener);
        // add flip button on FrameSelector activity's action bar
        findViewById(R.id.flip_actionbar_landscape).setOnClickListener(mFlipButtonOnClickListener);
        findViewById(R.id.flip_text_actionbar).setOnClickListener(mFlipButtonOnClickListener);
    }

    // setting listners
    private void setListener() {
        // Three outcomes. A view that is neither main nor locked flashes green and becomes main.
        // Tapping the main view while the security camera layout is up flashes green and restores
        // the normal layout. Anything else, such as a completed clip or the normal-layout main
        // view, flashes red.
        mStreamClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v != getMainPlayer() && !mLockedPlayers.contains(v)) {
                    setBorderAnimation(v, true);
                    updateLayout(v);
                } else if(mIsSecCamActive && (v == getMainPlayer())) {
                    setBorderAnimation(v, true);
                    setLayoutViews();
                } else {
                    setBorderAnimation(v, false);
                }
            }
        };

        // Only acts in the security camera layout. Each placeholder stands for stream view N,
        // which becomes main unless its holder is already in slot 0, and then the normal layout
        // returns. Outside that layout the tap only flashes red.
        mEmptyViewClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsSecCamActive) {
                    if(v == mEmptyVideoHolder0) {
                        if(mViewHoldersList.get(0) != mStreamVideoView0.getParent()) {
                            updateLayout(mStreamVideoView0);
                        }
                    } else if(v == mEmptyVideoHolder1) {
                        if(mViewHoldersList.get(0) != mStreamVideoView1.getParent()) {
                            updateLayout(mStreamVideoView1);
                        }
                    } else if(v == mEmptyVideoHolder2) {
                        if(mViewHoldersList.get(0) != mStreamVideoView2.getParent()) {
                            updateLayout(mStreamVideoView2);
                        }
                    } else {
                        if(mViewHoldersList.get(0) != mStreamVideoView3.getParent()) {
                            updateLayout(mStreamVideoView3);
                        }
                    }
                    setLayoutViews();
                } else {
                    setBorderAnimation(v, false);
                }
            }
        };
        
        // Both action bar handlers cast the context to FrameSelectorActivity, so the widget has to
        // be hosted by that activity.
        mEncodeButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FrameSelectorActivity)getContext()).encode(mVideoEffect);
            }
        };
        
        mFlipButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FrameSelectorActivity)getContext()).removeFragmentPlayer();
            }
        };
        
        // Acts only when all four players report playing; with fewer sources, or while any clip is
        // paused, waiting or finished, it flashes red. On first use it records the camera span and
        // shows the camera layout. Otherwise it passes slot 0's holder to updateLayout, which
        // skips the swap and restores the normal layout.
        mSecCamClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // if all video files are played properly
                if(mVideoPlayer0.isPlaying() && mVideoPlayer1.isPlaying() &&
                                mVideoPlayer2.isPlaying() && mVideoPlayer3.isPlaying()) {
                    setSecCamBackgroundAnimation(true);
                    if(!mIsSecCamActive) {
                        setSecCamSelection();
                        setSecCamLayoutViews();
                    } else {
                        updateLayout(mViewHoldersList.get(0));
                    }
                } else {
                    setSecCamBackgroundAnimation(false);
                }
            }
        };

        mPlayButtonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    pause();
                } else {
                    start();
                }
            }
        };

        // A user drag seeks every player to the new timeline position and starts the ones in
        // range. Releasing the thumb starts the delay timers that _internalSeek rebuilt for clips
        // still ahead of the position.
        mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTimeCounters();
                mPlayButton.setBackgroundResource(android.R.drawable.ic_media_pause);
                mIsPlaying = true;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic updates from the seek bar runnable report fromUser false and are
                // ignored, so the poll does not seek the players it reads.
                if (fromUser) {
                    seekTo(progress, true);
                }
            }
        };

        // Scrubs the paused timeline in steps of 100 ms per unit of roundValue, using a growing or
        // shrinking magnitude as the direction.
        mWheelScrollListener = new Wheel.OnScrollListener() {
            @Override
            public void onScrollStarted(Wheel view, float value, int roundValue) {
            }

            @Override
            public void onScrollFinished(Wheel view, float value, int roundValue) {
            }

            @Override
            public void onScroll(Wheel view, float value, int roundValue) {
                // Each scroll pauses first; pause also stores the current position in mPosition,
                // which is the base of the step below.
                pause();
                
                // Magnitude grew: with mRoundValue 2, roundValue 3 and mPosition 5000, the new
                // position is 5000 + 300 = 5300.
                if(Math.abs(roundValue) > Math.abs(mRoundValue)) {
                    int mPos = mPosition + roundValue * 100;
                    // A result below zero leaves mPosition as it was, but the players are still
                    // sought to it.
                    if(mPos >= 0) {
                        mPosition = mPos;
                    }
                    seekTo(mPosition, false);
                } else if(Math.abs(roundValue) < Math.abs(mRoundValue)) {
                    int mPos = mPosition - roundValue * 100;
                    if(mPos >= 0) {
                        mPosition = mPos;
                    }
                    seekTo(mPosition, false);
                }
                
                mRoundValue = roundValue;
            }
        };
    }

    // main layout
    public void setLayoutViews() {
        // Gives placeholder 0 the background of its column; for example, in slot 2 it gets the
        // right-hand image and in slot 3 the left-hand one.
        for(int i = 1; i < 5; i++) {
            if(mViewHoldersList.get(i) == mEmptyVideoHolder0) {
                if(i % 2 == 0) {
                    mViewHoldersList.get(i).getChildAt(0).setBackgroundResource(R.drawable.right_empty_holder);
                } else {
                    mViewHoldersList.get(i).getChildAt(0).setBackgroundResource(R.drawable.left_empty_holder);
                }
            }
        }

        // Geometry belongs to slots, not holders, so reordering the list and calling this method
        // is how the main view moves.
        RelativeLayout texV0 = mViewHoldersList.get(0);
        RelativeLayout texV1 = mViewHoldersList.get(1);
        RelativeLayout texV2 = mViewHoldersList.get(2);
        RelativeLayout texV3 = mViewHoldersList.get(3);
        RelativeLayout texV4 = mViewHoldersList.get(4);

        mEmptyVideoHolder1.setVisibility(View.GONE);
        mEmptyVideoHolder2.setVisibility(View.GONE);
        mEmptyVideoHolder3.setVisibility(View.GONE);

        mIsSecCamActive = false;
        
        int[] param = getWindowSize();

        // In landscape the main view takes two thirds of the width and height at the top left. The
        // right column holds the action bar buttons and then the four tiles, each a quarter of the
        // height. The control panel and the two selectors sit below the main view; for example, a
        // width of 1920 gives a main width of 1280 minus the padding.
        if(param[0] > param[1]) {
            flipActionBar(false);
            mActionbarLandscape.setVisibility(View.VISIBLE);
            // One dp is used as the gap on each side between neighbouring panels.
            int halfPadding = dipToPx(1);
            
            LayoutParams params = new LayoutParams(param[0]*2/3 - halfPadding, param[1]*2/3);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_LEFT);
            params.setMargins(0, 0, halfPadding, halfPadding);
            texV0.setLayoutParams(params);
            
            // compute actionbar buttons height
            params = new LayoutParams(param[0]/3 - halfPadding, param[2]);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(RIGHT_OF, texV0.getId());
            params.setMargins(halfPadding, halfPadding, halfPadding, halfPadding);
            mActionbarLandscape.setLayoutParams(params);
            
            params = new LayoutParams(param[0]*2/3 - halfPadding, param[2]);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, texV0.getId());
            mControlPanel.setLayoutParams(params);
            
            params = new LayoutParams(param[0]/3 - halfPadding, (param[1]/4) - halfPadding);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.setMargins(halfPadding, param[2], 0, halfPadding);
            texV1.setLayoutParams(params);
            
            params = new LayoutParams(param[0]/3 - halfPadding, (param[1]/4) - halfPadding);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, texV1.getId());
            params.setMargins(halfPadding, halfPadding, 0, halfPadding);
            texV2.setLayoutParams(params);
            
            params = new LayoutParams(param[0]/3 - halfPadding, (param[1]/4) - halfPadding);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, texV2.getId());
            params.setMargins(halfPadding, halfPadding, 0, halfPadding);
            texV3.setLayoutParams(params);
            
            params = new LayoutParams(param[0]/3 - halfPadding, (param[1]/4) - halfPadding);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, texV3.getId());
            params.setMargins(halfPadding, halfPadding, 0, halfPadding);
            texV4.setLayoutParams(params);

            params = new LayoutParams(param[0]/3 - halfPadding, param[1]/3);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, mControlPanel.getId());
            params.setMargins(0, halfPadding, halfPadding, halfPadding);
            mFilterSelectorHolder.setLayoutParams(params);

            params = new LayoutParams(param[0]/3 - halfPadding, param[1]/3);
            params.addRule(RIGHT_OF, mFilterSelectorHolder.getId());
            params.addRule(BELOW, mControlPanel.getId());
            params.setMargins(halfPadding, halfPadding, halfPadding, halfPadding);
            mFrameSelectorHolder.setLayoutParams(params);

        } else {
            // In portrait the main view spans the full width at half that height below the action
            // bar, with a two-by-two tile grid underneath. For example, a width of 1080 gives a
            // 1080 by 540 main view and 540 by 270 tiles.
            flipActionBar(true);
            mActionbarLandscape.setVisibility(View.GONE);
            LayoutParams params = new LayoutParams(param[0], param[0]/2);
            params.topMargin = param[2];
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(CENTER_HORIZONTAL);
            texV0.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, texV0.getId());
            params.topMargin = dipToPx(5);
            texV1.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, texV0.getId());
            params.topMargin = dipToPx(5);
            texV2.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, texV1.getId());
            texV3.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, texV2.getId());
            texV4.setLayoutParams(params);

            // The control panel is twice the action bar height and sits under the left tile of the
            // second row.
            params = new LayoutParams(param[0], param[2]*2);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, texV3.getId());
            params.topMargin = dipToPx(5);
            mControlPanel.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(BELOW, mControlPanel.getId());
            params.topMargin = dipToPx(5);
            mFilterSelectorHolder.setLayoutParams(params);

            params = new LayoutParams(param[0]/2, param[0]/4);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(BELOW, mControlPanel.getId());
            params.topMargin = dipToPx(5);
            mFrameSelectorHolder.setLayoutParams(params);

            // 48 dp wide and one tile plus 24 dp tall, centred between the two tile columns and
            // aligned with the first row.
            params = new LayoutParams(dipToPx(48), param[0]/4 + dipToPx(24));
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_TOP, texV1.getId());
            mSecCamHolder.setLayoutParams(params);
        }
    }

    // set layout when security cam is selected
    private void setSecCamLayoutViews() {
        mIsSecCamActive = true;
        flipActionBar(true);
        mActionbarLandscape.setVisibility(View.GONE);

        // In this layout placeholder 0 is always in the left column, so it always gets the left
        // background.
        mEmptyVideoHolder0.getChildAt(0).setBackgroundResource(R.drawable.left_empty_holder);

        mEmptyVideoHolder1.setVisibility(View.VISIBLE);
        mEmptyVideoHolder2.setVisibility(View.VISIBLE);
        mEmptyVideoHolder3.setVisibility(View.VISIBLE);

        int[] param = getWindowSize();

        LayoutParams params = new LayoutParams(param[0]/2, param[0]/4);
        params.topMargin = param[2];
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        mVideoHolder0.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = param[2];
        mVideoHolder1.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(BELOW, mVideoHolder0.getId());
        mVideoHolder2.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(BELOW, mVideoHolder1.getId());
        mVideoHolder3.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(BELOW, mVideoHolder2.getId());
        params.topMargin = dipToPx(5);
        mEmptyVideoHolder0.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(BELOW, mVideoHolder2.getId());
        params.topMargin = dipToPx(5);
        mEmptyVideoHolder1.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(BELOW, mEmptyVideoHolder0.getId());
        mEmptyVideoHolder2.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(BELOW, mEmptyVideoHolder1.getId());
        mEmptyVideoHolder3.setLayoutParams(params);

        params = new LayoutParams(param[0], param[2]*2);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(BELOW, mEmptyVideoHolder2.getId());
        params.topMargin = dipToPx(5);
        mControlPanel.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(BELOW, mControlPanel.getId());
        params.topMargin = dipToPx(5);
        mFilterSelectorHolder.setLayoutParams(params);

        params = new LayoutParams(param[0]/2, param[0]/4);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(BELOW, mControlPanel.getId());
        params.topMargin = dipToPx(5);
        mFrameSelectorHolder.setLayoutParams(params);

        params = new LayoutParams(dipToPx(48), param[0]/4 + dipToPx(24));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_TOP, mEmptyVideoHolder0.getId());
        mSecCamHolder.setLayoutParams(params);
    }

    // get device screen size
    private int[] getWindowSize() {
        DisplayMetrics dm = new DisplayMetrics();
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;

        // If the theme does not define the attribute, resolveAttribute returns false and the
        // action bar height stays 0.
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // {width, height, action bar height}
        int[] param = new int[] {dm.widthPixels, dm.heightPixels - actionBarHeight, actionBarHeight};

        switch(dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                param[1] = param[1] - 24;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                param[1] = param[1] - 32;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                param[1] = param[1] - 48;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                param[1] = param[1] - 64;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                param[1] = param[1] - 72;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                break;
            default:
                break;
        }
        return param;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPreparedSourcesCount++;
        if(mPreparedSourcesCount == mSourceList.size()) {
            setSeekBar();
            mVideoPlayer0.start();
            // The runnable's first pass runs on this new thread; after that it reposts itself
            // through mSeekBarHandler every 100 ms.
            new Thread(mSeekBarRunnable).start();
            
            int sourcesNumber = mSourceList.size();
            if(sourcesNumber > 1) {
                mTimeCounter1 = getSourceStartCountDownTimer(mVideoPlayer1, mSourceList.get(1).getFileOffset());
                mTimeCounter1.start();
            }
            if(sourcesNumber > 2) {
                mTimeCounter2 = getSourceStartCountDownTimer(mVideoPlayer2, mSourceList.get(2).getFileOffset());
                mTimeCounter2.start();
            }
            if(sourcesNumber > 3) {
                mTimeCounter3 = getSourceStartCountDownTimer(mVideoPlayer3, mSourceList.get(3).getFileOffset());
                mTimeCounter3.start();
            }
        }
    }

    // below code update audio and video views when video completed
    @Override
    public void onCompletion(MediaPlayer mp) {

        if(mp == mVideoPlayer0) {
            if(!mLockedPlayers.contains(mStreamVideoView0)) {
                mLockedPlayers.add(mStreamVideoView0);
            }
            if(getMainPlayer() == mStreamVideoView0) {
                // getNextPlayer returns null when every other view is locked, and updateLayout
                // does nothing for null, so the finished view stays in slot 0.
                updateLayout(getNextPlayer(mStreamVideoView0));
            }
            mStreamVideoView0.setVisibility(INVISIBLE);
        }

        if(mp == mVideoPlayer1) {
            if(!mLockedPlayers.contains(mStreamVideoView1)) { 
                mLockedPlayers.add(mStreamVideoView1);
            }
            if(getMainPlayer() == mStreamVideoView1) { 
                updateLayout(getNextPlayer(mStreamVideoView1));
            }
            mStreamVideoView1.setVisibility(INVISIBLE);
        }

        if(mp == mVideoPlayer2) {
            if(!mLockedPlayers.contains(mStreamVideoView2)) {
                mLockedPlayers.add(mStreamVideoView2);
            }
            if(getMainPlayer() == mStreamVideoView2) { 
                updateLayout(getNextPlayer(mStreamVideoView2));
            }
            mStreamVideoView2.setVisibility(INVISIBLE);
        }

        if(mp == mVideoPlayer3) {
            if(!mLockedPlayers.contains(mStreamVideoView3)) {
               mLockedPlayers.add(mStreamVideoView3);
            }
            if(getMainPlayer() == mStreamVideoView3) { 
                updateLayout(getNextPlayer(mStreamVideoView3));
            }
            mStreamVideoView3.setVisibility(INVISIBLE);
        }
        
        if(mLockedPlayers.size() == 4) {
            if(mCompletionListener != null) {
                mCompletionListener.completed();
            }
        }
     }

    // returns current main view/player
    private GLTextureView getMainPlayer() {
        GLTextureView currentMainPlayer = mStreamVideoView0;
        switch(mMainPlayerIndex) {
            case 0:
                currentMainPlayer = mStreamVideoView0;
                break;
            case 1:
                currentMainPlayer = mStreamVideoView1;
                break;
            case 2:
                currentMainPlayer = mStreamVideoView2;
                break;
            case 3:
                currentMainPlayer = mStreamVideoView3;
                break;
            default:
                break;
        }

        return currentMainPlayer;
    }

    private void setMainPlayerIndex(int index) {
        mMainPlayerIndex = index;
    }

    // returns clicked player index
    private int getClickedPlayerIndex(RelativeLayout viewHolder) {
        int playerIndex = 0;
        if(viewHolder == mVideoHolder0) {
            playerIndex = 0;
        }
        if(viewHolder == mVideoHolder1) {
            playerIndex = 1;
        }
        if(viewHolder == mVideoHolder2) {
            playerIndex = 2;
        }
        if(viewHolder == mVideoHolder3) {
            playerIndex = 3;
        }

        return playerIndex;
    }

    // converts dip to pixels
    public int dipToPx(int dip) {
        float d = this.getContext().getResources().getDisplayMetrics().density;

        return (int)((dip * d) + 0.5f);
    }

    // timer that starts the player muted once its offset time has passed
    private CountDownTimer getSourceStartCountDownTimer(final MediaPlayer mediaPlayer, final long time) {
        return new CountDownTimer(time, 10) {
            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                makePlayerVisible(mediaPlayer, true);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                mediaPlayer.setVolume(0, 0);
                setClickListener(mediaPlayer);
            }
        };
    }

    // below code adds click listener when video starts playing after offset time.
    private void setClickListener(MediaPlayer player) {
        // Player 0 is not handled here because its view already got the listener in init.
        if(player == mVideoPlayer1) {
            mStreamVideoView1.setOnClickListener(mStreamClickListener);
        }
        if(player == mVideoPlayer2) {
            mStreamVideoView2.setOnClickListener(mStreamClickListener);
        }
        if(player == mVideoPlayer3) {
            mStreamVideoView3.setOnClickListener(mStreamClickListener);
        }
    }

    // stops and releases media player
    private void releaseVideoPlayer(MediaPlayer videoPlayer) {
        try {
            if (videoPlayer.isPlaying())
                videoPlayer.stop();
            videoPlayer.release();
        } catch (Exception e) {
            Logging.Log(e);
        }
    }

    // release resource
    public void finish() {
        mSourceList.clear();
        mPreparedSourcesCount = 0;

        if(mSeekBarHandler != null) {
            mSeekBarHandler.removeCallbacks(mSeekBarRunnable);
        }
        
        cancelTimeCounters();

        releaseVideoPlayer(mVideoPlayer0);
        releaseVideoPlayer(mVideoPlayer1);
        releaseVideoPlayer(mVideoPlayer2);
        releaseVideoPlayer(mVideoPlayer3);
    }

    // updates the bitmaps shown by the filter adapter
    public void setFilterBitmaps(ArrayList<Bitmap> filterBitmaps) {
        // Refills the static list in place, because the filter adapter holds a reference to this
        // same list object.
        if(mFilterBitmapList.size() != 0) {
            mFilterBitmapList.clear();
        }
        for(Bitmap bmp : filterBitmaps) {
            mFilterBitmapList.add(bmp);
            // Notifies once per added bitmap, so the pager's count grows as the list is filled.
            mFilterAdapter.notifyDataSetChanged();
        }
    }

    // below method will update the views layout
    private void updateLayout(View v) {
        // Makes the view v the main view, or, when v is the holder already in slot 0, only
        // reapplies the normal layout. It also records the old and new source spans in the
        // FrameSelector.
        if(v != null) {
            RelativeLayout activeMediaPlayerParent = (RelativeLayout)v.getParent();
            GLTextureView exMainPlayer;

            // When v is a stream view this test is always true; it is false only when the security
            // camera handler passes slot 0's holder itself.
            if (mViewHoldersList.get(0) != v) {
                exMainPlayer = (GLTextureView) mViewHoldersList.get(0).getChildAt(0);
                // Audio follows the main slot: the previous main player is muted and the new one
                // is played at full volume.
                swapAudioChannel(relatedVideoPlayer(exMainPlayer), relatedVideoPlayer((GLTextureView)v));

                // Three writes that rotate the slots. For example, [H0, E0, H1, H2, H3] with view
                // 2 tapped gives [H2, H0, H1, E0, H3]. The placeholder's slot must be rewritten
                // first, while the tapped holder still sits in its own slot for the lookup on the
                // next line.
                mViewHoldersList.set(mViewHoldersList.indexOf(mEmptyVideoHolder0), mViewHoldersList.get(0));
                mViewHoldersList.set(mViewHoldersList.indexOf(activeMediaPlayerParent), mEmptyVideoHolder0);
                mViewHoldersList.set(0, activeMediaPlayerParent);
            }

            setLayoutViews();
            
            // mMainPlayerIndex still refers to the outgoing main source at this point.
            Source exMainSource = mSourceList.get(mMainPlayerIndex);
            if(!mSourceSwitched) {
                // Only the first switch adds the outgoing source's span from time zero up to now;
                // later switches rely on the span added when that source became main.
                mFrameSelectorView.addSourceSelection(exMainSource.createNewSource(0, getCurrentPlaybackPosition()));
                mSourceSwitched = true;
            }
            
            // The index comes from the holder now in the main slot, which after a swap is the
            // clicked view's holder.
            setMainPlayerIndex(getClickedPlayerIndex(mViewHoldersList.get(0)));

            Source mainSource = mSourceList.get(mMainPlayerIndex);
            // Adds the new main source from the current timeline position to its offsetted end.
            mFrameSelectorView.addSourceSelection(mainSource.createNewSource(getCurrentPlaybackPosition(), mainSource.getOffsettedEnd()));
        }
    }
    
    /**
     * Records the same first-switch span as updateLayout, then the security camera source from now
     * to its end if one was given. mMainPlayerIndex is left unchanged.
     */
    private void setSecCamSelection() {
        Source exMainSource = mSourceList.get(mMainPlayerIndex);
        if(!mSourceSwitched) {
            mFrameSelectorView.addSourceSelection(exMainSource.createNewSource(0, getCurrentPlaybackPosition()));
            mSourceSwitched = true;
        }
        
        Source secCamSource = mSecCamSource;
        if(secCamSource != null) {
            mFrameSelectorView.addSourceSelection(secCamSource.createNewSource(getCurrentPlaybackPosition(), secCamSource.getOffsettedEnd()));
        }
    }

    // get next GLTextureView which is playing yet
    private GLTextureView getNextPlayer(GLTextureView currentPlayer) {
        GLTextureView nextPlayer = null;
        if(mStreamVideoView0 != currentPlayer && !mLockedPlayers.contains(mStreamVideoView0)) {
            nextPlayer = mStreamVideoView0;
        } else if(mStreamVideoView1 != currentPlayer && !mLockedPlayers.contains(mStreamVideoView1)) {
            nextPlayer = mStreamVideoView1;
        } else if(mStreamVideoView2 != currentPlayer && !mLockedPlayers.contains(mStreamVideoView2)) {
            nextPlayer =mStreamVideoView2;
        } else if(mStreamVideoView3 != currentPlayer && !mLockedPlayers.contains(mStreamVideoView3)) {
            nextPlayer = mStreamVideoView3;
        }

        return nextPlayer;
    }

    // update video player's effect
    private void sourceUpdateEffect(GLTextureView streamView) {
        streamView.setFilter(mVideoEffect.getFilterEffect());
        streamView.setFrame(mVideoEffect.getFrameEffect());
        if(mLockedPlayers.contains(streamView) || !relatedVideoPlayer(streamView).isPlaying()) {
            streamView.render();
        }
    }

    // update effect for all players
    private void updateEffect() {
        sourceUpdateEffect(mStreamVideoView0);
        sourceUpdateEffect(mStreamVideoView1);
        sourceUpdateEffect(mStreamVideoView2);
        sourceUpdateEffect(mStreamVideoView3);
    }

    // return related MediaPlayer to associated GLTextureView
    private MediaPlayer relatedVideoPlayer(GLTextureView v) {
        MediaPlayer mp = null;

        if(v == mStreamVideoView0) {
            mp = mVideoPlayer0;
        }
        if(v == mStreamVideoView1) {
            mp = mVideoPlayer1;
        }
        if(v == mStreamVideoView2) {
            mp = mVideoPlayer2;
        }
        if(v == mStreamVideoView3) {
            mp = mVideoPlayer3;
        }
        return mp;
    }

    // change player's border color when any target player clicked
    private void setBorderAnimation(View v, boolean valid) {
        final RelativeLayout layout;
        if(v instanceof RelativeLayout) {
            layout = (RelativeLayout)v;
        } else {
            layout = (RelativeLayout) v.getParent();
        }

        if(valid) {
            layout.setBackgroundColor(Color.GREEN);
        } else {
            layout.setBackgroundColor(Color.RED);
        }

        new CountDownTimer(200, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                layout.setBackgroundColor(Color.BLACK);
            }
        }.start();
    }

    // mute the previous main player and unmute the new one
    private void swapAudioChannel(MediaPlayer exMainPlayer, MediaPlayer mainPlayer) {
        exMainPlayer.setVolume(0, 0);
        mainPlayer.setVolume(1, 1);
    }

    // set up security cam background color based on it's video play status if all video's are not playing than we can not allow user to alter the position of the view
    private void setSecCamBackgroundAnimation(boolean valid) {
        // Shows a green or red overlay behind the security camera button and hides it again after
        // 200 ms.
        final Button secCamBackground = (Button) findViewById(R.id.sec_cam_btn_bg);

        if(valid) {
            secCamBackground.setBackgroundResource(R.drawable.sec_cam_bg_green);
        } else {
            secCamBackground.setBackgroundResource(R.drawable.sec_cam_bg_red);
        }

        secCamBackground.setVisibility(View.VISIBLE);

        new CountDownTimer(200, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                secCamBackground.setVisibility(View.GONE);
            }
        }.start();
    }
    
    /**
     * Must be called before any main-view switch or security camera selection, because
     * updateLayout and setSecCamSelection add spans to this FrameSelector.
     */
    public void setFrameSelectorView(FrameSelector fs) {
        mFrameSelectorView = fs;
    }

    // ViewPagerAdapter for filters and frames view
    private class EffectsPagerAdapter extends PagerAdapter {
        int mType;
        ArrayList<Bitmap> mImageList;
        
        EffectsPagerAdapter(int type) {
            mType = type;
            if(type == TYPE_FILTER) {
                mImageList = mFilterBitmapList;
            } else if(type == TYPE_FRAME) {
                mImageList = mFrameBitmapList;
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page is a new ImageView stretched to fill the page, and it is returned as the
            // key that isViewFromObject compares by identity.
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageBitmap(mImageList.get(position));
            ((ViewPager) container).addView(image, 0);
            return image;
        }

        @Override
        public int getCount() {
            // Reads the static list size on every call, so the count follows setFilterBitmaps and
            // the frame refill in init.
            int count = 0;
            if(mType == TYPE_FILTER) {
                count = mFilterBitmapList.size();
            } else if(mType == TYPE_FRAME) {
                count = mFrameBitmapList.size();
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((ImageView) arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    // returns the current filter and frame effects
    public VideoEffects getVideoEffects() {
        return mVideoEffect;
    }
    
    public void setCompletionListener(OnCompletion listener) {
        mCompletionListener = listener;
    }

    // gets max progress from source list
    private long getMaxProgress() {
        long playbackDuration = 0;
        for(int i = 0 ; i < mSourceList.size() ; i++) {
            playbackDuration = Math.max(mSourceList.get(i).getOffsettedEnd(), playbackDuration);
        }

        return playbackDuration;
    }

    // set seekbar max progress and seekbar runnable
    private void setSeekBar() {
        // The seek bar's range is the whole shared timeline in milliseconds, narrowed to int.
        mSeekBar.setMax((int)getMaxProgress());

        mSeekBarRunnable = new Runnable() {
            @Override
            public void run() {
                // getCurrentPlaybackPosition also refreshes mPosition, so each poll keeps the
                // resume point current while playing.
                int currentProgress = getCurrentPlaybackPosition();
                mSeekBar.setProgress(currentProgress);
                mSeekBarHandler.postDelayed(this, 100);
            }
        };
    }

    // shows or hides the action bar
    private void flipActionBar(boolean show) {
        // Needs an Activity with an action bar, and only calls show or hide when the state would
        // actually change.
        ActionBar ab = ((Activity)getContext()).getActionBar();

        if(show && !ab.isShowing()) {
            ab.show();
        } else if(!show && ab.isShowing()) {
            ab.hide();
        }
    }

    // the offset timers that start the other players
    private void startTimeCounters() {
        if(mTimeCounter1 != null) {
            mTimeCounter1.start();
        }
        if(mTimeCounter2 != null) {
            mTimeCounter2.start();
        }
        if(mTimeCounter3 != null) {
            mTimeCounter3.start();
        }
    }

    private void cancelTimeCounters() {
        if(mTimeCounter1 != null) {
            mTimeCounter1.cancel();
        }
        if(mTimeCounter2 != null) {
            mTimeCounter2.cancel();
        }
        if(mTimeCounter3 != null) {
            mTimeCounter3.cancel();
        }
    }

    // wrapper method of pause
    private void pause() {
        // Stores the position before pausing, because once the players stop
        // _getInternalCurrentPosition can only fall back to mPosition.
        getCurrentPlaybackPosition();
        cancelTimeCounters();
        _internalPause(mVideoPlayer0);
        _internalPause(mVideoPlayer1);
        _internalPause(mVideoPlayer2);
        _internalPause(mVideoPlayer3);
        mPlayButton.setBackgroundResource(android.R.drawable.ic_media_play);
        mIsPlaying = false;
    }

    // inner method of pause
    private void _internalPause(MediaPlayer mp) {
        if(mp.isPlaying()) {
            mp.pause();
        }
    }

    // wrapper method of start
    private void start() {
        // Seeking with fromSeekBar true starts every clip whose range covers mPosition and
        // rebuilds timers for clips not yet begun, which the next call then starts. The wheel is
        // reset to 0 so the next scrub starts from a neutral value.
        seekTo(mPosition, true);
        startTimeCounters();
        mPlayButton.setBackgroundResource(android.R.drawable.ic_media_pause);
        mWheel.setValue(0.0f, false);
        mIsPlaying = true;
    }

    // updating locked video list. (a completed video seeked back into its range is removed from this list)
    private void updateLockedList(MediaPlayer mp) {
        // Unlocks the view of a player that a seek has put back inside its clip, so it can become
        // main again.
        GLTextureView glTextureView = null;
        
        if(mp == mVideoPlayer0) {
            glTextureView = mStreamVideoView0;
        }
        if(mp == mVideoPlayer1) {
            glTextureView = mStreamVideoView1;
        }
        if(mp == mVideoPlayer2) {
            glTextureView = mStreamVideoView2;
        }
        if(mp == mVideoPlayer3) {
            glTextureView = mStreamVideoView3;
        }
        
        if(mLockedPlayers.contains(glTextureView)) {
            mLockedPlayers.remove(glTextureView);
        }
    }

    // make player's visible/invisible
    private void makePlayerVisible(MediaPlayer mp, boolean visible) {
        // Only switches between VISIBLE and INVISIBLE; a view in any other visibility state is
        // left alone.
        GLTextureView glTextureView = null;
        
        if(mp == mVideoPlayer0) {
            glTextureView = mStreamVideoView0;
        }
        if(mp == mVideoPlayer1) {
            glTextureView = mStreamVideoView1;
        }
        if(mp == mVideoPlayer2) {
            glTextureView = mStreamVideoView2;
        }
        if(mp == mVideoPlayer3) {
            glTextureView = mStreamVideoView3;
        }

        if(!visible && glTextureView.getVisibility() == View.VISIBLE) {
            glTextureView.setVisibility(View.INVISIBLE);
        } else if(visible && glTextureView.getVisibility() == View.INVISIBLE) {
            glTextureView.setVisibility(View.VISIBLE);
        }
    }

    // inner method of start
    private void _internalStart(MediaPlayer mp) {
        if (!mp.isPlaying()) {
            mp.start();
        }
    }

    // returns current playback position
    private int getCurrentPlaybackPosition() {
        // Returns the furthest timeline position among the players and stores it in mPosition. For
        // example, player 0 with offset 0 at 4200 and player 1 with offset 2000 at 2190 give
        // max(4200, 4190) = 4200.
        int position = 0;
        position = Math.max(position, _getInternalCurrentPosition(mVideoPlayer0));
        position = Math.max(position, _getInternalCurrentPosition(mVideoPlayer1));
        position = Math.max(position, _getInternalCurrentPosition(mVideoPlayer2));
        position = Math.max(position, _getInternalCurrentPosition(mVideoPlayer3));
        mPosition = position;
        
        return position;
    }

    /**
     * A playing player reports its file offset plus its local position; a player that is not
     * playing reports mPosition instead, so paused players do not pull the maximum down to 0.
     */
    private int _getInternalCurrentPosition(MediaPlayer mp) {
        int position = 0;

        try {
            if (mp.isPlaying()) {
                position = getRelatedSourceOffset(mp) + mp.getCurrentPosition();
            }
        } catch (IllegalStateException e) {}
        
        if(position == 0) {
            position = mPosition;
        }
        return position;
    }

    /**
     * Follows the index pairing set up in setMedia: player N uses the offset of
     * mSourceList.get(N).
     */
    private int getRelatedSourceOffset(MediaPlayer mp) {
        int offset = 0;
        
        if(mp == mVideoPlayer0) {
            offset = (int) mSourceList.get(0).getFileOffset();
        }
        
        if(mp == mVideoPlayer1) {
            offset = (int) mSourceList.get(1).getFileOffset();
        }
        
        if(mp == mVideoPlayer2) {
            offset = (int) mSourceList.get(2).getFileOffset();
        }
        
        if(mp == mVideoPlayer3) {
            offset = (int) mSourceList.get(3).getFileOffset();
        }
        
        return offset;
    }

    // wrapper method of seekTo
    private void seekTo(int msec, boolean fromSeekBar) {
        // msec is a position on the shared timeline. Each player gets its local position (msec
        // minus the file offset) and the time left (offsetted end minus msec). Example: offset
        // 3000, end 10000, msec 5000 gives a seek to 2000 with 5000 left. msec 1000 gives -2000,
        // so that player waits 2000 ms. As in setMedia, only the players that have a source are
        // sought.
        _internalSeek(mVideoPlayer0, fromSeekBar, msec - (int) mSourceList.get(0).getFileOffset(), (int) mSourceList.get(0).getOffsettedEnd() - msec);
        if (mSourceList.size() > 1)
        _internalSeek(mVideoPlayer1, fromSeekBar, msec - (int) mSourceList.get(1).getFileOffset(), (int) mSourceList.get(1).getOffsettedEnd() - msec);
        if (mSourceList.size() > 2)
        _internalSeek(mVideoPlayer2, fromSeekBar, msec - (int) mSourceList.get(2).getFileOffset(), (int) mSourceList.get(2).getOffsettedEnd() - msec);
        if (mSourceList.size() > 3)
        _internalSeek(mVideoPlayer3, fromSeekBar, msec - (int) mSourceList.get(3).getFileOffset(), (int) mSourceList.get(3).getOffsettedEnd() - msec);
    }

    // inner method of seekTo
    private void _internalSeek(MediaPlayer mp, boolean fromSeekBar, int msec, int elasped) {
        if(mp == mVideoPlayer1 && mTimeCounter1 != null) {
            mTimeCounter1.cancel();
            mTimeCounter1 = null;
        }
        if(mp == mVideoPlayer2 && mTimeCounter2 != null) {
            mTimeCounter2.cancel();
            mTimeCounter2 = null;
        }
        if(mp == mVideoPlayer3 && mTimeCounter3 != null) {
            mTimeCounter3.cancel();
            mTimeCounter3 = null;
        }
        if(msec >= 0 && elasped > 0) {
            makePlayerVisible(mp, true);
            if(fromSeekBar) {
                _internalStart(mp);
            }
            mp.seekTo(msec);
            updateLockedList(mp);
        } else if(msec < 0) {
            // Player 0 has no timer field, so for it a position before its offset only hides the
            // view.
            makePlayerVisible(mp, false);
            if(mp == mVideoPlayer1) {
                // The timer is built for the remaining gap, for example 2000 ms when msec is
                // -2000, but it is not started here; startTimeCounters starts it when playback
                // resumes.
                mTimeCounter1 = getSourceStartCountDownTimer(mp, -msec);
            }
            if(mp == mVideoPlayer2) {
                mTimeCounter2 = getSourceStartCountDownTimer(mp, -msec);
            }
            if(mp == mVideoPlayer3) {
                mTimeCounter3 = getSourceStartCountDownTimer(mp, -msec);
            }
        }
    }
}
