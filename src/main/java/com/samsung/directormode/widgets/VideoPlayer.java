/*
 * Plays an ordered list of clips as one continuous sequence, with play/stop, a progress bar, an
 * auto-hiding control pane and filter and frame pickers applied to all six GL views. Single-file
 * clips alternate between two player/view pairs, and four-file clips play on a 2x2 grid of four
 * players. A separate pair of audio players alternates through the clips that serve audio.
 * setMedia must precede play, which loads the first clip on worker threads; a MediaLoadTask waits
 * on a latch for those loads, then starts playback. Each clip's CountDownTimer preloads the next
 * clip when created and hands off when it fires; finish stops the chain and releases all eight
 * players.
 */
package com.samsung.directormode.widgets;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.samsung.directormode.CollapsePlayer;
import com.samsung.directormode.PopUpPlayerActivity;
import com.samsung.directormode.sources.SecurityCamSource;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.widgets.gl.GLTextureView;
import com.samsung.directormode.widgets.horizontallistview.AdapterView;
import com.samsung.directormode.widgets.horizontallistview.HListView;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * View to display a video with play/stop toggle, progress bar, onClick callback and
 * basic media controls.
 */
public class VideoPlayer extends SizeTrackingRelativeLayout implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Progress timer period in milliseconds, and also the amount added to mTimeProgress per tick.
	 * The bar's maximum is the total clip length in milliseconds, so each tick advances it by half
	 * a second of playback.
	 */
	private static final long PROGRESS_STEP = 500;
	/**
	 * Set only when the last clip ends on video player 1: true if that clip's file is the first
	 * clip's file.
	 */
	protected boolean mIsPlayerLoaded;
	private Context mContext;

	/**
	 * Display surfaces: two for single-file clips and four for the 2x2 grid of a multi-source
	 * clip. init binds each one to the matching player below.
	 */
	private GLTextureView mVideoView1;
	private GLTextureView mVideoView2;
	private GLTextureView mSecurityView1;
	private GLTextureView mSecurityView2;
	private GLTextureView mSecurityView3;
	private GLTextureView mSecurityView4;

	/**
	 * The six video players are muted in init, so sound comes only from the two audio players.
	 */
	private MediaPlayer mVideoPlayer1;
	private MediaPlayer mVideoPlayer2;
	private MediaPlayer mSecurityPlayer1;
	private MediaPlayer mSecurityPlayer2;
	private MediaPlayer mSecurityPlayer3;
	private MediaPlayer mSecurityPlayer4;
	/**
	 * Audio players, left at full volume. The audio stop timers alternate between them so one can
	 * be prepared while the other plays.
	 */
	private MediaPlayer mAudioPlayer1;
	private MediaPlayer mAudioPlayer2;
	private ProgressBar mProgressBar;
	private Timer mTimer;

	/**
	 * True between onPlay and onFinished. The progress timer stops itself at the first tick that
	 * sees it false.
	 */
	private boolean mIsPlaying;
	private boolean mIsPaused;
	private View mPlayOverlay;
	private ImageView mPlayStop;

	private View.OnClickListener mOnClickListener;

	private View mControlPane;

	/**
	 * Clip sequence built by setMedia. Stop timers and their callbacks read it by index.
	 */
	private ArrayList<Clip> mVideos;

	private ProgressBar mLoadingProgress;

	private CountDownTimer mStopTimer;
	/**
	 * Latest grid and audio stop timers, kept so cancelStopTimers can reach them. Each getter
	 * overwrites its field with the timer it builds.
	 */
	private CountDownTimer mSecurityStopTimer;
	private CountDownTimer mAudio1StopTimer;
	private CountDownTimer mAudio2StopTimer;

	private View mNextClipButton;
	private View mPreviousClipButton;

	private Button mFilterButton;
	private RelativeLayout mSecurityViewHolder;

	private Button mFrameButton;
	private HListView mFilterListView;

	private HListView mFrameListView;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private RelativeLayout mVideoViewHolder1;
	private RelativeLayout mVideoViewHolder2;
	/**
	 * Latest stop timer for each single-video player, overwritten by each call to its getter.
	 */
	private CountDownTimer mPlayer1StopTimer;
	private CountDownTimer mPlayer2StopTimer;

	// when the view is collapsed and control buttons are not shown;
	private boolean mIsCollapsed;

	/**
	 * duration of filter animation, in milliseconds.
	 */
	private int mFilterDuration = 500;
	public static final boolean FADE = false;
	public boolean mIsPlayBackFinished;
	// margin between security Cam previews
	private final int SECURITYCAM_MARGIN = 10;

	/**
	 * Player selectors for loadVideo and loadAudio. VIDEO_PLAYER_1 and AUDIO_PLAYER_1 share 0, and
	 * the _2 values share 1, because each method switches over its own set.
	 */
	private final int VIDEO_PLAYER_1 = 0;
	private final int VIDEO_PLAYER_2 = 1;
	private final int AUDIO_PLAYER_1 = 0;
	private final int AUDIO_PLAYER_2 = 1;
	private final int SECURITY_CAM_PLAYER = 2;

	/**
	 * Elapsed playback in milliseconds. The progress timer's thread advances it by PROGRESS_STEP,
	 * and clearProgressBar zeroes it before each play.
	 */
	private int mTimeProgress = 0;
	/**
	 * Sum of all clip lengths from setMedia, used as the progress bar's maximum.
	 */
	private int mTotalTime;

	/**
	 * Adapter kinds: each picks which selected position and which shared bitmap list a
	 * HorizintalViewListAdapter uses.
	 */
	private final int TYPE_FILTER = 0;
	private final int TYPE_FRAME = 1;

	/**
	 * Last tapped item in each picker, or -1 when there is none. A new adapter copies this value
	 * so that item starts highlighted.
	 */
	private int selectedFilterPosition = -1;
	private int selectedFramePosition = -1;
	/**
	 * Image of the currently highlighted row, kept so the next tap can reset its background to
	 * black.
	 */
	private ImageView selectedFilterImageView;
	private ImageView selectedFrameImageView;
	private HorizintalViewListAdapter mFilterAdapter;
	private HorizintalViewListAdapter mFrameAdapter;
	/**
	 * Static, so these lists are shared by every instance. The frame bitmaps are decoded once, and
	 * playWithCollapsePlayer replaces the filter bitmaps.
	 */
	private static ArrayList<Bitmap> mFilterBitmapList = new ArrayList<Bitmap>();
	private static ArrayList<Bitmap> mFrameBitmapList = new ArrayList<Bitmap>();

	/**
	 * Indices last passed to setFilter and setFrame, returned by getFilter and getFrame.
	 */
	private int mFilter = 0;
	private int mFrame = 0;
	/**
	 * Counted down once by each load thread that play starts; MediaLoadTask waits on it before
	 * starting playback. Later preloads count down the same object after it has reached zero,
	 * which has no effect.
	 */
	private CountDownLatch mStartSyncGate;
	/**
	 * Task that waits on the gate. play refuses to start while it is still running.
	 */
	private MediaLoadTask mMediaLoadTask;
	/**
	 * Element 0 of mVideos, set by setMedia.
	 */
	private Clip mFirstClip;
	/**
	 * Set once by finish. Video loads and every stop-timer callback check it so they leave the
	 * released players alone.
	 */
	private boolean mFinished;

	/**
	 * Runs the collapse on the thread that built this view. showControlPane reschedules it so the
	 * pane hides 2000 ms after the last touch.
	 */
	private Handler mHandler = new Handler();
	private Runnable mControlPaneCollapseRunnable = new Runnable() {
		@Override
		public void run() {
			collapseControlPane();
		}
	};

	/**
	 * All three constructors end in init, which inflates the layout and creates the players.
	 */
	public VideoPlayer(Context context) {
		super(context);
		init(context);
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflates the layout, creates the eight MediaPlayers, binds the six video players to their GL
	 * views, and wires every control. Every other method uses the views and players found here.
	 */
	@SuppressWarnings("deprecation")
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.video_player_layout, null);
		addView(view);
		mLoadingProgress = (ProgressBar) findViewById(R.id.preview_loading_rogress);
		mContext = context;
		mVideoView1 = (GLTextureView) findViewById(R.id.video_playback1);
		mVideoView2 = (GLTextureView) findViewById(R.id.video_playback2);
		mSecurityView1 = (GLTextureView) findViewById(R.id.security_playback1);
		// The grid rules in setSecurityCamPlaybackSize refer to the first three grid views by id,
		// so they need ids. Nothing refers to the fourth view, so it gets none.
		mSecurityView1.setId(1000001);
		mSecurityView2 = (GLTextureView) findViewById(R.id.security_playback2);
		mSecurityView2.setId(1000002);
		mSecurityView3 = (GLTextureView) findViewById(R.id.security_playback3);
		mSecurityView3.setId(1000003);
		mSecurityView4 = (GLTextureView) findViewById(R.id.security_playback4);

		mVideoViewHolder1 = (RelativeLayout) findViewById(R.id.video_playback1_holder);
		mVideoViewHolder2 = (RelativeLayout) findViewById(R.id.video_playback2_holder);
		mSecurityViewHolder = (RelativeLayout) findViewById(R.id.security_playback_holder);

		mVideoPlayer1 = new MediaPlayer();
		mVideoPlayer2 = new MediaPlayer();
		mVideoPlayer1.setVolume(0, 0);
		mVideoPlayer2.setVolume(0, 0);
		mSecurityPlayer1 = new MediaPlayer();
		mSecurityPlayer2 = new MediaPlayer();
		mSecurityPlayer3 = new MediaPlayer();
		mSecurityPlayer4 = new MediaPlayer();
		mSecurityPlayer1.setVolume(0, 0);
		mSecurityPlayer2.setVolume(0, 0);
		mSecurityPlayer3.setVolume(0, 0);
		mSecurityPlayer4.setVolume(0, 0);
		mVideoView1.setMediaPlayer(mVideoPlayer1);
		mVideoView2.setMediaPlayer(mVideoPlayer2);
		mSecurityView1.setMediaPlayer(mSecurityPlayer1);
		mSecurityView2.setMediaPlayer(mSecurityPlayer2);
		mSecurityView3.setMediaPlayer(mSecurityPlayer3);
		mSecurityView4.setMediaPlayer(mSecurityPlayer4);

		mAudioPlayer1 = new MediaPlayer();
		mAudioPlayer2 = new MediaPlayer();

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mPlayOverlay = findViewById(R.id.play_overlay);
		// A tap on the overlay restarts playback only after the sequence has ended. During
		// loading, mIsPlayBackFinished is false, so the tap does nothing.
		mPlayOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mIsPlaying) {
					if (mIsPlayBackFinished) {
						play();
					}
				}

			}
		});

		mPlayStop = (ImageView) findViewById(R.id.play_stop);
		// While playing, a tap only sets the pause flag. Otherwise it calls play, which ignores
		// the tap if a load is still pending.
		mPlayStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlaying) {
					pause();
				} else {
					play();
				}
			}
		});

		// Any touch on the controls restarts the auto-hide delay. Returning false leaves the event
		// to the view's own handlers, so buttons and lists still respond.
		OnTouchListener controlTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showControlPane();
				return false;
			}
		};

		mControlPane = findViewById(R.id.control_pane);
		mControlPane.setOnTouchListener(controlTouchListener);
		mIsCollapsed = false;

		mPreviousClipButton = findViewById(R.id.previous_clip);
		mNextClipButton = findViewById(R.id.next_clip);
		mFilterButton = (Button) findViewById(R.id.filterbtn);

		mFilterButton.setOnTouchListener(controlTouchListener);

		mFrameButton = (Button) findViewById(R.id.framebtn);

		mFrameButton.setOnTouchListener(controlTouchListener);

		mFilterListView = (HListView) findViewById(R.id.hListView1);
		mFilterListView.setOnTouchListener(controlTouchListener);

		mFrameListView = (HListView) findViewById(R.id.hListView2);
		mFrameListView.setOnTouchListener(controlTouchListener);

		List<String> filterItems = new ArrayList<String>();
		int i = 0;
		// One entry per filter. The names come from string resources; the images come from the
		// shared filter bitmap list inside the adapter.
		for (i = 0; i < VideoEffects.getFiltersNumber(); i++) {
			filterItems.add(mContext.getResources().getString(
					VideoEffects.getFilterNameResourceId(i)));
		}

		List<String> frameItems = new ArrayList<String>();

		// Frame entries carry a blank label, and their pictures are the sample frame bitmaps. A
		// bitmap is decoded only for an index the static list does not yet hold, so later
		// instances reuse the earlier bitmaps.
		for (i = 0; i < VideoEffects.getFramesNumber(); i++) {
			frameItems.add(" ");
			if (i >= mFrameBitmapList.size()) {
				mFrameBitmapList.add(BitmapFactory.decodeResource(
						mContext.getResources(),
						VideoEffects.getSampleFrameResourceId(i)));
			}
		}

		mFilterAdapter = new HorizintalViewListAdapter(mContext,
				R.layout.filter_list_item, android.R.id.text1, filterItems,
				TYPE_FILTER);
		mFilterListView.setHeaderDividersEnabled(true);
		mFilterListView.setFooterDividersEnabled(true);
		mFilterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mFilterListView.setAdapter(mFilterAdapter);
		// A tap moves the yellow highlight to the chosen row and applies that filter to all six
		// views.
		mFilterListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectedFilterPosition = position;
						// Keeps the highlight on the right row when the list later rebuilds or
						// recycles its item views.
						mFilterAdapter.position = position;
						if (selectedFilterImageView != null) {
							selectedFilterImageView
									.setBackgroundColor(Color.BLACK);
						}
						selectedFilterImageView = (ImageView) view
								.findViewById(R.id.image);
						selectedFilterImageView.setBackgroundColor(Color.YELLOW);
						selectedFilterImageView.invalidate();
						setFilter(position);

						// Views that are not playing receive no new frames, so render() redraws
						// them once to show the new effect.
						if (!mIsPlaying) {
							mVideoView1.render();
							mVideoView2.render();
							mSecurityView1.render();
							mSecurityView2.render();
							mSecurityView3.render();
							mSecurityView4.render();
						}

					}
				});

		mFrameAdapter = new HorizintalViewListAdapter(mContext,
				R.layout.filter_list_item, android.R.id.text1, frameItems,
				TYPE_FRAME);
		mFrameListView.setHeaderDividersEnabled(true);
		mFrameListView.setFooterDividersEnabled(true);
		mFrameListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mFrameListView.setAdapter(mFrameAdapter);
		// Same flow as the filter list, but for frames; a change to one handler usually belongs in
		// both.
		mFrameListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectedFramePosition = position;
						mFrameAdapter.position = position;
						if (selectedFrameImageView != null) {
							selectedFrameImageView
									.setBackgroundColor(Color.BLACK);
						}
						selectedFrameImageView = (ImageView) view
								.findViewById(R.id.image);
						selectedFrameImageView.setBackgroundColor(Color.YELLOW);
						selectedFrameImageView.invalidate();
						setFrame(position);

						if (!mIsPlaying) {
							mVideoView1.render();
							mVideoView2.render();
							mSecurityView1.render();
							mSecurityView2.render();
							mSecurityView3.render();
							mSecurityView4.render();
						}

					}
				});

		// The filter and frame buttons act as tabs: one shows its list, hides the other, and swaps
		// the selected and unselected styles. A second tap on the active tab only restyles it.
		mFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mFilterListView.getVisibility() == View.INVISIBLE) {
					mFrameListView.setVisibility(View.INVISIBLE);
					mFilterListView.setVisibility(View.VISIBLE);

				}

				mFilterButton
						.setTextColor(mContext
								.getResources()
								.getColor(android.R.color.holo_orange_dark));
				mFilterButton.setBackgroundResource(R.drawable.selectedbtn);
				mFrameButton.setTextColor(mContext.getResources().getColor(
						android.R.color.darker_gray));
				mFrameButton.setBackgroundResource(R.drawable.nonselectedbtn);
			}

		});

		mFrameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFrameListView.getVisibility() == View.INVISIBLE) {
					mFilterListView.setVisibility(View.INVISIBLE);
					mFrameListView.setVisibility(View.VISIBLE);

				}

				mFrameButton.setTextColor(mContext.getResources().getColor(
						android.R.color.holo_orange_dark));
				mFrameButton.setBackgroundResource(R.drawable.selectedbtn);
				mFilterButton
						.setTextColor(mContext.getResources().getColor(
								android.R.color.darker_gray));
				mFilterButton.setBackgroundResource(R.drawable.nonselectedbtn);
			}

		});

		// super is needed because this class overrides setOnClickListener to store the caller's
		// listener. This internal listener shows the controls, then forwards the click with this
		// player as the view.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControlPane();
				if (mOnClickListener != null) {
					mOnClickListener.onClick(VideoPlayer.this);
				}
			}
		});

		// The pane starts visible with the 2-second auto-hide already scheduled.
		showControlPane();
	}

	/**
	 * Runs from the handler after 2000 ms without touches. The flag makes repeated calls harmless.
	 */
	private synchronized void collapseControlPane() {
		if (!mIsCollapsed) {
			mIsCollapsed = true;

			mControlPane.animate().alpha(0).setDuration(200).start();
			mControlPane.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Removing the pending collapse before posting a new one keeps at most one in the queue. Each
	 * call therefore pushes the hide back to 2000 ms from now.
	 */
	public synchronized void showControlPane() {
		mHandler.removeCallbacks(mControlPaneCollapseRunnable);
		mHandler.postDelayed(mControlPaneCollapseRunnable, 2000);
		if (mIsCollapsed) {
			mControlPane.animate().alpha(1).setDuration(200).start();
			mControlPane.setVisibility(View.VISIBLE);
			mIsCollapsed = false;
		}
	}

	/**
	 * Records the pause only while playing; when not playing, the call does nothing.
	 */
	public void pause() {
		if (mIsPlaying) {
			mIsPaused = true;
		}
	}

	/**
	 * Puts the view in its finished state: the progress timer is cancelled, the overlay reappears,
	 * and mIsPlayBackFinished lets an overlay tap call play again. The last clip's stop timer
	 * calls it, and so does setMedia when playback is running.
	 */
	private void onFinished() {
		mIsPlaying = false;
		mPlayStop.setImageResource(R.drawable.ic_video_player_play);

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		mIsPlayBackFinished = true;
		mPlayOverlay.setVisibility(VISIBLE);

	}

	private void onResume() {
		mStopTimer.start();
		mIsPlaying = true;
		mIsPaused = false;
		mPlayOverlay.setVisibility(GONE);
		updateProgressBar();

	}

	/**
	 * Resets the playback progress counter.
	 */
	private void clearProgressBar() {
		mTimeProgress = 0;
	}

	/**
	 * Replaces any running progress timer with one that ticks every PROGRESS_STEP ms starting at
	 * time 0, so the first tick adds 500 at once. Example: after 1.6 s of playback, ticks have run
	 * at 0, 500, 1000 and 1500 ms, giving progress 2000. The task runs on the Timer's own thread.
	 */
	private void updateProgressBar() {

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		// Setting the timer with PROGRESS_STEP interval.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					if (mIsPlaying) {
						mTimeProgress += PROGRESS_STEP;
						mProgressBar.setProgress(mTimeProgress);
					} else {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
				} catch (IllegalStateException e) {
					// An IllegalStateException during a tick also stops the timer and drops it.
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
			}

		}, 0, PROGRESS_STEP);
	}

	/**
	 * MediaLoadTask calls this once the first players start. It marks playback as running, shows
	 * the stop icon, restarts progress ticking and hides the overlay.
	 */
	void onPlay() {
		mIsPlaying = true;

		mPlayStop.setImageResource(R.drawable.ic_video_player_stop);
		updateProgressBar();

		mPlayOverlay.setVisibility(GONE);
	}

	/**
	 * Precondition: setMedia has already run, because mVideos and mFirstClip come from it.
	 */
	public void play() {
		// A call made while the previous load is still pending is ignored, so the players are not
		// loaded twice at once.
		if (mMediaLoadTask != null
				&& mMediaLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		// Finds the first multi-source clip anywhere in the list. Its four files are loaded up
		// front, alongside the first clip.
		Clip firstMultiSourceClip = null;
		for (int i = 0; i < (mVideos.size()); i++) {

			if (mVideos.get(i).mMultiSource) {
				firstMultiSourceClip = mVideos.get(i);
				break;
			}
		}

		// One count per load thread started below: video player 1, audio player 1, and the grid
		// when a multi-source clip exists. Example: clips [single, quad, single] give 3, and
		// [single, single] give 2. The latch has to exist before the threads start, because each
		// thread counts down whatever mStartSyncGate holds.
		mStartSyncGate = new CountDownLatch(firstMultiSourceClip != null ? 3 : 2);
		setVideoRatio();
		setSecurityCamPlaybackSize();
		mLoadingProgress.setVisibility(View.VISIBLE);
		// Only the holder for the first clip's kind is shown. The second single-video holder stays
		// hidden until a hand-off.
		mVideoViewHolder2.setVisibility(View.INVISIBLE);
		if (!mFirstClip.mMultiSource) {
			mSecurityViewHolder.setVisibility(View.INVISIBLE);
			mVideoViewHolder1.setVisibility(View.VISIBLE);
		} else {
			mSecurityViewHolder.setVisibility(View.VISIBLE);
			mVideoViewHolder1.setVisibility(View.INVISIBLE);
		}

		loadVideo(VIDEO_PLAYER_1, mFirstClip.mFile, (int) mFirstClip.mClipStart);
		// Audio comes from the first ';'-separated path. For a single-file clip, that path is the
		// whole file name.
		loadAudio(AUDIO_PLAYER_1, mFirstClip.mFile.split(";")[0],
				(int) mFirstClip.mClipStart);
		if (firstMultiSourceClip != null) {
			loadVideo(SECURITY_CAM_PLAYER, firstMultiSourceClip.mFile,
					(int) firstMultiSourceClip.mClipStart);
		}

		if (mIsPlayBackFinished) {
			mIsPlayBackFinished = false;
		}
		mMediaLoadTask = new MediaLoadTask();
		mMediaLoadTask.execute();
	}

	/**
	 * Blocks a background thread on the start gate, then starts the first clip's players on the UI
	 * thread. When finish cancels the task, AsyncTask calls onCancelled instead of onPostExecute,
	 * so nothing starts.
	 */
	private class MediaLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mStartSyncGate.await();
			} catch (InterruptedException e) {
				Logging.LogE(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// By this point the players are prepared, so the overlay and grid sizes match the real
			// video dimensions.
			setPlayOverlayRatio();
			setSecurityCamPlaybackSize();
			mLoadingProgress.setVisibility(View.GONE);
			// Progress restarts from zero on every play.
			clearProgressBar();

			// Audio starts with the first clip whether or not that clip serves audio. Its timer
			// then chains on to later audio-serving clips.
			mAudioPlayer1.start();

			// mFirstClip is element 0, and Clip does not override equals, so this index is 0.
			getFirstAudioPlayerStopTimer(mVideos.indexOf(mFirstClip)).start();

			// Starts the first clip on the matching kind of player. Building its stop timer also
			// preloads clip 1.
			if (!mFirstClip.mMultiSource) {
				setVideoRatio(mVideoPlayer1);
				mVideoPlayer1.start();
				getFirstVideoPlayerStopTimer(0).start();
			} else {
				mSecurityPlayer1.start();
				mSecurityPlayer2.start();
				mSecurityPlayer3.start();
				mSecurityPlayer4.start();
				getSecurityCamPlayerStopTimer(0).start();
			}
			onPlay();
		}
	}

	/**
	 * Sets the media to play.
	 * 
	 * @param clips
	 *            clips to play.
	 */
	public void setMedia(Collection<Clip> clips) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {

		// Stops the chain before the list is replaced: the pause flag is set, all stored stop
		// timers are cancelled, and the finished state is applied if playback is running.
		pause();
		cancelStopTimers();
		if (mIsPlaying) {
			onFinished();
		}
		mProgressBar.setProgress(0);
		// Each clip's mClipPlaybackStart becomes the sum of the lengths before it. Example:
		// lengths 4000, 3000 and 5000 give starts 0, 4000 and 7000, and a total of 12000 for the
		// bar's maximum. The passed Clip objects themselves receive these values.
		mVideos = new ArrayList<Clip>();
		mTotalTime = 0;

		for (Clip clip : clips) {
			clip.mClipPlaybackStart = mTotalTime;
			mVideos.add(clip);
			mTotalTime += clip.mClipLength;
		}

		// An empty collection throws IndexOutOfBoundsException here.
		mFirstClip = mVideos.get(0);
		mProgressBar.setMax(mTotalTime);

		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Logging.Log("onError");
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
		Logging.Log("onBufferingUpdate");

	}

	/**
	 * Sets the completion listener.
	 * 
	 * @param listener
	 *            listener to store.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Passes the clips as a Parcelable array extra under "clips". Each Clip goes through
	 * writeToParcel, so mClipPlaybackStart does not survive the trip.
	 */
	public static void createPopupVideoPlayer(Context context,
			Collection<Clip> clips) {
		Intent i = new Intent(context, PopUpPlayerActivity.class);
		i.putExtra("clips", clips.toArray(new Clip[clips.size()]));
		context.startActivity(i);
	}

	/**
	 * Replaces the shared filter bitmaps, which every filter adapter reads through its imageList
	 * reference. If the "collapse_player" fragment is already visible, it is only told to play and
	 * the clips are not handed to it. Otherwise the clips go into its arguments and the fragment
	 * is added to frameselector_layout.
	 */
	public static void playWithCollapsePlayer(Activity activity,
			CollapsePlayer player, Collection<Clip> clips,
			ArrayList<Bitmap> filterBitmap) {
		mFilterBitmapList.clear();
		mFilterBitmapList.addAll(filterBitmap);
		Bundle arguments = new Bundle();
		arguments.putParcelableArray("clips",
				clips.toArray(new Clip[clips.size()]));
		FragmentManager fragmentManager = activity.getFragmentManager();
		if (fragmentManager.findFragmentByTag("collapse_player") != null
				&& fragmentManager.findFragmentByTag("collapse_player").isVisible()) {
			player.play();
		} else {
			player.setArguments(arguments);
			FragmentTransaction mFragmentTransaction = fragmentManager
					.beginTransaction();

			mFragmentTransaction
					.add(R.id.frameselector_layout, player, "collapse_player")
					.commit();
		}
	}

	/**
	 * Sets the surface texture listener of the first video view.
	 * 
	 * @param collapsePlayerCallback
	 *            handler for events.
	 */
	public void setSurfaceTextureListener(
			TextureView.SurfaceTextureListener collapsePlayerCallback) {
		mVideoView1.setCollapsePlayerCallback(collapsePlayerCallback);
	}

	/**
	 * Generates clips from Source array.
	 * 
	 * @param sources
	 *            array of sources from project.
	 * @return collection
	 */
	public static Collection<Clip> generateClipsFromMediaSources(
			Source[] sources) {
		ArrayList<Clip> clips = new ArrayList<Clip>();
		for (Source source : sources) {
			clips.add(new Clip(source));
		}
		return clips;
	}

	/**
	 * Class used for containing clip attributes.
	 */
	public static class Clip implements Parcelable {
		/**
		 * Path to the file of clip.
		 */
		public final String mFile;
		/**
		 * True for SecurityCamSource clips, whose mFile holds four ';'-separated paths that
		 * loadVideo splits.
		 */
		private boolean mMultiSource;
		/**
		 * Start position in milliseconds within the root source's file, used as the seekTo
		 * position.
		 */
		public long mClipStart;
		/**
		 * Duration in milliseconds that the clip's video stop timer runs; -1 for image clips.
		 */
		public long mClipLength;
		/**
		 * Whether the audio chain picks this clip. The first clip's audio plays regardless.
		 */
		private boolean mAudioServing;
		/**
		 * Milliseconds of audio measured from the clip's start; this is the audio stop timer's
		 * duration.
		 */
		private long mAudioEnd;
		/**
		 * The Source constructor sets both fade flags false. A true mFadingAtBegining on the next
		 * clip selects the fading hand-off in the stop timers.
		 */
		private boolean mFadingAtBegining;
		private boolean mFadingAtEnd;

		/**
		 * Offset in the whole sequence where this clip begins, set by setMedia. It is not written
		 * to parcels and not copied by the copy constructor.
		 */
		public long mClipPlaybackStart;

		/**
		 * Consturcts Clip object from Source to work with VideoPlayer.
		 * 
		 * @param source
		 *            - SDK source representing the clip.
		 */
		public Clip(Source source) {
			mFile = source.getFile();
			// Times are measured from the start of the root of the getFullClip chain. Example:
			// root start 10000, this source's start 12500 and audio end 16000 give mClipStart 2500
			// and mAudioEnd 16000 - 10000 - 2500 = 3500. So the audio runs 3500 ms from this
			// clip's start.
			Source mBaseSource = getOriginalSource(source);
			mClipStart = source.getOffsettedStart()
					- (mBaseSource != null ? mBaseSource.getOffsettedStart()
							: 0);
			mClipLength = source.getLength();
			mAudioServing = source.serveAudio();
			mAudioEnd = source.getAudioOffsettedEnd()
					- (mBaseSource != null ? mBaseSource.getOffsettedStart()
							: source.getOffsettedStart()) - mClipStart;
			mMultiSource = source instanceof SecurityCamSource;
			mFadingAtEnd = false;
			mFadingAtBegining = false;
		}

		/**
		 * Follows getFullClip links until one returns null, then returns the last source reached.
		 * That is the argument itself when it has no full clip. A cyclic chain would loop forever.
		 */
		public static Source getOriginalSource(Source source) {
			Source prevSource = source;
			while (true) {
				Source nextSource = prevSource.getFullClip();

				if (nextSource != null) {
					prevSource = nextSource;
				} else {
					break;
				}
			}
			return prevSource;
		}

		/**
		 * Copy constructor for clip.
		 * 
		 * @param clip
		 *            clip to be copied.
		 */
		public Clip(Clip clip) {
			// mClipPlaybackStart is left at 0 in the copy.
			mFile = clip.mFile;
			mClipLength = clip.mClipLength;
			mClipStart = clip.mClipStart;
			mMultiSource = clip.mMultiSource;
			mAudioServing = clip.mAudioServing;
			mAudioEnd = clip.mAudioEnd;
			mFadingAtBegining = clip.mFadingAtBegining;
			mFadingAtEnd = clip.mFadingAtEnd;
		}

		/**
		 * Constructor for image clip.
		 * 
		 * @param string
		 *            path to the image.
		 */
		public Clip(String string) {
			mFile = string;
			mClipLength = -1;
			mClipStart = 0;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them: file, start, length, audio
		 * end, then four flag bytes. Changing one side means changing the other.
		 */
		public Clip(Parcel objcet) {

			mFile = objcet.readString();
			mClipStart = objcet.readLong();
			mClipLength = objcet.readLong();
			mAudioEnd = objcet.readLong();
			mAudioServing = objcet.readByte() == 1;
			mMultiSource = objcet.readByte() == 1;
			mFadingAtBegining = objcet.readByte() == 1;
			mFadingAtEnd = objcet.readByte() == 1;

		}

		/**
		 * No file descriptors are written, so the contents flag is 0.
		 */
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int arg1) {

			dest.writeString(mFile);
			dest.writeLong(mClipStart);
			dest.writeLong(mClipLength);
			dest.writeLong(mAudioEnd);
			// Booleans travel as one byte each, 1 for true and 0 for false.
			dest.writeByte((byte) (mAudioServing ? 1 : 0));
			dest.writeByte((byte) (mMultiSource ? 1 : 0));
			dest.writeByte((byte) (mFadingAtBegining ? 1 : 0));
			dest.writeByte((byte) (mFadingAtEnd ? 1 : 0));

		}

		/**
		 * Lets Parcel rebuild single Clips and Clip arrays, such as the "clips" extra.
		 */
		public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
			public Clip createFromParcel(Parcel in) {
				return new Clip(in);
			}

			public Clip[] newArray(int size) {
				return new Clip[size];
			}
		};

	}

	/**
	 * Loads on a new thread because prepare() blocks. The thread counts down the start gate
	 * whether or not the loads succeed, since loadVideoPlayer catches its own errors. The grid
	 * case needs a path with at least four ';'-separated parts; each part goes to one grid player,
	 * the four prepare calls run one after another, and all four players seek to the same start.
	 */
	private void loadVideo(final int type, final String path, final int start) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case VIDEO_PLAYER_1:
					loadVideoPlayer(mVideoPlayer1, path, start);
					break;
				case VIDEO_PLAYER_2:
					loadVideoPlayer(mVideoPlayer2, path, start);
					break;
				case SECURITY_CAM_PLAYER:
					String paths[] = path.split(";");
					loadVideoPlayer(mSecurityPlayer1, paths[0], start);
					loadVideoPlayer(mSecurityPlayer2, paths[1], start);
					loadVideoPlayer(mSecurityPlayer3, paths[2], start);
					loadVideoPlayer(mSecurityPlayer4, paths[3], start);
					break;
				}

				mStartSyncGate.countDown();
			}
		}).start();

	}

	/**
	 * Skipped after finish, when the players are released. reset returns the player to idle so a
	 * new source can be set even after earlier playback. An error is logged and leaves the player
	 * unprepared.
	 */
	private void loadVideoPlayer(final MediaPlayer videoPlayer,
			final String path, final int start) {
		if (!mFinished) {
			try {
				videoPlayer.reset();
				videoPlayer.setDataSource(path);
				videoPlayer.prepare();
				videoPlayer.seekTo(start);

			} catch (Exception e) {
				Logging.Log(e);
			}

		}
	}

	/**
	 * Same threading and start-gate contract as loadVideo, for the two audio players.
	 */
	private void loadAudio(final int type, final String path, final int start) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				switch (type) {
				case AUDIO_PLAYER_1:
					loadAudioPlayer(mAudioPlayer1, path, start);

					break;
				case AUDIO_PLAYER_2:
					loadAudioPlayer(mAudioPlayer2, path, start);
					break;
				}

				mStartSyncGate.countDown();

			}
		}).start();

	}

	private void loadAudioPlayer(MediaPlayer audioPlayer, String path, int start) {
		try {
			audioPlayer.reset();
			audioPlayer.setDataSource(path);

			audioPlayer.prepare();
			audioPlayer.seekTo(start);
		} catch (Exception e) {
			Logging.Log(e.getMessage());
		}
	}

	/**
	 * Keeps the four grid players at the same position.
	 */
	private void securityCamPlayerSeekTo(int start) {
		mSecurityPlayer1.seekTo(start);
		mSecurityPlayer2.seekTo(start);
		mSecurityPlayer3.seekTo(start);
		mSecurityPlayer4.seekTo(start);
	}

	/**
	 * Returning 0 makes each stop timer run its clip's full length, and makes any fade animation
	 * last 0 ms.
	 */
	private long getTransitionDuration(Clip clip, Clip nextClip) {
		// Transitions between clips are currently disabled.
		return 0;
	}

	/**
	 * Builds the stop timer for the clip at index clip while it plays on video player 1. Building
	 * it preloads the next clip: a single-file clip goes to player 2, a multi-source one to the
	 * grid. When the timer fires, it swaps to the next player and view and builds that clip's
	 * timer. Example: [A single, B single, C quad] plays A on player 1, B on player 2 and C on the
	 * grid.
	 */
	private CountDownTimer getFirstVideoPlayerStopTimer(final int clip) {
		final Clip nextClip;
		final Clip followingClip;
		final Clip curClip = mVideos.get(clip);
		if (clip + 1 < mVideos.size()) {
			followingClip = mVideos.get(clip + 1);
		} else {
			followingClip = null;
		}
		final long filterDuration = getTransitionDuration(curClip, followingClip);

		if (followingClip != null) {
			nextClip = followingClip;
			if (nextClip != null && !mFinished) {
				// When the next clip's file string equals this clip's, the grid players already
				// hold those files and only need to seek.
				if (nextClip.mMultiSource) {
					if (curClip.mFile.equals(nextClip.mFile)) {
						securityCamPlayerSeekTo((int) nextClip.mClipStart);

					} else {
						loadVideo(SECURITY_CAM_PLAYER, nextClip.mFile,
								(int) nextClip.mClipStart);
					}
				}

				else {
					// The player for the next clip was stopped at its last hand-off, so it holds
					// no loaded file to seek in, even when the file is the current clip's.
					loadVideo(VIDEO_PLAYER_2, nextClip.mFile,
							(int) nextClip.mClipStart);
				}
			}
		} else {
			nextClip = null;
		}

		// Ticks every 100 ms, but only onFinish does anything. It is built on the UI thread, so
		// its callbacks run there too.
		mPlayer1StopTimer = new CountDownTimer(curClip.mClipLength
				- filterDuration, 100) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				// After finish the players are released, so the callback does nothing.
				if (!mFinished) {
					if (nextClip != null) {
						if (nextClip.mMultiSource) {

							// Sizes the grid before it is shown.
							setSecurityCamPlaybackSize();

							// Fading hand-off: the grid appears at alpha 0 and fades in while this
							// holder fades out. The end action switches the players and starts the
							// next timer, then hides this holder and restores alpha 1 so it can be
							// shown again later.
							if (nextClip.mFadingAtBegining) {
								mSecurityViewHolder.setVisibility(View.VISIBLE);
								mSecurityViewHolder.setAlpha(0);

								mVideoViewHolder1.animate().setDuration(filterDuration)
										.alpha(0)
										.withEndAction(new Runnable() {
											@Override
											public void run() {
												if (!mFinished) {
													getSecurityCamPlayerStopTimer(
															clip + 1).start();
													mVideoPlayer1.stop();
													mSecurityPlayer1.start();
													mSecurityPlayer2.start();
													mSecurityPlayer3.start();
													mSecurityPlayer4.start();
												}
												mVideoViewHolder1
														.setVisibility(View.INVISIBLE);
												mVideoViewHolder1.setAlpha(1);
											}
										}).start();
								mSecurityViewHolder.animate()
										.setDuration(filterDuration).alpha(1)
										.start();

							} else {
								// Immediate hand-off: swap the visible holders, stop this player,
								// start the four grid players and time the next clip.
								mVideoViewHolder1.setVisibility(View.INVISIBLE);
								mSecurityViewHolder.setVisibility(View.VISIBLE);
								mVideoPlayer1.stop();
								mSecurityPlayer1.start();
								mSecurityPlayer2.start();
								mSecurityPlayer3.start();
								mSecurityPlayer4.start();
								getSecurityCamPlayerStopTimer(clip + 1).start();
							}

						} else {

							// Fits the second view to the preloaded video's dimensions before it
							// is shown.
							setVideoRatio(mVideoPlayer2);
							if (nextClip.mFadingAtBegining) {
								mVideoViewHolder2.setVisibility(View.VISIBLE);

								mVideoViewHolder2.setAlpha(0);

								mVideoViewHolder1.animate().setDuration(filterDuration)
										.alpha(0)
										.withEndAction(new Runnable() {
											@Override
											public void run() {
												if (!mFinished) {
													getSecondVideoPlayerStopTimer(
															clip + 1).start();

													mVideoPlayer1.stop();
													mVideoPlayer2.start();

												}

												mVideoViewHolder1
														.setVisibility(View.INVISIBLE);
												mVideoViewHolder1.setAlpha(1);

											}
										}).start();
								mVideoViewHolder2.animate()
										.setDuration(filterDuration).alpha(1);
							} else {
								mVideoViewHolder1.setVisibility(View.INVISIBLE);
								mVideoViewHolder2.setVisibility(View.VISIBLE);
								mVideoPlayer1.stop();
								mVideoPlayer2.start();
								getSecondVideoPlayerStopTimer(clip + 1)
										.start();
							}

						}

					} else {
						// Last clip: stop this player and show the finished state.
						mVideoPlayer1.stop();
						onFinished();
						mIsPlayerLoaded = curClip.mFile.equals(mFirstClip.mFile);
					}

				}
			}
		};

		return mPlayer1StopTimer;
	}

	/**
	 * Same hand-off scheme as getFirstVideoPlayerStopTimer, run from video player 2. It preloads a
	 * following single-file clip into player 1 and hands back to player 1 or the grid when it
	 * fires. Changes to either method usually need the same change in the other.
	 */
	private CountDownTimer getSecondVideoPlayerStopTimer(final int clip) {
		final Clip nextClip;
		final Clip followingClip;
		final Clip curClip = mVideos.get(clip);
		if (clip + 1 < mVideos.size()) {
			followingClip = mVideos.get(clip + 1);
		} else {
			followingClip = null;
		}
		final long filterDuration = getTransitionDuration(curClip, followingClip);

		if (followingClip != null) {
			nextClip = followingClip;
			if (nextClip != null && !mFinished) {
				if (nextClip.mMultiSource) {
					if (curClip.mFile.equals(nextClip.mFile)) {
						securityCamPlayerSeekTo((int) nextClip.mClipStart);

					} else {
						loadVideo(SECURITY_CAM_PLAYER, nextClip.mFile,
								(int) nextClip.mClipStart);
					}
				}

				else {
					// The player for the next clip was stopped at its last hand-off, so it holds
					// no loaded file to seek in, even when the file is the current clip's.
					loadVideo(VIDEO_PLAYER_1, nextClip.mFile,
							(int) nextClip.mClipStart);
				}
			}
		} else {
			nextClip = null;
		}

		mPlayer2StopTimer = new CountDownTimer(curClip.mClipLength
				- filterDuration, 100) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				if (!mFinished) {
					if (nextClip != null) {
						if (nextClip.mMultiSource) {

							if (nextClip.mFadingAtBegining) {
								mSecurityViewHolder.setVisibility(View.VISIBLE);
								mSecurityViewHolder.setAlpha(0);

								mVideoViewHolder2.animate().setDuration(filterDuration)
										.alpha(0)
										.withEndAction(new Runnable() {
											@Override
											public void run() {
												if (!mFinished) {
													getSecurityCamPlayerStopTimer(
															clip + 1).start();
													mVideoPlayer2.stop();
													mSecurityPlayer1.start();
													mSecurityPlayer2.start();
													mSecurityPlayer3.start();
													mSecurityPlayer4.start();
												}
												mVideoViewHolder2
														.setVisibility(View.INVISIBLE);
												mVideoViewHolder2.setAlpha(1);
											}
										}).start();
								mSecurityViewHolder.animate()
										.setDuration(filterDuration).alpha(1)
										.start();
							} else {
								mVideoViewHolder2.setVisibility(View.INVISIBLE);
								mSecurityViewHolder.setVisibility(View.VISIBLE);
								mVideoPlayer2.stop();
								mSecurityPlayer1.start();
								mSecurityPlayer2.start();
								mSecurityPlayer3.start();
								mSecurityPlayer4.start();
								getSecurityCamPlayerStopTimer(clip + 1).start();
							}

						} else {
							setVideoRatio(mVideoPlayer1);
							if (nextClip.mFadingAtBegining) {
								mVideoViewHolder1.setVisibility(View.VISIBLE);

								mVideoViewHolder1.setAlpha(0);

								mVideoViewHolder2.animate().setDuration(filterDuration)
										.alpha(0)
										.withEndAction(new Runnable() {
											@Override
											public void run() {
												if (!mFinished) {
													getFirstVideoPlayerStopTimer(
															clip + 1).start();

													mVideoPlayer2.stop();
													mVideoPlayer1.start();

												}

												mVideoViewHolder2
														.setVisibility(View.INVISIBLE);
												mVideoViewHolder2.setAlpha(1);

											}
										}).start();
								mVideoViewHolder1.animate()
										.setDuration(filterDuration).alpha(1);
							} else {
								mVideoViewHolder2.setVisibility(View.INVISIBLE);
								mVideoViewHolder1.setVisibility(View.VISIBLE);
								mVideoPlayer2.stop();
								mVideoPlayer1.start();
								getFirstVideoPlayerStopTimer(clip + 1).start();
							}

						}

					} else {
						mVideoPlayer2.stop();
						onFinished();

					}

				}
			}
		};

		return mPlayer2StopTimer;
	}

	/**
	 * Stop timer for a multi-source clip on the grid. It preloads only a following single-file
	 * clip, into player 1. A following multi-source clip reuses the same four players at hand-off,
	 * so loading it early would reset the players that are still playing.
	 */
	private CountDownTimer getSecurityCamPlayerStopTimer(final int clip) {
		final Clip nextClip;
		final Clip followingClip;
		final Clip curClip = mVideos.get(clip);
		if (clip + 1 < mVideos.size()) {
			followingClip = mVideos.get(clip + 1);
		} else {
			followingClip = null;
		}
		final long filterDuration = getTransitionDuration(curClip, followingClip);

		if (followingClip != null) {
			nextClip = followingClip;
			if (nextClip != null && !nextClip.mMultiSource && !mFinished) {

				loadVideo(VIDEO_PLAYER_1, nextClip.mFile,
						(int) nextClip.mClipStart);

			}
		} else {
			nextClip = null;
		}

		// Same 100 ms tick and clip-length duration as the video stop timers.
		mSecurityStopTimer = new CountDownTimer(curClip.mClipLength
				- filterDuration, 100) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				if (!mFinished) {
					if (nextClip != null) {
						if (nextClip.mMultiSource) {
							// Consecutive multi-source clips reuse the same four players: pause,
							// seek all four to the next start, or load the next clip's files when
							// they differ, then resume.
							mSecurityPlayer1.pause();
							mSecurityPlayer2.pause();
							mSecurityPlayer3.pause();
							mSecurityPlayer4.pause();

							if (curClip.mFile.equals(nextClip.mFile)) {
								securityCamPlayerSeekTo((int) nextClip.mClipStart);
							} else {
								// Different files are loaded here, on the timer's thread, so
								// playback resumes only after all four prepare calls return. The
								// path must have at least four ';' parts.
								String paths[] = nextClip.mFile.split(";");
								loadVideoPlayer(mSecurityPlayer1, paths[0], (int) nextClip.mClipStart);
								loadVideoPlayer(mSecurityPlayer2, paths[1], (int) nextClip.mClipStart);
								loadVideoPlayer(mSecurityPlayer3, paths[2], (int) nextClip.mClipStart);
								loadVideoPlayer(mSecurityPlayer4, paths[3], (int) nextClip.mClipStart);
							}
							mSecurityPlayer1.start();
							mSecurityPlayer2.start();
							mSecurityPlayer3.start();
							mSecurityPlayer4.start();

							getSecurityCamPlayerStopTimer(clip + 1).start();

						} else {
							// The next clip was preloaded into player 1 when this timer was built.
							setVideoRatio(mVideoPlayer1);
							if (nextClip.mFadingAtBegining) {
								mVideoViewHolder1.setVisibility(View.VISIBLE);
								mVideoViewHolder1.setAlpha(0);

								mSecurityViewHolder.animate().setDuration(filterDuration)
										.alpha(0)
										.withEndAction(new Runnable() {
											@Override
											public void run() {

												if (!mFinished) {
													getFirstVideoPlayerStopTimer(
															clip + 1).start();

													mSecurityPlayer1.stop();
													mSecurityPlayer2.stop();
													mSecurityPlayer3.stop();
													mSecurityPlayer4.stop();

													mVideoPlayer1.start();
												}

												mSecurityViewHolder
														.setVisibility(View.INVISIBLE);
												mSecurityViewHolder.setAlpha(1);

											}
										}).start();
								mVideoViewHolder1.animate()
										.setDuration(filterDuration).alpha(1)
										.start();
							} else {
								mSecurityViewHolder.setVisibility(View.INVISIBLE);
								mVideoViewHolder1.setVisibility(View.VISIBLE);
								mSecurityPlayer1.stop();
								mSecurityPlayer2.stop();
								mSecurityPlayer3.stop();
								mSecurityPlayer4.stop();
								mVideoPlayer1.start();

								getFirstVideoPlayerStopTimer(clip + 1).start();
							}

						}
					} else {

						// Last clip: stop all four grid players and show the finished state.
						mSecurityPlayer1.stop();
						mSecurityPlayer2.stop();
						mSecurityPlayer3.stop();
						mSecurityPlayer4.stop();

						onFinished();

					}
				}
			}
		};

		return mSecurityStopTimer;
	}

	/**
	 * Stop timer for the clip at index clip while it plays on audio player 1. It scans forward for
	 * the next clip with mAudioServing and preloads that clip's audio into player 2, using the
	 * first path of a multi-source file. Example: serving flags [any, false, true] with clip 0
	 * find index 2. If no such clip exists, the audio chain ends here while video may continue.
	 */
	private CountDownTimer getFirstAudioPlayerStopTimer(final int clip) {
		final Clip curAudioClip = mVideos.get(clip);

		Clip tempAudioClip = null;
		int tempIndex = 0;
		for (int i = clip + 1; i < mVideos.size(); i++) {
			tempAudioClip = mVideos.get(i);
				if (tempAudioClip.mAudioServing) {
					tempIndex = i;
					break;
				} else {
					// Reset so a scan that finds nothing leaves null rather than the last clip it
					// checked.
					tempAudioClip = null;
				}
		}

		final Clip nextAudioClip = tempAudioClip;

		final int nextAudioClipIndex = tempIndex;

		if (nextAudioClip != null) {
			if (!nextAudioClip.mMultiSource) {
				loadAudio(AUDIO_PLAYER_2, nextAudioClip.mFile,
						(int) nextAudioClip.mClipStart);
			} else {
				loadAudio(AUDIO_PLAYER_2, nextAudioClip.mFile.split(";")[0],
						(int) nextAudioClip.mClipStart);
			}
		}

		// Unlike the video timers, this one runs for the clip's audio span, so audio and video
		// hand-offs fire independently.
		mAudio1StopTimer = new CountDownTimer(curAudioClip.mAudioEnd, 100) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				if (!mFinished) {
					mAudioPlayer1.stop();
					if (nextAudioClip != null) {
						mAudioPlayer2.seekTo((int) nextAudioClip.mClipStart);
						mAudioPlayer2.start();
						getSecondAudioPlayerStopTimer(nextAudioClipIndex)
								.start();
					}

				}
			}
		};

		return mAudio1StopTimer;
	}

	/**
	 * Same as getFirstAudioPlayerStopTimer with the two audio players swapped; keep both in step.
	 */
	private CountDownTimer getSecondAudioPlayerStopTimer(final int clip) {
		final Clip curAudioClip = mVideos.get(clip);

		Clip tempAudioClip = null;
		int tempIndex = 0;
		for (int i = clip + 1; i < mVideos.size(); i++) {
			tempAudioClip = mVideos.get(i);
				if (tempAudioClip.mAudioServing) {
					tempIndex = i;
					break;
				} else {
					tempAudioClip = null;
				}
		}

		final Clip nextAudioClip = tempAudioClip;

		final int nextAudioClipIndex = tempIndex;

		if (nextAudioClip != null) {
			if (!nextAudioClip.mMultiSource) {
				loadAudio(AUDIO_PLAYER_1, nextAudioClip.mFile,
						(int) nextAudioClip.mClipStart);
			} else {
				loadAudio(AUDIO_PLAYER_1, nextAudioClip.mFile.split(";")[0],
						(int) nextAudioClip.mClipStart);
			}
		}

		mAudio2StopTimer = new CountDownTimer(curAudioClip.mAudioEnd, 100) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				if (!mFinished) {
					mAudioPlayer2.stop();
					if (nextAudioClip != null) {
						mAudioPlayer1.seekTo((int) nextAudioClip.mClipStart);
						mAudioPlayer1.start();
						getFirstAudioPlayerStopTimer(nextAudioClipIndex)
								.start();
					}

				}
			}
		};

		return mAudio2StopTimer;
	}

	/**
	 * Fits both single-video views. play calls this before loading, and MediaLoadTask refits
	 * player 1 once it is prepared.
	 */
	public void setVideoRatio() {
		setVideoRatio(mVideoPlayer1);
		setVideoRatio(mVideoPlayer2);
	}

	/**
	 * Fits the video into the window and centers it: portrait windows fill the width, others fill
	 * the height. Example: a 1280x720 video (ratio 1.778) gives 1070x601 in a 1070x1838 window and
	 * 1774x998 in a 1910x998 window. A player in a state that rejects size queries counts as
	 * 1280x720. Any player other than mVideoPlayer1 sizes mVideoView2.
	 */
	private void setVideoRatio(MediaPlayer videoPlayer) {
		int[] windowSize = getWindowSize(mContext);

		GLTextureView displayView = (videoPlayer == mVideoPlayer1) ? mVideoView1
				: mVideoView2;

		int videoHeight;
		int videoWidth;

		try {
			videoHeight = videoPlayer.getVideoHeight();
			videoWidth = videoPlayer.getVideoWidth();
		} catch (IllegalStateException ise) {
			Logging.LogW(ise.getMessage());
			videoHeight = 720;
			videoWidth = 1280;
		}
		float videoRatio = videoWidth / (float) videoHeight;

		if ((float) windowSize[0] / windowSize[1] < 1) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					windowSize[0], (int) (windowSize[0] / videoRatio));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			displayView.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (windowSize[1] * videoRatio), windowSize[1]);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			displayView.setLayoutParams(params);
		}
	}

	/**
	 * The overlay and the loading spinner are centered at half the scaled video size, and both
	 * share one LayoutParams object.
	 */
	public void setPlayOverlayRatio() {
		int[] videoSize = getVideoScaledSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				videoSize[0] / 2, videoSize[1] / 2);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPlayOverlay.setLayoutParams(params);
		mLoadingProgress.setLayoutParams(params);

	}

	/**
	 * Uses the first of video player 1, grid player 1 and video player 2 whose scaled size has no
	 * zero side. A player that reports 0x0 gives ratio NaN, which casts to 0, so the check falls
	 * through to the next player.
	 */
	public int[] getVideoScaledSize() {

		int[] size;

		if (getScaledSize(mVideoPlayer1)[0] != 0
				&& getScaledSize(mVideoPlayer1)[1] != 0) {
			size = getScaledSize(mVideoPlayer1);
		} else if (getScaledSize(mSecurityPlayer1)[0] != 0
				&& getScaledSize(mSecurityPlayer1)[1] != 0) {
			size = getScaledSize(mSecurityPlayer1);
		} else {
			size = getScaledSize(mVideoPlayer2);
		}
		return size;

	}

	/**
	 * Same fitting as setVideoRatio, but returns {width, height} instead of applying it. When the
	 * player rejects size queries, it returns a quarter of the window. Example: a 1910x998 window
	 * gives {477, 249}.
	 */
	public int[] getScaledSize(MediaPlayer videoPlayer) {
		int[] windowSize = getWindowSize(mContext);

		int videoHeight;
		int videoWidth;

		try {
			videoHeight = videoPlayer.getVideoHeight();
			videoWidth = videoPlayer.getVideoWidth();
		} catch (IllegalStateException ise) {
			Logging.LogW(ise.getMessage());
			windowSize[0] = (int) (windowSize[0] / 4.0F);
			windowSize[1] = (int) (windowSize[1] / 4.0F);
			return windowSize;
		}
		float videoRatio = videoWidth / (float) videoHeight;
		int size[];

		if ((float) windowSize[0] / windowSize[1] < 1) {
			size = new int[] { windowSize[0], (int) (windowSize[0] / videoRatio) };
		} else {
			size = new int[] { (int) (windowSize[1] * videoRatio),
					windowSize[1] };
		}

		return size;
	}

	public void setSecurityCamPlaybackSize() {

		// The grid follows grid player 1, and all four cells share its size. Example: a scaled
		// 1774x998 gives cells of 887x499, with 10 px gaps set through margins.
		int[] size = getScaledSize(mSecurityPlayer1);

		// Four previews laid out as a 2x2 grid, each half the scaled size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				size[0] / 2, size[1] / 2);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(0, 0, SECURITYCAM_MARGIN, SECURITYCAM_MARGIN);

		mSecurityView1.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				size[0] / 2, size[1] / 2);
		// View 2 sits right of view 1 on its baseline. View 3 goes below view 1, and view 4 goes
		// right of view 3 and below view 2, which closes the 2x2 grid.
		params1.addRule(RelativeLayout.ALIGN_BASELINE, mSecurityView1.getId());
		params1.addRule(RelativeLayout.RIGHT_OF, mSecurityView1.getId());
		params1.setMargins(0, 0, 0, SECURITYCAM_MARGIN);

		mSecurityView2.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				size[0] / 2, size[1] / 2);

		params2.setMargins(0, 0, SECURITYCAM_MARGIN, 0);

		params2.addRule(RelativeLayout.BELOW, mSecurityView1.getId());
		params2.addRule(RelativeLayout.ALIGN_LEFT, mSecurityView1.getId());

		mSecurityView3.setLayoutParams(params2);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				size[0] / 2, size[1] / 2);
		params3.addRule(RelativeLayout.RIGHT_OF, mSecurityView3.getId());
		params3.addRule(RelativeLayout.BELOW, mSecurityView2.getId());

		mSecurityView4.setLayoutParams(params3);

	}

	/**
	 * Display size in pixels less 10 in each direction. The height is reduced further by a fixed
	 * amount for low through xxhigh density and left alone for other densities. Example: 1080x1920
	 * at xxhigh gives {1070, 1838}. The context must be an Activity, or the cast throws
	 * ClassCastException.
	 */
	public int[] getWindowSize(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		int[] size = new int[] { width - 10, height - 10 };

		switch (displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			size[1] -= 24;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			size[1] -= 32;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			size[1] -= 48;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			size[1] -= 64;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			size[1] -= 72;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			size[1] += 0;
			break;
		default:
			break;
		}

		return size;
	}

	/**
	 * Each field holds only the most recently built timer of its kind, so only those timers are
	 * cancelled.
	 */
	private void cancelStopTimers() {
		if (mPlayer1StopTimer != null) {
			mPlayer1StopTimer.cancel();
		}
		if (mPlayer2StopTimer != null) {
			mPlayer2StopTimer.cancel();
		}
		if (mSecurityStopTimer != null) {
			mSecurityStopTimer.cancel();
		}
		if (mAudio1StopTimer != null) {
			mAudio1StopTimer.cancel();
		}
		if (mAudio2StopTimer != null) {
			mAudio2StopTimer.cancel();
		}
	}

	/**
	 * Runs once, guarded by mFinished. Setting the flag first means later timer callbacks and
	 * video loads back off. The timers and the load task are then cancelled, and finally the
	 * players are stopped and released. Each player call has its own try, so one failure does not
	 * skip the rest. The view cannot play again afterwards, because its players are released.
	 */
	public void finish() {

		if (!mFinished) {
			mFinished = true;
			cancelStopTimers();

			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mMediaLoadTask != null) {
				// cancel(true) interrupts the waiting await, whose exception is logged, and keeps
				// onPostExecute from starting the players.
				mMediaLoadTask.cancel(true);
			}
			try {
				if (mVideoPlayer1.isPlaying()) {
					mVideoPlayer1.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mVideoPlayer2.isPlaying()) {
					mVideoPlayer2.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mSecurityPlayer1.isPlaying()) {
					mSecurityPlayer1.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mSecurityPlayer2.isPlaying()) {
					mSecurityPlayer2.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mSecurityPlayer3.isPlaying()) {
					mSecurityPlayer3.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mSecurityPlayer4.isPlaying()) {
					mSecurityPlayer4.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mAudioPlayer1.isPlaying()) {
					mAudioPlayer1.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				if (mAudioPlayer2.isPlaying()) {
					mAudioPlayer2.stop();
				}
			} catch (Exception e) {
				Logging.Log(e);
			}
			// Release follows all the stops, and each release is guarded on its own as well.
			try {
				mVideoPlayer1.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mVideoPlayer2.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mSecurityPlayer1.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mSecurityPlayer2.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mSecurityPlayer3.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mSecurityPlayer4.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mAudioPlayer1.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
			try {
				mAudioPlayer2.release();
			} catch (Exception e) {
				Logging.Log(e);
			}
		}

	}

	/**
	 * Applies the filter to all six views, so whichever view becomes visible at a later hand-off
	 * shows the same effect.
	 */
	public void setFilter(int filter) {
		mFilter = filter;
		mVideoView1.setFilter(filter);
		mVideoView2.setFilter(filter);
		mSecurityView1.setFilter(filter);
		mSecurityView2.setFilter(filter);
		mSecurityView3.setFilter(filter);
		mSecurityView4.setFilter(filter);

	}

	public void setFrame(int frame) {
		mFrame = frame;
		mVideoView1.setFrame(frame);
		mVideoView2.setFrame(frame);
		mSecurityView1.setFrame(frame);
		mSecurityView2.setFrame(frame);
		mSecurityView3.setFrame(frame);
		mSecurityView4.setFrame(frame);

	}

	public int getFrame() {
		return mFrame;
	}

	public int getFilter() {
		return mFilter;
	}

	/**
	 * List adapter for both pickers. type chooses the starting highlight and which shared static
	 * bitmap list supplies the row images.
	 */
	private class HorizintalViewListAdapter extends ArrayAdapter<String> {

		/**
		 * Index of the highlighted row. It is copied from the selected position when the adapter
		 * is built and updated by the item click handlers; -1 highlights none.
		 */
		int position = 0;
		ArrayList<Bitmap> imageList;

		
		public HorizintalViewListAdapter(Context context, int resource,
				int textViewResource, List<String> aData, int type) {
			super(context, resource, textViewResource, aData);

			if (type == TYPE_FILTER) {
				position = selectedFilterPosition;
				imageList = mFilterBitmapList;
			} else if (type == TYPE_FRAME) {
				position = selectedFramePosition;
				imageList = mFrameBitmapList;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the Item from ListView
			View view = super.getView(position, convertView, parent);

			ImageView imageViewRight = (ImageView) view
					.findViewById(R.id.image);

			// this.position is the highlighted row, while the position parameter is the row being
			// drawn.
			if (position == this.position) {
				imageViewRight.setBackgroundColor(Color.YELLOW);
			} else {
				imageViewRight.setBackgroundColor(Color.BLACK);
			}

			// Rows beyond the bitmap list keep whatever image the layout or the recycled view
			// already had. The filter list stays empty until playWithCollapsePlayer fills it.
			if (position < imageList.size()) {
				imageViewRight.setImageBitmap(imageList.get(position));
			}

			return view;
		}

	}

	/**
	 * Stores the listener instead of installing it. The internal click handler from init stays in
	 * place and calls this listener after showing the controls.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
}
