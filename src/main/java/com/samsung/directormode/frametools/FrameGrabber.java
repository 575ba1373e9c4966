/*
 * Reads frames from a local video file with MediaMetadataRetriever and scales and center-crops
 * them to the requested size with ThumbnailUtils. The retriever's data source is set by prepSource
 * on first use; the five-argument constructor also sets it immediately but leaves the flag false.
 * getFrameInForeground works on the caller's thread, while getFrame runs the same work on a
 * single-thread executor and reports through the listener. Synchronized methods serialize use of
 * the shared retriever.
 */
package com.samsung.directormode.frametools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameGrabber implements IFrameGrabber {

	/**
	 * Divisor for getTimeStep when no frame count is given.
	 */
	private static final int DEFAULT_FRAME_NUMBER = 20;
	private final Context mContext;
	private final String mPath;

	private int mHeight;
	private boolean mRetreiverInitialized;
	ExecutorService mExecutor;
	private MediaMetadataRetriever mRetriever;
	private File mFile;
	private int mFrameNumber;
	private int mWidth;
	private boolean mSyncToKeyFrame;
	private Long mMediaLength;

	/**
	 * A path the retriever cannot open makes this constructor throw.
	 */
	public FrameGrabber(Context context, String filepath, int frame, int width,
			int height) {
		mExecutor = Executors.newSingleThreadExecutor();
		mRetriever = new MediaMetadataRetriever();
		mContext = context;
		mPath = filepath;
		mFile = new File(filepath);
		mFrameNumber = frame;
		mRetriever.setDataSource(filepath);
		initCache(width, height);
	}

	/**
	 * Opening the file is deferred to prepSource, so a missing file is reported later as false or
	 * null.
	 */
	public FrameGrabber(Context context, String path, int width,
			int height) {
		mExecutor = Executors.newSingleThreadExecutor();
		mRetriever = new MediaMetadataRetriever();
		mContext = context;
		mPath = path;
		mFile = new File(path);
		mRetreiverInitialized = false;
		mFrameNumber = DEFAULT_FRAME_NUMBER;
		initCache(width, height);
	}

	/**
	 * A width of 0 becomes 1280, but a height of 0 is kept, and getFrameAtTime then returns null
	 * for the default size.
	 */
	private void initCache(int width, int height) {
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 6;
		mWidth = width;
		mHeight = height;
		if (mWidth == 0) {
			mWidth = 1280;
		}
		if (mHeight == 0) {
		}
	}

	@Override
	public void clearMemoryCache() {
		// Do nothing.
	}

	/**
	 * Looks up the video's MediaStore row by its exact path and divides the duration by
	 * mFrameNumber: 60000 ms / 20 = 3000 ms. Returns -1 when there is no row.
	 */
	public long getTimeStep() {
		String projection[] = { MediaStore.Video.VideoColumns.DURATION };
		String where = MediaStore.Video.VideoColumns.DATA + "=?";
		String selectionArgs[] = { mPath };
		Cursor c = mContext.getContentResolver().query(
				MediaStore.Video.Media.getContentUri("external"), projection, where, selectionArgs,
				null);
		try {
			if (c != null && c.moveToFirst()) {
				return c.getLong(0) / mFrameNumber;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Only the name without its folders is returned; FrameCacher uses it for cache keys and disk
	 * file names.
	 */
	public String getFile() {
		File oldFile = new File(mPath);
		return oldFile.getName();
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public synchronized long getMediaLength() {
		// The duration is read once and kept; while the source can't be prepared, 0 is returned.
		if (mMediaLength == null && prepSource()) {
			String time = mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long ellapsedTimeMs = Long.parseLong(time);
			mMediaLength = Long.valueOf(ellapsedTimeMs);
		}
		return mMediaLength == null ? 0 : mMediaLength;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	public synchronized Bitmap getFrameAtTime(long ms, boolean syncToKeyFrame,
			int width, int height) {
		Bitmap result = null;
		Bitmap bitmap = null;
		if (width == 0 || height == 0) {
			Logging.LogW(new Exception("Frame width or height were set to zero"));
			return null;
		}
		getKey(ms, width, height);
		if (syncToKeyFrame) {
			// The retriever takes microseconds, so 1500 ms becomes 1500000. CLOSEST_SYNC returns
			// the nearest sync frame.
			bitmap = mRetriever.getFrameAtTime(ms * 1000,
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} else {
			bitmap = mRetriever.getFrameAtTime(ms * 1000);
		}
		if (bitmap == null) {
			Logging.LogW("Bad frame: " + ms);
			// When a frame can't be read, an empty ARGB_8888 bitmap of the requested size is
			// returned instead of null.
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			result = ThumbnailUtils.extractThumbnail(bitmap, width, height);
			if (result == null) {
				Logging.LogW("Bad frame: " + ms);
				result = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			}
		}
		return result;
	}

	private String getKey(long ms, int width, int height) {
		return mPath + Long.toString(ms) + width + "_" + height;
	}

	@Override
	public void setHeight(int height) {
		mHeight = height;
	}

	@Override
	public void setWidth(int width) {
		mWidth = width;
	}

	@Override
	public void syncToKeyFrame(boolean sync) {
		mSyncToKeyFrame = sync;
	}

	@Override
	public Bitmap getFrame(final long ms, final int width, final int height,
			final FrameLoadedListener listener) {
		// Tasks run one at a time in the order submitted. They use the current default size, not
		// width and height, and call the listener without a null check.
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				listener.onFrameLoaded(ms, getFrameInForeground(ms));
			}
		});
		return null;
	}

	@Override
	public Bitmap getFrame(long ms, FrameLoadedListener frameLoadedListener) {
		return getFrame(ms, getWidth(), getHeight(), frameLoadedListener);
	}

	@Override
	public Bitmap getFrameInForeground(long ms) {
		if (prepSource()) {
			// Foreground loads always ask for the closest sync frame; mSyncToKeyFrame is not read.
			return getFrameAtTime(ms, true, getWidth(), getHeight());
		}
		return null;
	}

	@Override
	public Bitmap getFrameInForeground(long ms, int width, int height) {
		if (prepSource()) {
			return getFrameAtTime(ms, true, width, height);
		}
		return null;
	}

	@Override
	public void stopLoadingFrame(long ms) { /* do nothing */
	}

	/**
	 * Returns false if the file is missing or setDataSource throws. setDataSource is attempted
	 * until it succeeds once.
	 */
	private synchronized boolean prepSource() {
		// The file's existence is checked on every call, so if the file is deleted after the
		// source was set, this returns false.
		if (mFile.exists()) {
			if (!mRetreiverInitialized) {
				try {
					mRetriever.setDataSource(mFile.getAbsolutePath());
					mRetreiverInitialized = true;
				} catch (RuntimeException e) {
					Logging.LogW("Failed to read video file. " + e.getMessage());
					return false;
				}
			}
			return mRetreiverInitialized;
		}
		return false;
	}

	@Override
	public boolean sourceExists() {
		return mFile.exists();
	}
}
