/*
 * Serves video frames through two cache levels: a process-wide LruCache of bitmaps keyed by source
 * file name and time in ms, and JPEG files written under mCacheDir. Frames come from a content
 * provider when a provider URI is given, and otherwise from a wrapped IFrameGrabber. getFrame
 * returns a cached bitmap at once. On a miss it returns null and queues a BitmapRequest on a
 * shared ThreadPool. That request calls getFrameInForeground, which fills the memory cache, and
 * its result reaches the listener through FutureFrameListener. mRunningTasks tracks queued
 * requests by key, so a key is not queued twice, and stopLoadingFrame can cancel one.
 */
package com.samsung.directormode.frametools;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.util.Pair;

import com.samsung.directormode.sources.Source;
import com.samsung.directormode.utils.threading.Future;
import com.samsung.directormode.utils.threading.FutureListener;
import com.samsung.directormode.utils.threading.ThreadPool;
import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class FrameCacher implements IFrameGrabber {
    /**
     * Pair supplies equals and hashCode over both values, so keys built separately for the same
     * file and ms match in the map and the cache. The key holds no size, so a frame cached at one
     * size is returned for that ms at any requested size.
     */
    private static class CacheKey extends Pair<String, Long> {

        public CacheKey(String fileName, Long ms) {
            super(fileName, ms);
        }

    }

    /**
     * Runs when the job's future finishes and forwards its result. That result is null when the
     * source is missing, when the job was cancelled before loading, or when loading failed.
     */
    private class FutureFrameListener implements FutureListener<Bitmap> {

        private final FrameLoadedListener listener;
        private final long ms;

        public FutureFrameListener(FrameLoadedListener listener, long ms) {
            this.listener = listener;
            this.ms = ms;
        }

        @Override
        public void onFutureDone(Future<Bitmap> future) {
            if (listener != null) {
                listener.onFrameLoaded(ms, future.get());
            }
        }

    }

    public class BitmapRequest implements ThreadPool.Job<Bitmap> {
        private final long ms;
        private final int width;
        private final int height;

        BitmapRequest(long ms, int width, int height) {
            this.ms = ms;
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            CacheKey key = getCacheKey(ms);
            Bitmap bitmap = null;
            // Cancellation is checked only once, before loading; a cancel that comes later does
            // not stop the load.
            if (sourceExists() && !jc.isCancelled()) {
                bitmap = getFrameInForeground(ms, width, height);
            }
            // Under the lock that getFrame holds from submit to put, so the key is never removed
            // before it is stored.
            synchronized (mRunningTasks) {
                mRunningTasks.remove(key);
            }
            return bitmap;
        }
    }

    /**
     * Heap limit in KB. CACHE_SIZE is 5/12 of it after integer division: a 262144 KB heap gives
     * 262144 / 12 = 21845, and 21845 * 5 = 109225 KB.
     */
    private static final int MAX_MEMORY = (int) (Runtime.getRuntime()
            .maxMemory() / 1024);
    private static final int CACHE_SIZE = MAX_MEMORY / 12 * 5;
    private static final int INIT_POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 40;
    /**
     * These statics are shared by every FrameCacher, so instances whose sources have the same file
     * name share cache entries and running tasks.
     */
    private static ConcurrentHashMap<CacheKey, Future<Bitmap>> mRunningTasks = new ConcurrentHashMap<>();
    private static ThreadPool mThreadPool = new ThreadPool(INIT_POOL_SIZE,
            MAX_POOL_SIZE, new ThreadPool.WorkStack());
    private static LruCache<CacheKey, Bitmap> mMemoryCache = new LruCache<CacheKey, Bitmap>(
            CACHE_SIZE) {
        @Override
        protected int sizeOf(CacheKey key, Bitmap value) {
            // Bitmaps are counted in KB to match the KB budget, so a bitmap of 230400 bytes counts
            // as 225.
            return value.getByteCount() / 1024;
        }
    };
    private File mCacheDir;
    private int mHeight;
    private IFrameGrabber mFrameGrabber;
    private Context mContext;
    private ContentResolver mContentResolver;
    private Uri mProviderUri;
    private Source mSource;
    private int mWidth;

    /**
     * mContentResolver is set only along with providerUri, and only the provider path uses it.
     */
    public FrameCacher(Context context, Uri providerUri, Source source,
            File cacheDir, IFrameGrabber frameGrabber) {
        mContext = context;
        mSource = source;
        mCacheDir = cacheDir;
        if (providerUri != null) {
            mProviderUri = providerUri;
            mContentResolver = mContext.getContentResolver();
        }
        mFrameGrabber = frameGrabber;
    }

    @Override
    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    @Override
    public String getFile() {
        return mSource.getFile();
    }

    @Override
    public Bitmap getFrame(long ms, FrameLoadedListener listener) {
        // A recycled bitmap counts as a miss. The caller then gets null and receives the frame
        // later through the listener.
        Bitmap result = mMemoryCache.get(getCacheKey(ms));
        CacheKey key = getCacheKey(ms);
        if (result == null || result.isRecycled()) {
            // When a task for this key is already queued, no new task is made, and this call's
            // listener is never notified.
            if (!mRunningTasks.containsKey(key)) {
                BitmapRequest request = new BitmapRequest(ms, getWidth(),
                        getHeight());
                synchronized (mRunningTasks) {
                    Future<Bitmap> future = mThreadPool.submit(request,
                            new FutureFrameListener(listener, ms));
                    mRunningTasks.put(key, future);
                }
            }
            return null;
        }

        return result;
    }

    /**
     * The key uses the source's file name, not the wrapped grabber's.
     */
    private CacheKey getCacheKey(long ms) {
        return new CacheKey(getFile(), Long.valueOf(ms));
    }

    @Override
    public Bitmap getFrame(long ms, int width, int height,
            FrameLoadedListener listener) {
        // On a miss, the background load uses the default width and height, not the ones requested
        // here. On a hit, a new scaled copy is made and the cached bitmap stays unchanged.
        Bitmap result = getFrame(ms, listener);
        if (result != null && (result.getWidth() != width
                || result.getHeight() != height)) {
            result = Bitmap.createScaledBitmap(result, width, height, true);

        }
        return result;
    }

    @Override
    public Bitmap getFrameInForeground(long ms) {
        return getFrameInForeground(ms, getWidth(), getHeight());
    }

    @Override
    public Bitmap getFrameInForeground(long ms, int width, int height) {
        // The provider takes priority over the wrapped grabber; with neither one, the result is
        // null.
        Bitmap result = null;
        if (mProviderUri != null) {
            result = getProviderSourcedFrame(ms);
        } else {
            if (mFrameGrabber != null) {
                // The disk cache name is "<grabber file name>.<ms>", for example "clip.mp4.1500",
                // with no size in it.
                File file = new File(mCacheDir, mFrameGrabber.getFile() + "."
                        + ms);
                // An empty file is treated as absent and deleted before the frame is grabbed
                // again.
                if (!file.exists() || file.length() <= 0) {
                    file.delete();
                    result = mFrameGrabber.getFrameInForeground(ms, width,
                            height);
                    if (result == null) {
                        return null;
                    }

                    file.getParentFile().mkdirs();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // JPEG at quality 80. If the write fails, it is only logged, and the
                        // bitmap is still returned and put in the memory cache.
                        result.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    } catch (IOException e) {
                        Logging.LogW("Couldn't save disk cache file");
                    } finally {
                        IOUtil.closeQuietly(fos);
                    }
                } else {
                    // When the file cannot be decoded, the result is null and nothing is cached.
                    result = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }
        if (result != null) {
            mMemoryCache.put(getCacheKey(ms), result);
        }
        return result;
    }

    @Override
    public int getHeight() {
        return mFrameGrabber != null ? mFrameGrabber.getHeight() : mHeight;
    }

    @Override
    public long getMediaLength() {
        return mFrameGrabber.getMediaLength();
    }

    @Override
    public int getWidth() {
        return mFrameGrabber != null ? mFrameGrabber.getWidth() : mWidth;
    }

    /**
     * The provider URI takes the form
     * "<providerUri>/frame?ms=1500&file=<name>&start_offset=<offset>" and is opened read-only. The
     * decoded frame is always scaled to getWidth() by getHeight(), whatever size the caller asked
     * for.
     */
    private Bitmap getProviderSourcedFrame(long ms) {
        Bitmap result = mMemoryCache.get(getCacheKey(ms));
        if (result == null || result.isRecycled()) {
            Uri frameUri = mProviderUri
                    .buildUpon()
                    .appendPath("frame")
                    .appendQueryParameter("ms", Long.toString(ms))
                    .appendQueryParameter("file", mSource.getFile())
                    .appendQueryParameter("start_offset",
                            Long.toString(mSource.getFileOffset())).build();

            ParcelFileDescriptor pfd = null;
            try {
                pfd = mContentResolver.openFileDescriptor(frameUri, "r");
                if (pfd != null) {
                    result = BitmapFactory.decodeFileDescriptor(pfd
                            .getFileDescriptor());
                    if (result != null && (result.getWidth() != getWidth()
                            || result.getHeight() != getHeight())) {
                        Bitmap scaledResult = Bitmap.createScaledBitmap(
                                result, getWidth(), getHeight(), true);
                        // The original is recycled only when a scaled copy of a different size was
                        // made, so the returned bitmap is never the recycled one.
                        result.recycle();
                        result = scaledResult;
                    }
                    if (result != null) {
                        mMemoryCache.put(getCacheKey(ms), result);
                    }
                }

            } catch (FileNotFoundException e) {
                Logging.LogI(e);
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e2) {
                        ;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean sourceExists() {
        // With a provider URI, the source counts as present without any check.
        return mProviderUri != null
                || (mFrameGrabber != null && mFrameGrabber.sourceExists());
    }

    @Override
    public void setHeight(int height) {
        // The size goes to the wrapped grabber when there is one, so both objects report the same
        // dimensions.
        if (mFrameGrabber != null) {
            mFrameGrabber.setHeight(height);
        } else {
            mHeight = height;
        }
    }

    @Override
    public void setWidth(int width) {
        if (mFrameGrabber != null) {
            mFrameGrabber.setWidth(width);
        } else {
            mWidth = width;
        }
    }

    @Override
    public void stopLoadingFrame(long ms) {
        // The key is removed so a later getFrame queues a fresh load; the job's own removal then
        // finds nothing.
        CacheKey key = getCacheKey(ms);
        Future<Bitmap> future = mRunningTasks.get(key);
        if (future != null) {
            if (!future.isCancelled()) {
                future.cancel();
            }
            mRunningTasks.remove(key);
        }

    }

    @Override
    public void syncToKeyFrame(boolean sync) {
        // Do nothing

    }
}
