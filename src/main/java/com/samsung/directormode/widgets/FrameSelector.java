/*
 * Draws a scrollable grid of video thumbnails and turns touch drags into a set of selected time
 * ranges. Each row is one track of sources, and each column is one time slot of mScaleValue
 * milliseconds. addSource rebases the sources so the earliest starts at time zero and files each
 * one into a row by track id. When exactly four sources in the first four rows overlap it,
 * addSource also adds a composite row. determineEmptyFrames then builds mVisibleFrames, which maps
 * each screen column to a time slot and skips slots that no source covers. onDraw and every
 * x-to-time lookup read that map together with the pixel offsets mTimelineX and mTimelineY, which
 * move through gestures, flings and edge auto-scroll. Selections live in commonSources keyed by
 * start time, and addSourceSelection splits, trims and merges them.
 */
package com.samsung.directormode.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.samsung.directormode.FrameSelectorActivity;
import com.samsung.directormode.frametools.FrameLoadedListener;
import com.samsung.directormode.frametools.IFrameGrabber;
import com.samsung.directormode.sources.SecurityCamSource;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.sources.Track;
import com.samsung.directormode.utils.ASPExtras;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.AndroidLogger;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Screen x maps to time in two steps: (x - mLeft + mTimelineX) / mFrameWidth gives a column, and
 * mVisibleFrames turns that column into a time slot. Any change to the sources or the scale
 * therefore needs determineEmptyFrames before the next draw or hit test.
 */
public class FrameSelector extends View {
	/**
	 * Zoom levels in milliseconds per column, indexed by mCurrentScale. Only init assigns
	 * mCurrentScale, to 0, so each column covers 500 ms.
	 */
	private final int[] SCALES = {500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000,
			20000, 30000, 40000, 50000, 60000, 120000, 180000, 240000, 300000, 360000, 420000, 480000, 540000,
			600000};
	/**
	 * Frame-width multipliers for horizontal auto-scroll, indexed by how far the touch is from the
	 * edge in ninths of a 1.4-frame-wide zone. Touches nearest the edge jump two columns per step;
	 * farther ones jump one.
	 */
	private static final int[] mAutoScrollDistanceTable = {2, 2, 1, 1, 1, 1, 1, 1, 1};
	private static final boolean DEBUG = false;

	private TextPaint mTextPaint;

	/**
	 * Column width and row height in pixels. An attribute value of 0 makes onSizeChanged derive
	 * them from the view height.
	 */
	private float mFrameWidth;
	private float mFrameHeight;

	/**
	 * Pixel size of a thumbnail bitmap: the frame minus the stroke on both sides and the
	 * film-strip bands. It is handed to each source's frame grabber.
	 */
	private int mFrameStillWidth;
	private int mFrameStillHeight;

	private float mTickHeight;

	private float mTickStrokeWidth;

	/**
	 * Four times the font's bottom descent; it serves as the label baseline offset and pushes mTop
	 * down.
	 */
	private float mTextHeight;

	private float mScaleTextSize;

	private int mScaleColor = 0xffff0000;

    private int mCurrentScale;

	/**
	 * Milliseconds covered by one column, always equal to SCALES[mCurrentScale] after
	 * invalidateScaleUnit.
	 */
	private int mScaleValue;

	/**
	 * mScaleValue expressed in the unit named by mScaleUnitText, for example 0.5 with "s" for 500
	 * ms. Labels multiply a slot index by it.
	 */
	private float mScaleUnit;
    private String mScaleUnitText;

	private int mPaddingLeft;

	private int mPaddingTop;

	private int mPaddingRight;

	private int mPaddingBottom;

	private int mContentWidth;

	private int mContentHeight;
	
	/**
	 * Bounds of the thumbnail grid, set in onSizeChanged. mTop sits below two label heights and
	 * the tick line; rows are laid out from mTop downward.
	 */
	private float mLeft;
	private int mRight;
	private float mTop;
	private float mBottom;
	
	private GestureDetector mGestureDetector;
	/**
	 * True when finger scrolling and flinging may move the timeline. ACTION_DOWN sets it only if
	 * the touch is not on an existing selection; a second pointer forces it on.
	 */
	private boolean mAllowScroll;
	private Scroller mScroller;
	/**
	 * Last Scroller position, so computeScroll can turn the Scroller's absolute positions into
	 * deltas for doScroll.
	 */
	private float mLastX;
	/**
	 * Set once a scroll gesture or a second pointer starts; it keeps the touch from entering or
	 * driving selection mode until the next ACTION_DOWN.
	 */
	private boolean mLockScroll;
	private boolean mAutoCalculateFrameWidth;
	private boolean mAutoCalculateFrameHeight;
	private float mLastY;
	/**
	 * False on the first computeScroll tick of a new scroll, so that tick takes the Scroller start
	 * as its baseline.
	 */
	private boolean mScrolledLastFrame;
	private Vibrator mVibrator;
	/**
	 * Distance of the touch from the top or bottom edge. verticalAutoScroll uses it to scale the
	 * scroll duration.
	 */
	private float mLastHeightFromEdge;
	/**
	 * True while an edge auto-scroll is running. New edge scrolls are then left to computeScroll
	 * instead of being started from onTouchEvent.
	 */
	private boolean mScrolling;
	private AutoScrollDirection mAutoScrollDirection;
	private ScaleGestureDetector mScaleGestureDetector;
	Handler mHandler = new Handler();
	/**
	 * Latest offsetted end over the original sources, in ms after rebasing. It sets how many time
	 * slots exist.
	 */
	private long mMaxSourceTime;

	protected static final int INVALIDATE = 0;
	private float mLastWidthFromEdge;
	/**
	 * Composite sources built by createSecurityCamSource, kept apart from mOriginalSources but
	 * also placed in mTracks.
	 */
	private List<Source> securityCamSources;
	/**
	 * User selections keyed by their offsetted start in ms. SparseArray keeps its keys sorted, so
	 * index order is time order, which the merge step of addSourceSelection relies on.
	 */
	private SparseArray<Source> commonSources;
	private RectF mSelColRect;
	private long mMinSourceTime;
	/**
	 * x of the selection cursor while selecting, set to -1 when the touch ends.
	 */
	private float mX;
	private boolean mStartSelection;
	/**
	 * Horizontal and vertical scroll offsets in pixels, kept in range by adjustHorizontalOffset
	 * and adjustVerticalOffset.
	 */
	private float mTimelineX;
	/**
	 * Cursor x from the last touch-driven move; it is reused while an auto-scroll moves the
	 * timeline under a still finger.
	 */
	private float mLastManualX;
	private float mTimelineY;
	private Paint mStroke;
	private Paint mFill;
	private Paint mBlackFill;
	private Paint mSelFill;
	private ClipDrawable mLeftFilmstripDrawable;
	private ClipDrawable mRightFilmstripDrawable;
	/**
	 * Height of the film-perforation band drawn above and below each thumbnail, one eighteenth of
	 * the frame width.
	 */
	private int mFilmBoxDimHeight;
	private Context mContext;
	private int mCurrentRow;
	/**
	 * Timeline time under the previous touch event, used to fill columns skipped by a fast drag.
	 */
	private float mLastFrameTime;
	private int mLastRow;
	private TextPaint mLoadingTextPaint;
	private String mLoadingText;
	private float mLoadingTextWidth;
	private float mLoadingTextHeight;
	/**
	 * Rows of the grid: a track's position in this list is its row index, and its sources are
	 * drawn in that row.
	 */
	private List<Track> mTracks;
	private ArrayList<Source> mOriginalSources;
	/**
	 * Time-slot indices that no source in rows 0 to 3 overlaps.
	 */
	private SparseBooleanArray mEmptyTimelineFrameIdx;
	/**
	 * Dense map from screen column 0..n-1 to the time slot shown there. Empty slots are left out,
	 * so gaps in the footage collapse.
	 */
	private SparseIntArray mVisibleFrames;
	/**
	 * Track id to row index; sortSources keeps it in step with mTracks.
	 */
	private HashMap<String, Integer> mTrackNameMap;

	private enum AutoScrollDirection {LEFT, RIGHT, UP, DOWN, NONE}

