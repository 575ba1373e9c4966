/*
 * Represents a named track identified by its id, with a set of Source objects guarded by a lock.
 * It converts to ContentValues, a row array and an "id;name" string, and parseTrack reads that
 * string back. Equality and hashing use only the id. Sources in the set are deduplicated by Source
 * equality, and intersects tests a candidate's time span against every source held.
 */
package com.samsung.groupcamera.providers.utils;

import android.content.ContentValues;

import com.samsung.ssl.chordservice.data.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Track {

  private String                mId;
  private String                mName;
  /**
   * add, remove, getSources and intersects lock on this set; contains and getSourceCount read it
   * without the lock.
   */
  private HashSet<Source>       mSources = new HashSet<Source>();
  
  public Track(ContentValues values) {
    mId = values.getAsString("_id");
    mName = values.getAsString("name");
  }
  
  public Track(Source source) {
    mId = source.getTrack();
    // The name is the last path part of the source's local file, not its file path.
    mName = source.getFile().getName();
  }

  public Track(User user) {
    mName = user.getName();
    mId = user.getUniqueIdentifier();
  }
  
  public Track(String id, String name) {
    mId = id;
    mName = name;
  }


  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put("_id", mId);
    values.put("name", mName);
    return values;
  }

  public Object[] getRow() {
    return new Object[] { mId, mName };
  }

  @Override
  public int hashCode() {
    return mId.hashCode();
  }

  /**
   * Only the id is compared. A non-Track or null argument falls back to Object identity.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if ((o == null) || !(o instanceof Track)) {
      result = super.equals(o);
    } else {
      Track track = (Track)o;
      result = mId.equals(track.mId);
    }
    return result;
  }

  public String getId() {
    return mId;
  }

  public void add(Source source) {
    synchronized (mSources) {
      mSources.add(source);
    }
  }

  public void remove(Source source) {
    synchronized (mSources) {
      mSources.remove(source);
    }
  }

  @Override
  public String toString() {
    return new StringBuilder().append(mId).append(";").append(mName).toString();
  }

  /**
   * Expects "id;name" as written by toString(); the name may be empty. A value without ';'
   * throws, and a name containing ';' keeps only its first segment.
   */
  public static Track parseTrack(String track) {
    String[] values = track.split(";", -1);
    return new Track(values[0], values[1]);
  }

  /**
   * Returns a copy taken under the lock, so later adds and removes do not change the returned
   * list.
   */
  public List<Source> getSources() {
    ArrayList<Source> s = new ArrayList<Source>();
    synchronized (mSources) {
      s.addAll(mSources);
    }
    return s;
  }

  public boolean contains(Source source) {
    return mSources.contains(source);
  }

  public boolean intersects(Source source) {
    synchronized (mSources) {
      for (Source s : mSources) {
        // Intervals are half-open, so spans that only touch do not count. With a held source of
        // 0–100, a candidate of 100–150 fails because 100 < 100 is false, while 50–150 overlaps.
        if ((source.getEndTime() > s.getStartTime()) && (source.getStartTime() < s.getEndTime())) {
          return true;
        }
      }
    }
    return false;
  }

  public int getSourceCount() {
    return mSources.size();
  }
}
