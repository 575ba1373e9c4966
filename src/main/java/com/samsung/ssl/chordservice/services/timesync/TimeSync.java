package com.samsung.ssl.chordservice.services.timesync;

import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents a time reference container relative to its own local clock used
 * in order to keep temporal values relative to different clocks.
 * 
 * 
 */
public class TimeSync implements Serializable {

	private static final boolean DEBUG_TIMESYNC = false;

   public static final long INVALID_TIMESYNC = Long.MAX_VALUE;

	private static final long serialVersionUID = 1L;

   private long mCurrentTime;

   private long mSyncTime;
   
   private long mSyncDelta;

	/**
	 * Not serialized, so a deserialized instance has no syncer and falls back to the stored delta.
	 */
	private transient TimeSyncer mSyncer;

   public TimeSync(long currentTime, long syncTime, long syncDelta) {

		this.mCurrentTime = currentTime;
      this.mSyncTime = syncTime;

      this.mSyncDelta = syncDelta;
	}

   public TimeSync(long currentTime, long elapsedTime, TimeSyncer syncer) {

      this.mCurrentTime = currentTime;
      this.mSyncTime = elapsedTime;

      mSyncer = syncer;
      // Snapshot of the syncer's delta at creation, used whenever mSyncer is null.
      mSyncDelta = mSyncer.getSyncDelta();
   }

   /**
    * Returns whether the current time sync instance has a time sync with the
    * target instance (currently active).
    * 
    * @return {@code true} if a time sync is active; {@code false}, otherwise
    */
	public boolean hasTimeSync() {

	   // A live syncer decides readiness; without one, a stored delta of Long.MAX_VALUE (the
	   // INVALID_TIMESYNC value) means no sync.
	   return (mSyncer != null) ? mSyncer.isTimeSyncReady() : mSyncDelta != Long.MAX_VALUE;
	}

	/**
	 * Returns the time value sync'ed to this time sync instance if a time sync
	 * exists.
	 * 
	 * @return the number of milliseconds since January 1, 1970, midnight UTC if
	 *         a time sync exists; otherwise, the current time in the local
	 *         clock instance.
	 */
	public long getTime() {

		Logging.Log(DEBUG_TIMESYNC, "Time Sync properties: ");
      Logging.Log(DEBUG_TIMESYNC, "  Sync Time:        " + mSyncTime);
		Logging.Log(DEBUG_TIMESYNC, "  Sync Delta:       " + getSyncDelta());
      Logging.Log(DEBUG_TIMESYNC, "  Current Time:     " + mCurrentTime);

      // Shifts the reference time into the synced clock, e.g. sync time 10,500 with delta 300
      // gives 10,200; without a sync the local clock time is returned.
      return (hasTimeSync()) ? mSyncTime - getSyncDelta() : mCurrentTime;
	}

   /**
    * Returns the time value originally used on this time sync instance.
    * 
    * @return the time value used by the sync.
    */
   public long getClockTime() {

      return mCurrentTime;
   }

   /**
    * Returns the reference time value used on this time sync instance.
    * 
    * @return the reference time value used by the sync.
    */
   public long getRefTime() {

      return mSyncTime;
   }

   /**
    * Returns the time delta from the time sync reference moderator.
    *
    * @return the time delta.
    */
   public long getSyncDelta() {

      // A live syncer's current delta wins over the snapshot taken at construction.
      return (mSyncer != null) ? mSyncer.getSyncDelta() : mSyncDelta;
   }

   /**
    * Writes the time sync value to the specified output stream.
    *
    * @param out the output stream
    *
    * @throws IOException
    */
   void writeObject(ObjectOutputStream out) throws IOException {

      out.writeLong(mCurrentTime);
      out.writeLong(mSyncTime);
      // Writes the live delta so it survives after the transient syncer is dropped; the field
      // order must match readObject.
      out.writeLong(getSyncDelta());
   }

   private Object writeReplace() throws ObjectStreamException {

      return new TimeSync(mCurrentTime, mSyncTime, getSyncDelta());
   }

   /**
    * Reads from the specified input stream to initialize the time sync value.
    *
    * @param in the input stream
    *
    * @throws IOException
    * @throws ClassNotFoundException
    */
   void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

      mCurrentTime = in.readLong();
      mSyncTime = in.readLong();
      // Same order as writeObject: clock time, reference time, delta.
      mSyncDelta = in.readLong();
   }
}
