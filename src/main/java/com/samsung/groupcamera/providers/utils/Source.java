/*
 * Holds the metadata of one recorded media segment: track id, file path, local file path, start
 * time, duration, readiness, progress and source id. It converts that data to and from
 * ContentValues, Cursor rows, Object[] rows and a ';'-joined string. toString writes
 * "start;end;0;file;localFile;sourceId;trackId" and parseSource reads the same layout back.
 * Equality and hashing depend on the file path, start and duration, so a HashSet of sources, such
 * as the one in Track, drops duplicates by those fields.
 */
package com.samsung.groupcamera.providers.utils;

import android.content.ContentValues;
import android.database.Cursor;

import com.samsung.directormode.utils.StringUtils;
import com.samsung.groupcamera.VideoTrackProvider;
import com.samsung.groupcamera.data.MediaFileHeader;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.File;

public class Source {
  private String   mTrackId;
  private String   mFile;
  private long     mStartTime;
  private long     mDuration;
  private String   mLocalFile;
  private boolean  mCompleted;
  private int      mProgress;
  private String   mSourceId;

  private Source() {
    
  }

  /**
   * When the header has no local file, the local path falls back to the header's file path. The
   * source id stays null until setSourceId is called.
   */
  public Source(MediaFileHeader source, boolean completed, int progress) {
    mTrackId = source.getUser().getUniqueIdentifier();
    mFile = source.getFilePath();
    mLocalFile = (source.getLocalFile() != null ? source.getLocalFile().getAbsolutePath() : source.getFilePath());
    TimeSync syncStart = source.getStartTime();
    mStartTime = syncStart.getTime();
    mDuration = source.getDuration();
    mCompleted = completed;
    mProgress = progress;
  }

  /**
   * getAsLong, getAsBoolean and getAsInteger return boxed values, so a missing "start",
   * "duration", "isReady" or "progress" key throws NullPointerException on unboxing. The source id
   * is not read here.
   */
  public static Source fromValues(ContentValues source) {
    Source s = new Source();
    s.mTrackId   = source.getAsString("track_id");
    s.mFile      = source.getAsString("file");
    s.mLocalFile = source.getAsString("local_file");
    s.mStartTime = source.getAsLong("start");
    s.mDuration  = source.getAsLong("duration");
    s.mCompleted = source.getAsBoolean("isReady");
    s.mProgress = source.getAsInteger("progress");
    return ((s.mTrackId == null) || s.mFile == null ? null : s);
  }