	/**
	 * The three constructors keep the context because startSelection casts it to
	 * FrameSelectorActivity.
	 */
	public FrameSelector(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}

	public FrameSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public FrameSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	/**
	 * Animates mTimelineX linearly from its current value to the clamped target and repaints on
	 * each step. The target is clamped once, when the animation starts.
	 */
	public void smoothScrollTo(float x, int duration) {
		ValueAnimator va = new ValueAnimator();
		va.setDuration(duration);
		va.setInterpolator(new LinearInterpolator());
		va.setFloatValues(mTimelineX, adjustHorizontalOffset(x));
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mTimelineX = (Float) animation.getAnimatedValue();
				FrameSelector.this.invalidate();
			}
		});
		va.start();
	}

	private void init(AttributeSet attrs, int defStyle) {
        Resources res = getResources();

		// Use a hardware layer
		setLayerType(LAYER_TYPE_HARDWARE, null);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.FrameSelector, defStyle, 0);

		// Defaults apply when an attribute is missing. A value of 0 switches on auto-calculation
		// below.
		mFrameWidth = a.getDimension(R.styleable.FrameSelector_frame_width, 48);

		mFrameHeight = a.getDimension(R.styleable.FrameSelector_frame_height, 48);

		mTickHeight = a.getDimension(R.styleable.FrameSelector_tick_height, 10);

		mTickStrokeWidth = a.getDimension(R.styleable.FrameSelector_tick_stroke_width, 2);

		mScaleTextSize = a.getDimension(R.styleable.FrameSelector_scale_text_size, 10);

		mScaleColor = a.getColor(R.styleable.FrameSelector_scale_color,
                res.getColor(android.R.color.holo_blue_dark));

		a.recycle();

		// A zero dimension means onSizeChanged will derive it from the content height.
		if (mFrameWidth == 0)
			mAutoCalculateFrameWidth = true;
		if (mFrameHeight == 0)
			mAutoCalculateFrameHeight = true;

		
		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		invalidateTextPaintAndMeasurements();

		// mScaleValue starts at 0 so invalidateScaleUnit treats the first scale as a change, loads
		// 500 ms and its unit, and skips rescaling mTimelineX.
		mCurrentScale = 0;

		mScaleValue = 0;
		invalidateScaleUnit();
		mGestureDetector = new GestureDetector(getContext(), mGestureDetectorListener);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureDetectorListener);
		
		mMaxSourceTime = 0;
		// Starting the minimum at Long.MAX_VALUE makes the first addSource take its own start as
		// the timeline origin.
		mMinSourceTime = Long.MAX_VALUE;
		
		mAutoScrollDirection = AutoScrollDirection.NONE;
		
		// A linear Scroller without flywheel drives flings and edge auto-scroll; computeScroll
		// consumes its positions.
		mScroller = new Scroller(getContext(), new LinearInterpolator(), false);

		// The layout editor provides no system services, so mVibrator stays null there.
		if (!isInEditMode()) {
			mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		// The two clip drawables keep the left or the right part of the film strip visible.
		// drawSource uses the right-anchored one when a source starts partway into a column.
		mLeftFilmstripDrawable = new ClipDrawable(getResources().getDrawable(R.drawable.filmstrip), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		mRightFilmstripDrawable = new ClipDrawable(getResources().getDrawable(R.drawable.filmstrip), Gravity.RIGHT, ClipDrawable.HORIZONTAL);

		mStroke = new Paint();
		mStroke.setColor(mScaleColor);
		mStroke.setStrokeWidth(mTickStrokeWidth);
		mStroke.setStyle(Paint.Style.STROKE);

		mFill = new Paint();
		mFill.setColor(mScaleColor);
		mFill.setAlpha(70);
		mFill.setStrokeWidth(mTickStrokeWidth);
		mFill.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mBlackFill = new Paint();
		mBlackFill.setColor(0xff000000);
		mBlackFill.setAlpha(200);
		mBlackFill.setStrokeWidth(mTickStrokeWidth);
		mBlackFill.setStyle(Paint.Style.FILL);
		
		mSelFill = new Paint();
		mSelFill.setColor(getResources().getColor(android.R.color.holo_blue_dark)); //TODO use attributes
		mSelFill.setAlpha(100);
		mSelFill.setStrokeWidth(mTickStrokeWidth);
		mSelFill.setStyle(Paint.Style.FILL);

		mLoadingTextPaint = new TextPaint();
		mLoadingTextPaint.setColor(Color.WHITE);
		mLoadingTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.loading_text_size));
		mLoadingTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mLoadingText = "Loading...";
		mLoadingTextWidth = mLoadingTextPaint.measureText(mLoadingText);
		Paint.FontMetrics fontMetrics = mLoadingTextPaint.getFontMetrics();
		// Only the descent is stored; drawSource uses it to lift the text and place the progress
		// line under it.
		mLoadingTextHeight = fontMetrics.bottom;

		// These bounds are replaced by updateSelectionColumnRect before the rect is ever drawn.
		mSelColRect = new RectF(0,0,mFrameWidth, getHeight());
		
		// Tracks are wrapped in a synchronized list; commonSources is guarded by synchronized
		// blocks where it is changed or drawn.
		mTracks = Collections.synchronizedList(new ArrayList<Track>());
		mTrackNameMap = new HashMap<String, Integer>();
		mOriginalSources = new ArrayList<Source>();
		securityCamSources = new ArrayList<Source>();
		commonSources = new SparseArray<Source>();
		mEmptyTimelineFrameIdx = new SparseBooleanArray();
		mVisibleFrames = new SparseIntArray(); 
	}

	/**
	 * The framework calls this while drawing. While the Scroller runs, each tick applies only the
	 * movement since the previous tick; for example, a scroll from 300 by 96 px that reaches 310
	 * gives dx 10 on its first tick. When the Scroller is idle, the stored edge direction starts
	 * the next step, so edge scrolling repeats as long as the finger stays near an edge.
	 */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {

			if (!mScrolledLastFrame) {
				mLastX = mScroller.getStartX();
				mLastY = mScroller.getStartY();
			}

			float dx = mScroller.getCurrX() - mLastX;
			float dy = mScroller.getCurrY() - mLastY;

			mLastX = mScroller.getCurrX();
			mLastY = mScroller.getCurrY();

			doScroll(dx, dy);

			mScrolledLastFrame = true;
		} else {
			mScrolledLastFrame = false;
			switch (mAutoScrollDirection) {
				case RIGHT:
					rightSideScroll();
					break;
				case LEFT:
					leftSideScroll();
					break;
				case UP:
					verticalAutoScroll(true);
					break;
				case DOWN:
					verticalAutoScroll(false);
					break;
				case NONE:
					mScrolling = false;
				default:
					break;
			}
		}
	}

	/**
	 * Positions, velocities and bounds are truncated to int for the Scroller; doScroll clamps the
	 * resulting offsets again anyway.
	 */
	public void doFling(float startX, float startY, float velocityX, float velocityY, float minX, float maxX, float minY,
						float maxY) {
		mScroller.fling((int) startX, (int) startY, (int) velocityX, (int) velocityY, (int) minX, (int) maxX,
				(int) minY, (int) maxY);
		invalidate();
	}

	/**
	 * Applies a pixel delta, clamps both offsets and rebuilds the column map before repainting.
	 */
	public void doScroll(float dx, float dy) {
		mTimelineX += dx;
		mTimelineY += dy;
		mTimelineX = adjustHorizontalOffset(mTimelineX);
		mTimelineY = adjustVerticalOffset(mTimelineY);
		determineEmptyFrames();
		invalidate();
	}

	/**
	 * Re-adding a file already known only updates that source and repaints. A new source must be
	 * between 0 and 2 hours long (7,200,000 ms). If it starts before the current origin, every
	 * stored source's file offset is reduced by the shift delta, and the new source is reduced by
	 * the new minimum. For example, with an origin of 10,000 and a new start of 4,000, delta is
	 * -6,000, so each existing offset grows by 6,000. A source outside the length range is only
	 * logged.
	 */
	public void addSource(Source source, Uri dataProvider) {
		printTimeline();
        for(Source s: mOriginalSources) {
        	if (s.getFile().equals(source.getFile())) {
        		s.update(source);
        		postInvalidate();
        		return;
        	}
        }
		source.initializeFrameGrabber(getContext(), dataProvider, mFrameStillWidth, mFrameStillHeight);

		if((source.getLength() <= 60 * 60 * 2 * 1000) && (source.getLength() >= 0)) {
		long newMinSourceTime = Math.min(source.getOffsettedStart(), mMinSourceTime);
		long delta = newMinSourceTime - mMinSourceTime;
		if(0 != delta) {
            for(Source alteredSource: mOriginalSources) {
            	alteredSource.setFileOffset(alteredSource.getFileOffset() - delta);
            }
            for(Source alteredSource: securityCamSources) {
            	alteredSource.setFileOffset(alteredSource.getFileOffset() - delta);
            }
		}
		mMinSourceTime = newMinSourceTime; 
		source.setFileOffset(source.getFileOffset() - mMinSourceTime);

			mOriginalSources.add(source);
			// The maximum is rebuilt from scratch because the rebasing above may have moved every
			// end.
			mMaxSourceTime = Long.MIN_VALUE;
			for(Source s: mOriginalSources) {
				mMaxSourceTime = Math.max(s.getOffsettedEnd(), mMaxSourceTime);
			}
			addSource(source);
			// The new source is already in its row, so it can be one of the four overlapping
			// sources the composite needs.
			if (mTracks.size() >= 4) {
				SecurityCamSource scs = createSecurityCamSource(source);
				if (scs != null) {
					securityCamSources.add(scs);
					addSource(scs);
				}
			}


			if (source.getStart() != 0) {
				source.setStart(0);
				Logging.LogW(false, "Invalid source start received: " + source);
			}
			// The column map depends on every source's span, so it is rebuilt after the timeline
			// changes.
			determineEmptyFrames();
			printTimeline();
			postInvalidate();
		} else {
			Logging.Log("Bad source detected. Sources cannot exceed 2 hours: " + (float)mMaxSourceTime/1000);
		}
	}

	private void printTimeline() {
	}

	private void printSourceSelections() {
	}

	/**
	 * Collects the sources in rows 0 to 3 that overlap the new source's span; the HashMap counts
	 * each source once. A composite is built only when exactly four sources overlap, and it spans
	 * their common interval. For example, 0–60000, 5000–50000, 2000–70000 and 10000–40000 give
	 * 10000–40000. With any other count this returns null.
	 */
	private SecurityCamSource createSecurityCamSource(Source source) {
		HashMap<Source, Track> intersectingSources = new HashMap<Source, Track>();
		ArrayList<Source> secCamSources = new ArrayList<Source>();
		for(Track t : mTracks) {
			if(t.getRowIndex() <= 3) {
			    for(Source s: t) {
			    	if (sourceIntersects(s, source.getOffsettedStart(), source.getOffsettedEnd())) {
			    		secCamSources.add(s);
			    		intersectingSources.put(s, t);
			    	}
			    }
			}
		}
		SecurityCamSource securityCamSource = null;
		if (intersectingSources.size() == 4) {
			long start = 0;
			long end = Long.MAX_VALUE;
			for(Source s : intersectingSources.keySet()) {
				start = Math.max(start, s.getOffsettedStart());
				end = Math.min(end, s.getOffsettedEnd());
			}
			securityCamSource = new SecurityCamSource((start), (end));
			securityCamSource.initializeFrameGrabber(getContext(), null, mFrameStillWidth, mFrameStillHeight);
			for(Source s : secCamSources) {
				securityCamSource.addTrack(getContext(), null, intersectingSources.get(s), s); 
			}
		}
		return securityCamSource;
	}

	/**
	 * Sources with the same track id share a row. The first source of a new id opens a row at the
	 * end of mTracks and records its index in mTrackNameMap.
	 */
	private void addSource(Source source) {
		Integer trackIdx = mTrackNameMap.get(source.getTrackId());
		if(trackIdx != null) {
			Track track = mTracks.get(trackIdx);
			source.setRowIndex(trackIdx);
			track.add(source);
		} else {
			Track track = new Track(source.getTrackId(), source);
			source.setRowIndex(mTracks.size());
			mTrackNameMap.put(source.getTrackId(), mTracks.size());
			mTracks.add(track);
		}
	}

	private void determineEmptyFrames() {
		// Skipped while the frame width is zero or no track exists.
		if((mFrameWidth != 0) && ((mTracks == null) || (mTracks.size() != 0))) {
			mEmptyTimelineFrameIdx.clear();
			mVisibleFrames.clear();
			float timelineDurationMs = mMaxSourceTime;
			// msPerDx times mFrameWidth reduces to mScaleValue, so each slot is one column's worth
			// of time.
			float msPerDx =  mScaleValue / mFrameWidth;
			float frameWidthMs =  mFrameWidth * msPerDx;
			
			// For example, 3200 ms at 500 ms per slot gives ceil(6.4) = 7 slots.
			int totalNumFrames = (int)Math.ceil((timelineDurationMs)/(frameWidthMs));
			
	        float frameBegin = 0;
	        float frameEnd = frameWidthMs;
			// A slot is empty when no source in rows 0 to 3 overlaps its half-open range. Sources
			// that only touch a slot's edge don't count.
			for(int i = 0; i < totalNumFrames; ++i) {
				boolean foundIntersect = false;
			    for(Track track : mTracks) {
			    	if(track.getRowIndex() > 3) {
						continue;
					}
					for(Source source: track) {
						if( ((source.getOffsettedEnd() <= frameBegin) ||
							(source.getOffsettedStart() >= frameEnd) )  ) {
							foundIntersect = false;
						} else {
							foundIntersect = true;
							break;
						}
					}
					if(foundIntersect) {
						break;
					}
			    }
			    
			    if(!foundIntersect) {
			    	mEmptyTimelineFrameIdx.put(i, true);
			    }
			    
				frameBegin += frameWidthMs;
				frameEnd += frameWidthMs;
			}
			
			// Packs the non-empty slots into consecutive columns. With slots 2 and 3 empty out of
			// 7, the map becomes 0→0, 1→1, 2→4, 3→5, 4→6.
			for(int i = 0; i < totalNumFrames; ++i) {
				if(!mEmptyTimelineFrameIdx.get(i, false)) {
					mVisibleFrames.put(mVisibleFrames.size(), i);
				}
			}
			printFrameVisibility();
		}
	}

	private void printFrameVisibility() {
	}

	/**
	 * When the scale changes, mTimelineX is rescaled so the same time stays at the left edge. For
	 * example, going from 500 to 1000 ms turns 400 px into 200 px. The unit branches give 500 ms
	 * as 0.5 "s", 20000 as 20 "s" and 120000 as 2 "m"; labels then show slot index times that
	 * value.
	 */
	private void invalidateScaleUnit() {
		// Compute scale value
		int oldScaleValue = mScaleValue;
		mScaleValue = SCALES[mCurrentScale];
		if (oldScaleValue != mScaleValue) { 
			if(0!=oldScaleValue) {
				mTimelineX = (mTimelineX * oldScaleValue) / mScaleValue;
			}
			// Compute scale unit
			mScaleUnit = SCALES[mCurrentScale];
			if (mScaleUnit < 1000) {
				mScaleUnitText = "s";
				mScaleUnit /= 1000;
			} else if (mScaleUnit < 60 * 1000) {
				mScaleUnit = mScaleUnit / 1000;
				mScaleUnitText = "s";
			} else if (mScaleUnit < 60 * 60 * 1000) {
				mScaleUnit = mScaleUnit / (60 * 1000);
				mScaleUnitText = "m";
			} else {
				mScaleUnit = mScaleUnit / (60 * 60 * 1000);    
				mScaleUnitText = "h";
			}
		}
	}
	
	private void invalidateTextPaintAndMeasurements() {
		mTextPaint.setTextSize(mScaleTextSize);
		mTextPaint.setColor(mScaleColor);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		mTextHeight = fontMetrics.bottom * 4;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mPaddingLeft = getPaddingLeft();
		mPaddingTop = getPaddingTop();
		mPaddingRight = getPaddingRight();
		mPaddingBottom = getPaddingBottom();

		mContentWidth = getWidth() - mPaddingLeft - mPaddingRight;
		mContentHeight = getHeight() - mPaddingTop - mPaddingBottom;

		// With auto height, five rows fit the content area; auto width then keeps a 4:3 frame. For
		// example, a content height of 500 gives a height of 100 and a width of 133.3.
		if (mAutoCalculateFrameHeight)
			mFrameHeight = (float) mContentHeight / 5;
		if (mAutoCalculateFrameWidth)
			mFrameWidth = mFrameHeight * 4 / 3;
		
		mLeft = mPaddingLeft + mTickStrokeWidth/2;
		mRight = mContentWidth + mPaddingLeft;
		mTop = mPaddingTop + mTickStrokeWidth/2 + mTextHeight*2 + 2 + mTickHeight;
		mBottom = getHeight() - mPaddingBottom;		
		mX = mLeft+mFrameWidth/2;
		// With a width of 133.3, the band is (int) 7.4 = 7 px. The frame height then loses 7 px
		// after the width was already derived from the full 100. With a stroke of 2, the
		// thumbnails become 129 by 75.
		mFilmBoxDimHeight = (int)(mFrameWidth/18);

		if (mAutoCalculateFrameHeight)
			mFrameHeight -= mFilmBoxDimHeight;
		mFrameStillWidth = ((int) (mFrameWidth - mTickStrokeWidth*2));
		mFrameStillHeight = ((int) (mFrameHeight - mTickStrokeWidth*2 - mFilmBoxDimHeight*2));
		
		// Only the original sources' grabbers receive the new thumbnail size here.
		for(Source source : mOriginalSources) {
			IFrameGrabber frameGrabber = source.getFrameGrabber();
			if (frameGrabber != null) {
				frameGrabber.setWidth(mFrameStillWidth);
				frameGrabber.setHeight(mFrameStillHeight);
			}
		}
	}
	
	/**
	 * Frame width may have changed during sizing, so the column map is rebuilt.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		determineEmptyFrames();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

		float currentCol = -1;
        
        // While selecting, the column under the cursor is highlighted. With no selections yet, the
        // first time column is highlighted and scrolls with the timeline. currentCol stays -1
        // otherwise, which darkens every column below.
        if(mStartSelection) {
			RectF mSelColRectTemp = updateSelectionColumnRect();
			canvas.drawRect(mSelColRectTemp, mSelFill);
			currentCol = mX;
		} else if (commonSources.size() == 0 && mOriginalSources.size() > 0) {
			canvas.drawRect((-mTimelineX), mTop, (-mTimelineX)+ mFrameWidth, mBottom, mSelFill);
			currentCol = (-mTimelineX)+mLeft;
		}
        
		// For example, with mTimelineX 250 and a width of 100, drawing starts at column 2 with its
		// left edge 50 px before mLeft.
		int leftMostVisibleFrameIndex = (int) Math.floor(mTimelineX / mFrameWidth);
		float leftMostVisibleFrameX = mLeft
				- ((mTimelineX - (mFrameWidth * leftMostVisibleFrameIndex))); 

		canvas.drawLine(mLeft - mTickStrokeWidth/2, mTop-mTickHeight, mRight + mTickStrokeWidth/2, mTop-mTickHeight, mStroke);
		int frameIndex = leftMostVisibleFrameIndex;
		for (float x = leftMostVisibleFrameX; x < mRight; x += mFrameWidth, ++frameIndex) {
			float textOffset = 0;
			//FIXME Use real time domain
			int timeFrameIndex =  mVisibleFrames.get(frameIndex, 0);
	        String text = timeFrameIndex*mScaleUnit + mScaleUnitText;
			if (frameIndex > 0) {
				textOffset = mTextPaint.measureText(text)/2;
			}
			canvas.drawText(text, x - textOffset, mPaddingTop + mTextHeight, mTextPaint);
			canvas.drawLine(x, mTop-mTickHeight, x, mTop, mStroke);
		}
		// The clip keeps thumbnails out of the label and tick area above mTop.
		canvas.clipRect(mLeft, mTop, mRight, mBottom);
		int idx = leftMostVisibleFrameIndex;
		for (float x = leftMostVisibleFrameX; x < mRight; x += mFrameWidth, ++idx) {
			//FIXME Use real time domain
			int timeFrameIndex =  mVisibleFrames.get(idx, 0);
			float leftFrame = timeFrameIndex*mScaleValue;
			float rightFrame = leftFrame + mScaleValue;
			if((leftFrame < 0) || leftFrame < 0 ) {
				Logging.Log(false,  "invalid left frame");
				leftFrame = 0;
			}
			
			// Columns that don't contain the selected time get a dark overlay with alpha 140. The
			// selected column gets a faint tint in the source's colour, or the scale colour when
			// the source has none.
			float seltime = getFrameTimeAt(currentCol);
			for(ArrayList<Source> sources : mTracks) {
				boolean hasSource = false;
				for(int sidx= sources.size() - 1; sidx >= 0; sidx --) {
					Source source = sources.get(sidx);
					if (seltime >= rightFrame || seltime <= leftFrame || -1 == currentCol) {
						mFill.setColor(0xff000000);
						mFill.setAlpha(140);
					} else {
						mFill.setColor(source.getColor()==0? mScaleColor : source.getColor());
						mFill.setAlpha(20);
					}

					// if source intersects with frame
					if (hasSource) {
			    		drawSource(canvas, source, x, source.getRowIndex(), mFill, leftFrame, rightFrame, true);
					} else {
						hasSource = sourceIntersects(source, leftFrame, rightFrame);
			    		drawSource(canvas, source, x, source.getRowIndex(), mFill, leftFrame, rightFrame, true);
					}
				}
				if(!hasSource) {
					float topP = getFrameTop(mTracks.indexOf(sources));
					float botP = getFrameBottom(mTracks.indexOf(sources));
					topP -= mTimelineY;
					float rect = topP + (botP-topP)/2;
					canvas.drawLine(x, rect, x+mFrameWidth, rect, mSelFill);
				}
			}
			
			// Selections are drawn on top as outlines, using mStroke in each selection's colour.
			// Both paints are reset to the scale colour before the next column.
			mFill.setAlpha(0);
			synchronized(commonSources) {
				for(int i = 0; i<commonSources.size(); i ++) {
					Source source = commonSources.valueAt(i);
					mStroke.setColor(source.getColor()==0? mScaleColor : source.getColor());
					drawSource(canvas, source, x, source.getRowIndex(), mStroke, leftFrame, rightFrame, false);
				}
			}
			mFill.setColor(mScaleColor);
			mStroke.setColor(mScaleColor);
		}

		if(mStartSelection) {
			canvas.drawLine(mX-1, mTop, mX+1, mBottom, mSelFill);
		}
	}

	/**
	 * Aligns the highlight with the column under the cursor. For example, at 500 ms per column, a
	 * width of 100 and a time of 1730 ms, the cursor is 230 ms (46 px) into its slot, so the rect
	 * starts at mX - 46.
	 */
	private RectF updateSelectionColumnRect() {
		mSelColRect.left = mX - getSelectedFrameStart();
		mSelColRect.top = mTop; 
		mSelColRect.right = mSelColRect.left + mFrameWidth;
		mSelColRect.bottom = mBottom;
		return mSelColRect;
	}

	private float getSelectedFrameStart() {
		return (getFrameTimeAt(mX) % mScaleValue) / mScaleValue  * mFrameWidth;
	}

	/**
	 * An open-interval test, so spans that only share an endpoint don't intersect. A zero-width
	 * query [t, t] matches only when t lies strictly inside the source.
	 */
	public static boolean sourceIntersects(Source source, float leftFrame, float rightFrame) {
		return !((source.getOffsettedEnd() <= leftFrame) || 
				(source.getOffsettedStart() >= rightFrame));
	}

	/**
	 * Sources covering only part of a column are drawn narrower. For example, with slot 1000–1500,
	 * a width of 100 and a source running 1200–1400, leftOffset is 40 and rightOffset is -20, so
	 * 40 px are drawn. In a non-selected column, a middle line fills the uncovered part of the
	 * column.
	 */
	private void drawSource(Canvas canvas, Source source, float x, int row, Paint paint, float leftFrame, float rightFrame,
			boolean isNonSelectedFrame) {
		if (sourceIntersects(source, leftFrame, rightFrame)) {
			float leftOffset = 0;
			float rightOffset = 0;
			if (source.getOffsettedStart() > leftFrame) {
				float f = source.getOffsettedStart() - leftFrame;
				leftOffset = (f / mScaleValue) * mFrameWidth;
			}
			if (source.getOffsettedEnd() < rightFrame) {
				float f = source.getOffsettedEnd() - rightFrame;
				rightOffset = (f / mScaleValue) * mFrameWidth;
			}
			float bottomP = getFrameBottom(row);
			float topP = getFrameTop(row);
			// Rows scrolled entirely above the grid are skipped.
			if ((bottomP - mTimelineY) > mTop) {
				float leftEdge = x + leftOffset;
				float topY = topP - mTimelineY + mFilmBoxDimHeight + mTickStrokeWidth;
				float rightEdge = mFrameWidth + x + rightOffset - mTickStrokeWidth;
				float bottomY = bottomP - mTimelineY - mTickStrokeWidth - mFilmBoxDimHeight;
				float width = mFrameWidth + rightOffset - leftOffset;
				if (isNonSelectedFrame && (leftOffset > 0 || rightOffset < 0)) {
					float rect = topP - mTimelineY + (bottomP-topP)/2;
					canvas.drawLine((leftOffset > 0 ? x : x + width - mTickStrokeWidth), rect, (leftOffset > 0 ? mFrameWidth + x - width : x + mFrameWidth), rect, mSelFill);
				}
				if (rightEdge > mLeft) {
					// The thumbnail is requested for the slot's start time at the drawn size;
					// mInvalidateOnFrameload repaints once it arrives.
					Bitmap frame = source.getFrame((long) leftFrame, (int)(rightEdge - leftEdge), (int)(bottomY-topY), mInvalidateOnFrameload); 
					if (frame != null) {
						Rect src = new Rect(0, 0, (int)(rightEdge-leftEdge), (int)(bottomY-topY));
						RectF dst = new RectF(leftEdge, topY, rightEdge, bottomY);
						canvas.drawBitmap(frame, src, dst, null);
					} else {
						// Without a bitmap, non-selected frames wide enough for the text show
						// "Loading..." and, below 100 percent, a progress line of proportional
						// length.
						if (isNonSelectedFrame && rightEdge - leftEdge > mLoadingTextWidth) {
							float buffer = (rightEdge - leftEdge) / 2;
							float l = leftEdge + buffer - (mLoadingTextWidth / 2);
							float t = topY + mFrameHeight / 2 - mLoadingTextHeight - mTimelineY;
							canvas.drawText(mLoadingText, l, t, mLoadingTextPaint);			
							if (source.getProgress() < 100) {
								canvas.drawLine(l, t + mLoadingTextHeight + mTickStrokeWidth, l + mLoadingTextWidth * (source.getProgress()/100.0f), t + mLoadingTextHeight + mTickStrokeWidth, mStroke);
							}
						}
					}
					if (( null != paint)) {
						canvas.drawRect(leftEdge, topY, (rightEdge), bottomY, paint);
					}
					if (isNonSelectedFrame) {
						ClipDrawable filmstrip = mLeftFilmstripDrawable;
						if (leftOffset > 0) {
							filmstrip = mRightFilmstripDrawable;
						}
						// The clip level is the drawn fraction of the column on the 0–10000 scale;
						// 40 px of 100 gives 4000. The band is drawn above and below the
						// thumbnail.
						filmstrip.setLevel((int)((width/mFrameWidth)*10000));
						filmstrip.setBounds((int)(x-mTickStrokeWidth), (int) (topY - mFilmBoxDimHeight), (int)(mFrameWidth+x+mTickStrokeWidth), (int) topY);
						filmstrip.draw(canvas);
						filmstrip.setBounds((int)(x-mTickStrokeWidth), (int) bottomY, (int)(mFrameWidth+x+mTickStrokeWidth), (int) (mFilmBoxDimHeight+bottomY));
						filmstrip.draw(canvas);
					}
				}
			}
		}
	}

	/**
	 * Unscrolled row bounds; callers subtract mTimelineY.
	 */
	private float getFrameTop(int row) {
		return mTop + mFrameHeight * row;
	}

	private float getFrameBottom(int row) {
		return getFrameTop(row)+mFrameHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector runs first, so onDown, onScroll, onLongPress and onSingleTapUp have
		// already acted on this event.
		mGestureDetector.onTouchEvent(event);
		mCurrentRow = getRowAt(event.getY());
		float x = Math.min(getWidth(), event.getX());
        float y = event.getY();

        // A second pointer stops selection from starting and enables scrolling. A fresh
        // ACTION_DOWN resets the locks and allows scrolling only when the touch is not on an
        // existing selection.
        if(event.getPointerCount() > 1) {
        	mLockScroll = true;
        	mAllowScroll = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	mLockScroll = false;
        	mAllowScroll = null == getSelectedSourceAt(x,y);
        	mScrolling = false;
			mAutoScrollDirection = AutoScrollDirection.NONE;
        }

        if(mStartSelection && !mLockScroll) {
        	/** Create a selection **/
        	if (mScrolling) {
            	mX = mLastManualX;
        	} else {
	        	mX = getTouchX(event);
	        	mLastManualX = mX;
	        }
			updateSelectionColumnRect();
			if(!checkRowChangeBounds(x, y) && mLastRow >= 0 && mLastRow != mCurrentRow) {
				mCurrentRow = mLastRow;
			}
			
			Source source = findSourceAt(mX, y);
			float currentFrameTime = getFrameTimeAt(mX);
			/* Try to avoid skipping frames */
			if(Math.abs(currentFrameTime - mLastFrameTime) > ASPExtras.MINIMUM_FRAME_SPACING) {
				for (float missedFrame = mLastFrameTime; missedFrame < currentFrameTime; missedFrame += ASPExtras.MINIMUM_FRAME_SPACING) {
					if (null == findSelectedSourceAt(getXFromFrame(missedFrame), y)) {
						addSourceSelection(getXFromFrame(missedFrame), y);
						postInvalidate();
					}
				}
			}
			
			if(null != source && findSelectedSourceAt(x, y) == null) {
				if (0 == commonSources.size()) {
					addSourceSelection(mX, y);
				} else {
					addSourceSelection(mX, y);
				}
				postInvalidate();
			}
						
			/** Determine if the user is scrolling near the edges **/
			float roundedEndX = (float) (Math.ceil(getMaxVisibleX() / mFrameWidth) * mFrameWidth);
        	if ( x > (getWidth() - mFrameWidth*1.4f) && (mTimelineX < roundedEndX - mContentWidth)) {
    			/** RIGHT SCROLL **/
        		mLastWidthFromEdge = getWidth() - Math.min(getWidth(), x);
        		mAutoScrollDirection = AutoScrollDirection.RIGHT;
        		if ( !mScrolling)
        			rightSideScroll();
        	} else if (x < (mLeft + mFrameWidth*.3f) && (mTimelineX > 0)) {
                /** LEFT SCROLL **/
	    		mLastWidthFromEdge = Math.max(x, 0);
	    		
	    		mAutoScrollDirection = AutoScrollDirection.LEFT;
	    		if ( !mScrolling)
	    			leftSideScroll();
	    	} else if (y > mTop+mContentHeight-mFrameHeight/2 ) {
            	/** DOWN SCROLL**/
	    		mLastHeightFromEdge = Math.max(getHeight() - y, mFrameHeight/6);
            	mAutoScrollDirection = AutoScrollDirection.DOWN;
            	if(!mScrolling)
            		verticalAutoScroll(false);
	    	} else if (y < mTop+mFrameHeight/2 && mTimelineY > 0) {
            	/** UP SCROLL**/
	    		mLastHeightFromEdge = Math.max(y - mTop, mFrameHeight/6);
            	mAutoScrollDirection = AutoScrollDirection.UP;
            	if(!mScrolling)
            		verticalAutoScroll(true);
	    	} else {
        		mAutoScrollDirection = AutoScrollDirection.NONE;
        	}
        } else {
        	// Outside selection mode, touching an existing selection enters it. With nothing
        	// selected and the timeline at its start, touching the first column does too.
        	if(null != findSelectedSourceAt(x, y)) {
    			startSelection(event);
        	} else if(commonSources.size() == 0 && 
        				mTimelineX == 0 && x < mLeft + mFrameWidth ) {
    			startSelection(event);
        	}
    	}
		mLastRow = mCurrentRow;
        
        if (event.getPointerCount() == 1) {
            // Releasing during a right auto-scroll over a source scrolls one more column over 500
            // ms. Either way, selection mode and auto-scroll end and the cursor is cleared to -1.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
    			if (mStartSelection && mAutoScrollDirection == AutoScrollDirection.RIGHT
    					&& findSourceAt(mTracks, x) != null) {
    				mScroller.startScroll((int)mTimelineX, 0, (int)mFrameWidth, 0, 500);
    			} else {
    				postInvalidate();		
    			}
    			mStartSelection = false;
    			mScrolling = false;
    			mAutoScrollDirection = AutoScrollDirection.NONE;
    			mX = -1;
    			mLastRow = -1;
            }
        }

		mLastFrameTime = getFrameTimeAt(x);
		return true;
	}

	private boolean checkRowChangeBounds(float x, float y) {
		return true;
	}
	
	/**
	 * True scrolls up by one row height. Closer to the edge means faster: at a frame height of 90,
	 * a distance of 45 gives 250 ms, and the floor of frameHeight/6 gives at least 83 ms. Nothing
	 * starts while the Scroller is still running.
	 */
	private void verticalAutoScroll(boolean direction) {
		int duration = (int)(500*mLastHeightFromEdge/mFrameHeight);
		
		if(mScroller.isFinished()) { 
			mScroller.startScroll(0, (int) mTimelineY, 0,(int) (direction ? -mFrameHeight : mFrameHeight), duration);		
			mScrolling = true;
			invalidate();
		}
	}

	/**
	 * Clamps the cursor between the centres of the first and the last visible column.
	 */
	private float getTouchX(MotionEvent event) {
		return Math.min(mRight-(mFrameWidth/2), Math.max(mLeft+(mFrameWidth/2), event.getX()));
	}

	/**
	 * On a single tap, finds the selection in the tapped row that strictly contains the tapped
	 * time; the last match in key order wins. If there is one, the tapped column's piece is carved
	 * out. For example, selection 0–3000 tapped in slot 1000–1500 ends up as 0–1000 and 1500–3000
	 * once the inserted piece is removed again. Otherwise the tapped column is selected.
	 */
	private void toggleSourceSelection(float x, float y) {
		int foundSourceIndex = -1;
		int rowIndex =(int) ((y - mTop + mTimelineY) / mFrameHeight);
		float xInTimeline =getFrameTimeAt(x);
		for(int i = 0; i < commonSources.size(); i++) {
			Source source = commonSources.valueAt(i);
			if (source.getRowIndex() == rowIndex && 
					sourceIntersects(source, xInTimeline, xInTimeline)) {
				foundSourceIndex = i;
			}			
		}
		
		if (foundSourceIndex != -1) {
			Span span = getFrameSpanAt(x);
			Source selection = commonSources.valueAt(foundSourceIndex);
			int startFrame = (int) Math.max(selection.getOffsettedStart(), span.left);
            int endFrame = (int) Math.min(selection.getOffsettedEnd(), span.right);
            selection = selection.createNewSource(startFrame, endFrame);
			selection.setRowIndex(-1);
            Source newSource = addSourceSelection(selection);
			for(int i = 0; i < commonSources.size(); i++) {
				Source source = commonSources.valueAt(i);
				if (source == newSource) {
					commonSources.removeAt(i);
					break;
				}
			}
		} else {
			addSourceSelection(x, y);
		}
	}
	
	/**
	 * Limits the source under the point to the column's slot, for example source 1200–4000 in slot
	 * 1000–1500 gives 1200–1500. The selection is added only in the current row, or in any row
	 * when mCurrentRow is -1.
	 */
	private void addSourceSelection(float x, float y) {
		Source source = findSourceAt(x, y);
		if (source != null) {
			Span span = getFrameSpanAt(x);
			int startFrame = (int) Math.max(source.getOffsettedStart(), span.left);
            int endFrame = (int) Math.min(source.getOffsettedEnd(), span.right);
			if(-1 == mCurrentRow || source.getRowIndex() == mCurrentRow) {
				addSourceSelection(source.createNewSource(startFrame, endFrame));
			}
		}
	}

	/**
	 * Inserts a selection range into commonSources so that stored ranges don't overlap. If it
	 * overlaps nothing, a copy is stored under its start. If the latest-starting overlap ends
	 * before the new end, only the extension from that end is stored: existing 0–1000 plus new
	 * 500–1500 stores 1000–1500. Otherwise each overlap is trimmed, split, shifted or dropped.
	 * Returns the last copy created, or null when nothing was stored.
	 */
	public Source addSourceSelection(Source source) {
		if(source == null) return source;
		
		Source newSource = null;
		int row = source.getRowIndex();
		long leftFrame = source.getOffsettedStart();
		long rightFrame = source.getOffsettedEnd();
		
		// Check for overlaps
		List<Source> o = getOverlappingSources(leftFrame, rightFrame);
				
		if (o.size() == 0) {
			newSource = source.createNewSource(leftFrame, rightFrame);
			synchronized (commonSources) {
				commonSources.put((int) (source.getOffsettedStart()), newSource);
			}
		} else {
			// Determine what to extend and what to reduce based on overlaps
			Source lastSource = o.get(o.size() - 1);
			if (lastSource != source || lastSource.length() == source.length()) {
				if (lastSource.getOffsettedEnd() < rightFrame) {
					// Create a new source that extends past the others
					newSource = source.createNewSource(lastSource.getOffsettedEnd(), rightFrame);
					synchronized (commonSources) {
						commonSources.put((int) (lastSource.getOffsettedEnd()), newSource);
					}
				} else {
					for(int i = 0; i < o.size(); i++) {
						Source s = o.get(i);
						// An older range starting earlier keeps its head up to leftFrame; any tail
						// past rightFrame becomes a separate entry keyed at rightFrame.
						if(s.getOffsettedStart() < leftFrame) {
							if(rightFrame < s.getOffsettedEnd()) {
								// Split off the part of s that lies after this selection
								synchronized (commonSources) {
									Source split = s.createNewSource(rightFrame, s.getOffsettedEnd());
									split.setOffsettedStart(rightFrame);
									commonSources.put((int) (split.getOffsettedStart()), split);
								}
							}
							s.setOffsettedEnd(leftFrame);
							newSource = source.createNewSource(leftFrame, rightFrame);
							synchronized (commonSources) {
								commonSources.put((int) source.getOffsettedStart(), newSource);
							}
						} else {
							// A range starting inside the new one is moved to begin at rightFrame.
							// It is removed and reinserted because its key is its start time.
							if(rightFrame < s.getOffsettedEnd()) {
								// s needs to be moved
								s.setOffsettedStart(rightFrame);
								newSource = source.createNewSource(leftFrame, rightFrame);
								synchronized (commonSources) {
									int oldIdx = commonSources.indexOfValue(s);
									if (oldIdx >= 0) {
										commonSources.removeAt(oldIdx);
									}
									// Create the new source
									commonSources.put((int) (source.getOffsettedStart()), newSource);
									// Put back the old sources
									commonSources.put((int) (s.getOffsettedStart()), s);
								}
							} else {
								// Overlapped and is past this one --delete this one
								newSource = source.createNewSource(leftFrame, rightFrame);
								synchronized (commonSources) {
									// Create the new source
									commonSources.put((int) (source.getOffsettedStart()), newSource);
								}
							}
						}
						// Ranges wholly inside the new one are dropped, except the passed object
						// itself.
						synchronized (commonSources) {
							if (source.getOffsettedStart() <= s.getOffsettedStart() && 
									s.getOffsettedEnd() <= source.getOffsettedEnd() && 
									s != source) {
								int idx = commonSources.indexOfValue(s);
								if (idx >= 0) {
									commonSources.removeAt(idx);
								}
							}
						}
					}
				}
			}
		}
		// indexOfValue compares by identity, so merging runs only when the passed object itself is
		// stored in commonSources. Adjacent same-row ranges that touch exactly are then joined in
		// both directions; the scans skip other rows but stop at the first same-row neighbour.
		int idx = commonSources.indexOfValue(source);
		
		if( -1 != idx) {
			// See if we can extend ourselves to the next source in the sequence
			for(int i = idx -1; i >= 0; i--) {
				Source s = commonSources.valueAt(i);
				if (s.getRowIndex() != row) {
					continue;
				}
				if(s.getOffsettedEnd() == source.getOffsettedStart()) {
					s.merge(source);
					source = s;
					commonSources.removeAt(idx);
					idx = i;
				}
				break;
			}
			
			// See if we can extend the next source after us into our span
			for(int i = idx; i + 1 < commonSources.size(); i++) {
				Source s = commonSources.valueAt(i + 1);
				if (s.getRowIndex() != row) {
					continue;
				}
				if (s.getOffsettedStart() == source.getOffsettedEnd()) {
					source.merge(s);
					commonSources.removeAt(i+1);
				}
				break;
			}
		}
		printSourceSelections();
		return newSource;
	}

	public void clearSourceSelections() {
		synchronized(commonSources) {
			commonSources.clear();
		}
		postInvalidate();
	}

	/**
	 * Results come back in key order, so the last element is the overlap that starts latest.
	 */
	private List<Source> getOverlappingSources(long leftFrame, long rightFrame) {
		List<Source> o = new ArrayList<Source>();
        for(int i = 0; i < commonSources.size();i++) {
			Source source = commonSources.valueAt(i);
			if (sourceIntersects(source, leftFrame, rightFrame)) {
				o.add(source);
			}
		}
		return o;
	}

	/**
	 * Scrolls left over 1000 ms only when the Scroller is idle, so repeated calls don't restart a
	 * scroll in progress.
	 */
	private void leftSideScroll() {
		if(mScroller.isFinished()) {
			mScroller.startScroll((int) mTimelineX, 0, -getAutoScrollDistance(), 0, 1000);
			invalidate();
		}
	}

	private void rightSideScroll() {
		if(mScroller.isFinished()) {
			mScroller.startScroll((int) mTimelineX, 0, getAutoScrollDistance(), 0, 1000);
			invalidate();
		}
	}

	/**
	 * For example, at a frame width of 100 the zone is 140 px split into ninths of about 15.6 px.
	 * A touch 20 px from the edge uses index 1 and scrolls 200 px; at 50 px it uses index 3 and
	 * scrolls 100 px.
	 */
	private int getAutoScrollDistance() {
		float partition = mFrameWidth*1.4f/mAutoScrollDistanceTable.length;
		float out = mLastWidthFromEdge/partition;
        int x = mAutoScrollDistanceTable[((int)(out))];
        return (int)(x*mFrameWidth); 
	}
	
	/**
	 * Half-open millisecond range of one time slot.
	 */
	private static class Span {
		float left;
		float right;
		
		public Span(float left, Float right) {
			this.left = left;
			this.right = right;
		}
	}

	/**
	 * For example, with mLeft 0, a scroll of 250, a width of 100 and x 120, the column is 3. If
	 * column 3 maps to slot 5 at 500 ms, the span is 2500–3000.
	 */
	public Span getFrameSpanAt(float x) {
		float timeOffset = ((x - mLeft + mTimelineX) / mFrameWidth);
		int index = (int) Math.floor(timeOffset);
		//FIXME Use real time domain
		float timeFrameIndex =  mVisibleFrames.get(index, 0);
		float leftFrame = timeFrameIndex*mScaleValue;
		
		return new Span(leftFrame, leftFrame+mScaleValue);
	}

	/**
	 * Returns the selection cut from the source under the point that contains its time, with both
	 * ends inclusive.
	 */
	public Source getSelectedSourceAt(float x, float y) {
		Source parentSource = findSourceAt(x, y);
		float frame = getFrameTimeAt(x);
		if(null != parentSource) {
			for(int i = 0; i < commonSources.size(); i ++) {
				Source source = commonSources.valueAt(i);
				if (source.getFullClip() == parentSource
						&& source.getOffsettedStart() <= frame
						&& frame <= source.getOffsettedEnd()) {
					return source;
				}
			}
		}
		return null;
	}

	/**
	 * Clamps to an existing row; findRowAt instead gives -1 past the last row. Above the grid it
	 * can give 0 or a negative value, because the int cast truncates toward zero.
	 */
	private int getRowAt(float y) {
		return Math.max(0, Math.min(mTracks.size()-1, (int) ((y-mTop+mTimelineY)/mFrameHeight)));
	}

	private int findRowAt(float y) {
		int idx = (int) ((y-mTop+mTimelineY)/mFrameHeight);
		if (idx >= mTracks.size()) {
			idx = -1;
		}
		return idx;
	}

	/**
	 * Returns the first source in the row whose span includes the time under x, with inclusive
	 * ends.
	 */
	private Source findSourceAt(float x, float y) {
		int index = findRowAt(y);
		if(index >= 0) {
			ArrayList<Source> row = mTracks.get(index);
			for(Source source : row) {
				if (isXInSource(source, x)) {
					return source;
				}
			}
		}
		return null;
	}

	private boolean isXInSource(Source source, float x) {
		float frame = getFrameTimeAt(x);
		return source.getOffsettedStart() <= frame && frame <= source.getOffsettedEnd();
	}

	/**
	 * findRowAt rejects points below the last row. A selection then matches when it contains the
	 * time under x and its full clip belongs to that row.
	 */
	private Source findSelectedSourceAt(float x, float y) {
		int index = findRowAt(y);
		if (index >= 0) {
			ArrayList<Source> row = mTracks.get(getRowAt(y));
			for(int j = 0; j < commonSources.size(); j ++) {
				Source source = commonSources.valueAt(j);
				if(isXInSource(source, x) && 
						row.contains(source.getFullClip())) {
					return source;
				}
			}
		}
		return null;
	}

	/**
	 * Tests only the source at the given list position.
	 */
	private Source findSourceInRow(ArrayList<Source> row, float x, int index) {
		Logging.Log(false, "Index: " + index);
        if(index >= 0 && index < row.size()) {
			Source source = row.get(index);
			float frame = getFrameTimeAt(x);
			if (source.getOffsettedStart() <= frame && frame <= source.getOffsettedEnd()) {
				return source;
			}
		}
		return null;
	}
	
	/**
	 * Searches rows in list order and returns the first source covering the time under x.
	 */
	private Source findSourceAt(List<Track> tracks, float x) {
		for(Track row : tracks) {
			Source source = findSourceAt(row, x);
			if (source != null) {
				return source;
			}
		}
		return null;
	}

	private Source findSourceAt(ArrayList<Source> row, float x) {
		float frame = getFrameTimeAt(x);
		for(Source source : row) {
			if (source.getOffsettedStart() <= frame && frame <= source.getOffsettedEnd()) {
				return source;
			}
		}
		return null;
	}

	/**
	 * First tries the key at the time rounded down to 500 ms, for example 1730 to 1500, which hits
	 * only a selection starting exactly there. Otherwise it scans all entries.
	 */
	private Source findSourceAt(SparseArray<Source> map, float x) {
		int frame = (int) getFrameTimeAt(x);
		Source source = map.get(frame - frame%500);
		if (source == null) {
			for(int i = 0; i < map.size(); i ++) {
				source = map.valueAt(i);
				if (source.getOffsettedStart() <= frame && frame <= source.getOffsettedEnd()) {
					return source;
				}
			}
		} else {
			return source;
		}
		return null;
	}

	/**
	 * Converts x to time through the column map and keeps the fraction inside the column. For
	 * example, with mLeft 10, a scroll of 250, a width of 100 and x 180, the offset is 4.2. If
	 * column 4 maps to slot 6, the time is 6.2 × 500 = 3100 ms.
	 */
	private float getFrameTimeAt(float x) {
		float frameOffset = ((x - mLeft + mTimelineX) / mFrameWidth);
		
		//Get the discrete frame offset
		int frameOffsetWhole = (int) Math.floor(frameOffset);
		
		//Determine the remainder
		float frameOffsetRem = frameOffset - (float)frameOffsetWhole;
		
		//FIXME use real time domain
		float timeDomainFrameOffset = (float)  mVisibleFrames.get(frameOffsetWhole, 0) + frameOffsetRem;
		return mScaleValue * timeDomainFrameOffset;
	}

	/**
	 * A linear conversion, time × px per ms minus the scroll, that consults neither mVisibleFrames
	 * nor mLeft. For example, 1500 ms at 100 px per 500 ms with a scroll of 250 gives 50.
	 */
	private float getXFromFrame(float startTime) {
		return ((startTime)*(mFrameWidth/mScaleValue)) - mTimelineX;
	}

	/**
	 * Keeps the offset between 0 and the visible content width minus the view width; content
	 * narrower than the view pins it to 0.
	 */
	private float adjustHorizontalOffset(float x) {
		if (getMaxVisibleX() < mContentWidth) {
			return 0;
		}
		if(x > getMaxVisibleX() - mContentWidth) {
			x = getMaxVisibleX() - mContentWidth;
		}
		if(x < 0) {
			x = 0;
		}
		
		return x;
	}
	
	/**
	 * The extra mTop lets the last row scroll fully into view below the label area.
	 */
	private float adjustVerticalOffset(float y) {
		if(getMaxSourceHeight() < mContentHeight)
			return 0;
		else
			return Math.min(Math.max(0, y), getMaxSourceHeight()-mContentHeight+mTop); 
	}

	
	/**
	 * Width of the non-empty columns; for example, 7 slots with 2 empty at 100 px gives 500.
	 */
	private float getMaxVisibleX() {
		return (( (float)Math.ceil((float)mMaxSourceTime / mScaleValue) - mEmptyTimelineFrameIdx.size())) * mFrameWidth;
	}
	
	private float getMaxSourceHeight() {
		return mTracks.size() * mFrameHeight;
	}
	
     /**
      * Enters selection mode only for a single pointer on a source and only when scrolling hasn't
      * locked it. It vibrates for 25 ms and puts the cursor at the clamped x. The view's context
      * must be a FrameSelectorActivity, or the cast throws ClassCastException.
      */
     private void startSelection(MotionEvent event) {
    	float x = getTouchX(event);
 		if (null != findSourceAt(x, event.getY())) {
 			if (event.getPointerCount() < 2) {
 				if (mLockScroll) {
        			return;
        		} else {
	        		Source s = findSourceAt(x, event.getY());
	        		if (null != s) {
						mVibrator.vibrate(25);
						mStartSelection = true;
	        			postInvalidate();
	         			mLastRow = -1;
	        			mX = x;
						((FrameSelectorActivity)mContext).fadeRemoveFragmentPlayer();
	        		}
        		}		
        	}
		}
	}

	 /**
	  * Returns copies made by createNewSource, in start-time order.
	  */
	 public List<Source> getSelectedSources() {
		 List<Source> sources = new ArrayList<Source>();
		 for(int j = 0; j < commonSources.size(); j ++) {
			 Source source = commonSources.valueAt(j);
			 sources.add(source.createNewSource());
		 }
		 return sources;
	 }
	
	public Source[] getSources() {
		return mOriginalSources.toArray(new Source[mOriginalSources.size()]);
	}

	/**
	 * Original sources first, then composites.
	 */
	public Source[] getAllSources() {
		ArrayList<Source> tempArrayList = new ArrayList<Source>();
		tempArrayList.addAll(mOriginalSources);
		tempArrayList.addAll(securityCamSources);
		return tempArrayList.toArray(new Source[tempArrayList.size()]);
	}

	public int getFrameHeight() {
		return (int) mFrameHeight;
	}

	public int getSourceCount() {
		return mOriginalSources.size();
	}

	/**
	 * Repaints when a thumbnail arrives; postInvalidate can be called from a non-UI thread.
	 */
	private FrameLoadedListener mInvalidateOnFrameload = new FrameLoadedListener() {
		@Override
		public void onFrameLoaded(long timeUS, Bitmap bm) {
			if (bm != null) {
				postInvalidate();
			}
		}
	}; 
	private GestureDetector.OnGestureListener mGestureDetectorListener = new GestureDetector.OnGestureListener() {

		// A tap toggles the column under it in or out of the selection.
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			toggleSourceSelection(event.getX(), event.getY());
			invalidate();
			return true;
		}

		@Override
		public void onShowPress(MotionEvent event) {

		}

		@Override
		public boolean onScroll(MotionEvent preEvent, MotionEvent currEvent, float distX, float distY) {
			// Finger scrolling moves the timeline and locks it against entering selection until
			// the next ACTION_DOWN.
			if (!mStartSelection && mAllowScroll) {
				mLockScroll = true;
				doScroll(distX, distY);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			// A long press enters selection mode when a selection exists at the pressed time in
			// any row.
			if (null != findSourceAt(commonSources, event.getX())) {
				startSelection(event);
			}
		}

		@Override
		public boolean onFling(MotionEvent preEvent, MotionEvent currEvent, float velX, float velY) {
			if (!mStartSelection && mAllowScroll) {
				int minX = 0;
				int maxX = (int) (getMaxVisibleX());
				int minY = 0;
				int maxY = (int) (getMaxSourceHeight());
				// Velocities are negated because the scroll offset grows as content moves left or
				// up.
				doFling(mTimelineX, mTimelineY, -velX, -velY, minX, maxX, minY, maxY);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// A new touch stops any fling or auto-scroll that is still running.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			return true;
		}
	};

	/**
	 * Resets the sources and rows; addSource rebuilds mMaxSourceTime from the remaining list.
	 */
	public void clearSources() {
		mMaxSourceTime = Long.MIN_VALUE;
		mMinSourceTime = Long.MAX_VALUE;
		mTracks.clear();
		mOriginalSources.clear();
		securityCamSources.clear();
		mTrackNameMap.clear();
		postInvalidate();
	}

	/**
	 * Scale gestures are consumed without changing the zoom.
	 */
	private ScaleGestureDetector.OnScaleGestureListener mScaleGestureDetectorListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			return true;
		}
	};

	public int getFrameThumbHeight() {
		return mFrameStillHeight;
	}

	public int getFrameThumbWidth() {
		return mFrameStillWidth;
	}

	public int getRowCount() {
		return mTracks.size();
	}

	/**
	 * Clears the cached frames of original and composite sources alike.
	 */
	public void clearMemoryCache() {
        for(Source s: mOriginalSources) {
        	if(s.getFrameGrabber() != null) {
        		s.getFrameGrabber().clearMemoryCache();
        	}
        }
        for(Source s: securityCamSources) {
        	if(s.getFrameGrabber() != null) {
        		s.getFrameGrabber().clearMemoryCache();
        	}
        }
	}
	
    static {
        // Configure the shared logger
        AndroidLogger log = new AndroidLogger();
        // Installs the shared logger with debug output on when the class loads.
        log.setDebug(true);
        log.setTag("DirectorMode");
        Logging.logger = log;
    }

    /**
     * After sorting, each source's row index and the track-id map are rewritten to match the new
     * order, so addSource keeps finding the right row.
     */
    public void sortSources(Comparator<? super Track> comparator) {
		Collections.sort(mTracks, comparator);
		for( int i = 0; i < mTracks.size(); i ++) {
			for( Source s : mTracks.get(i)) {
				s.setRowIndex(i);
				mTrackNameMap.put(s.getTrackId(), i);
			}
		}
		postInvalidate();
	}
}