  /**
   * Columns are read by fixed index from VideoTrackProvider. isReady is stored as text, so only
   * "true" (ignoring case) yields true; any other text or null gives false.
   */
  public static Source fromCursor(Cursor cursor) {
    Source s = new Source();
    s.mTrackId   = cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_TRACK_ID);
    s.mFile      = cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_FILE);
    s.mLocalFile = cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_LOCAL_FILE);
    s.mStartTime = cursor.getLong(VideoTrackProvider.COLUMN_IDX_SOURCES_START);
    s.mDuration  = cursor.getLong(VideoTrackProvider.COLUMN_IDX_SOURCES_DURATION);
    s.mCompleted = Boolean.parseBoolean(cursor.getString(VideoTrackProvider.COLUMN_IDX_SOURCES_IS_READY));
    s.mProgress  = cursor.getInt(VideoTrackProvider.COLUMN_IDX_SOURCES_PROGRESS);
    return ((s.mTrackId == null) || s.mFile == null ? null : s);
  }

  /**
   * The keys match those read by fromValues; the source id is not included.
   */
  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put("track_id", mTrackId);
    values.put("file", mFile);
    values.put("local_file", mLocalFile);
    values.put("start", mStartTime);
    values.put("duration", mDuration);
    values.put("isReady", mCompleted);
    values.put("progress", mProgress);
    return values;
  }
  /**
   * The source id comes first, followed by the other fields in the same order as getContentValues.
   */
  public Object[] getRow() {
    return new Object[] { mSourceId, mTrackId, mFile, mLocalFile, mStartTime, mDuration, mCompleted, mProgress };
  }

  /**
   * Track id, local file, progress and readiness are ignored. A non-Source or null argument falls
   * back to Object identity, which gives false for null.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if ((o == null) || !(o instanceof Source)) {
      result = super.equals(o);
    } else {
      Source source = (Source)o;
      result = (mFile.equals(source.mFile) && (mStartTime == source.mStartTime) &&
              (mStartTime == source.mStartTime) && (mDuration == source.mDuration));
    }
    return result;
  }

  /**
   * Only the file is hashed, so sources that are equal under equals always share a hash.
   */
  @Override
  public int hashCode() {
    return mFile.hashCode();
  }

  public String getTrack() {
    return mTrackId;
  }
  
  public String getSourceId() {
    return mSourceId;
  }
  public void setSourceId(String sourceId) {
    mSourceId = sourceId;
  }

  public String getFileName() {
    return mFile;
  }
  
  public File getFile() {
    return new File(mLocalFile);
  }

  public int getProgress() {
    return mProgress;
  }

  @Override
  public String toString() {
    // The end time is written in place of the duration. For example, start 1000 and duration 500
    // with file "a.mp4" begins "1000;1500;0;a.mp4;".
    return StringUtils.implode(";", mStartTime, (mStartTime+mDuration), 0, mFile, mLocalFile, mSourceId, mTrackId);
  }

  /**
   * String.split drops trailing empty fields, so empty fields at the end lower the count that the
   * length checks see. A non-numeric start or end throws NumberFormatException.
   */
  public static Source parseSource(String sourceString) {
    String[] split = sourceString.split(";");
    Source source = new Source();
    // Fewer than four fields cannot be read; the error is logged and null is returned.
    if (split.length < 4) {
      Logging.LogE("Invalid source string: " + sourceString);
      source = null;
    } else {
      source.mStartTime = Long.parseLong(split[0]);
      // The second field is the end time, turned back into a duration. "1000;1500;0;a.mp4" gives
      // start 1000 and duration 500; the third field is skipped.
      source.mDuration = Long.parseLong(split[1])-source.mStartTime;
      // With only four fields, file, local file and source id are all set to field 3, and the
      // track id stays null.
      source.mSourceId = source.mLocalFile = source.mFile = split[3];
      if (split.length == 4) {
        Logging.LogI("Loading old format source string.");
      }
      if (split.length > 6) {
        source.mTrackId = split[6];
      }
      if (split.length > 5) {
        source.mSourceId = split[5];
      }
      if (split.length > 4) {
        source.mLocalFile = split[4];
      }
      // If the local file is already on disk, the source is marked complete at 100. Otherwise it
      // keeps the defaults, false and 0.
      if (new File(source.mLocalFile).exists()) {
        source.mCompleted = true;
        source.mProgress = 100;
      }
    }
    return source;
  }

  public long getStartTime() {
    return mStartTime;
  }

  public void setLocalFile(File file) {
    mLocalFile = file.getAbsolutePath();
  }

  public void setProgress(int progress) {
    mProgress = progress;
    
  }

  /**
   * Copies every field except the source id, so this object keeps its own source id.
   */
  public void updateFrom(Source source) {
    mTrackId = source.mTrackId;
    mFile = source.mFile;
    mLocalFile = source.mLocalFile;
    mStartTime = source.mStartTime;
    mDuration = source.mDuration;
    mCompleted = source.mCompleted;
    mProgress = source.mProgress;
  }

  /**
   * The end is start plus duration: start 1000 and duration 500 give 1500.
   */
  public long getEndTime() {
    return getStartTime() + mDuration;
  }

  public void setTrackId(String trackId) {
    mTrackId = trackId;
  }

  public void setDuration(long duration) {
    mDuration = duration;
  }

}
