/*
 * Estimates this device's clock offset from a session moderator with an NTP-style exchange over
 * the session's UDP channel. After initialize(), a non-moderator sends a 16-byte request to the
 * moderator every second. The moderator answers with a 32-byte reply holding its receive and
 * transmit times. The requester keeps the estimate with the lowest round trip, reports each
 * improvement to the listener, and slows or stops polling as accuracy improves. All timestamps
 * come from elapsedRealtime(), and the per-instance state is guarded by the instance lock.
 */
package com.samsung.ssl.chordservice.services.timesync;

import android.os.SystemClock;

import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;
import com.samsung.ssl.chordservice.services.ITimeSyncSession;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides synchronization services to chord sessions.
 *
 *
 */
public class TimeSyncer {

	public static final boolean DEBUG_TIMESYNC = false;

	private static final int DELAY_LEVEL1_MS = 1000;
	private static final int DELAY_LEVEL2_MS = 60000;
	private static final int MS_IN_SECOND = 1000;

	private static final int PACKET_COUNT_OFFSET = 0;
	private static final int TRANSMIT_TIME_OFFSET = 8;
	private static final int ORIGINATE_TIME_OFFSET = 16;
	private static final int RECEIVE_TIME_OFFSET = 24;

	private static final int ROUND_TRIP_THRESHOLD_LEVEL1 = 50;
	private static final int ROUND_TRIP_THRESHOLD_LEVEL2 = 10;

	private static long INITIAL_SYSTEM_TIME = -1;
	private static long INITIAL_ELAPSED_REALTIME = -1;

	/**
	 * The offset is captured on the first call and then reused, so the derived clock keeps
	 * counting uptime and ignores later wall-clock changes. For example, if the wall clock reads W
	 * while uptime is 5000, every later call returns W - 5000.
	 */
	private static long getSystemTimeDelta() {

		if (-1 == INITIAL_SYSTEM_TIME) {

			INITIAL_SYSTEM_TIME = System.currentTimeMillis();
			INITIAL_ELAPSED_REALTIME = SystemClock.elapsedRealtime();
		}

		return INITIAL_SYSTEM_TIME - INITIAL_ELAPSED_REALTIME;
	}

	private static SntpClient sSntpClient = new SntpClient();
	private static boolean sIsSntpAvailable = false;

	static {

		// Queries pool.ntp.org once in the background with a 2000 ms timeout. currentTimeMillis()
		// uses the result only after this request succeeds.
		new Thread() {

			@Override
			public void run() {

				if (sSntpClient.requestTime("pool.ntp.org", 2000)) {

					sIsSntpAvailable = true;
					Logging.Log("Sntp time syncronization complete");
				}
			}

		}.start();
	}

	public interface TimeSyncListener {

		void onAccuracyImproved(long syncTime, long syncTimeDelta, long prevUpdateDelta);
	}

	private final ITimeSyncSession mSession;
	private final TimeSyncListener mListener;

	public TimeSync getTimeSync() {

		return new TimeSync(currentTimeMillis(), getSyncTime(), this);
	}

   /**
    * Adds the same fixed offset that elapsedRealtime() applies, so a raw uptime reading is moved
    * onto the scale that getSyncTime() returns.
    */
   public TimeSync getTimeSync(long clockTime, long refTime) {

      return new TimeSync(clockTime, refTime + getSystemTimeDelta(), this);
   }

	public TimeSyncer(ITimeSyncSession session, TimeSyncListener listener) {

		mSession = session;
		mListener = listener;
	}

	private ScheduledFuture<?> mRequestFuture;

	public synchronized void initialize() {

		mSession.addDataReceivedListener(mDataReceivedListener);

		// A moderator is the reference clock, so it never polls and only answers requests in the
		// listener.
		if (!mSession.isModerator()) {

			mRequestFuture = sScheduler.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {

					requestTime();
				}

			}, 0, DELAY_LEVEL1_MS, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void reset() {

		mSession.removeDataReceivedListener(mDataReceivedListener);

		if (mRequestFuture != null) {

			mRequestFuture.cancel(false);
			mRequestFuture = null;
		}

		// Setting the round trip back to INVALID_ROUND_TRIP makes the next valid reply count as an
		// improvement, since any measured value is below Long.MAX_VALUE.
		mSyncTime = 0;
		mSyncTimeDelta = 0;
		mRoundTripTime = INVALID_ROUND_TRIP;
		mRequestCount = 0;
		mPendingRequestCount = 0;
	}

	public long getSyncTime() {
	   return elapsedRealtime();
	}

	public long getAdjustedSyncTime() {

		return getSyncTime() - getSyncDelta();
	}

	public boolean isTimeSyncReady() {

		// A non-moderator is ready only after a reply has been accepted, because that is the only
		// place mRoundTripTime is set.
		return mSession.isModerator() || mRoundTripTime != INVALID_ROUND_TRIP;
	}

	public long getSyncDelta() {

		return (isTimeSyncReady()) ? mSyncTimeDelta : INVALID_ROUND_TRIP;
	}

	private static final long INVALID_ROUND_TRIP = Long.MAX_VALUE;

	private long mSyncTime;
	private long mSyncTimeDelta;

	private long mPendingRequestCount;
	private long mRoundTripTime = INVALID_ROUND_TRIP;
	private long mRequestCount = 0;

	/**
	 * One thread runs the polling for every instance.
	 */
	private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(1);

	private DataReceivedListener mDataReceivedListener = new DataReceivedListener() {

		@Override
		public void onReceivedData(Data receivedData) {
			// Not needed
		}

		@Override
		public void onReceivedData(User sender, byte[] data) {

			// The arrival time is read before taking the lock, so waiting for the lock does not
			// add to the measured round trip.
			long receiveTime = elapsedRealtime();

			synchronized (TimeSyncer.this) {
			if (data == null || data.length < ORIGINATE_TIME_OFFSET) {

				Logging.Log("Invalid packet size: " + ((data == null) ? 0 : data.length));
				return;
			}

			if (mSession.isModerator()) {

				// Reply layout: the echoed count at 0, the moderator's transmit time at 8, the
				// requester's own transmit time at 16 and the moderator's receive time at 24.
				byte[] reply = new byte[32];
				writeLong(reply, PACKET_COUNT_OFFSET, readLong(data, PACKET_COUNT_OFFSET));
				writeLong(reply, RECEIVE_TIME_OFFSET, receiveTime);

				long requestTransmitTime = readLong(data, TRANSMIT_TIME_OFFSET);
				writeLong(reply, ORIGINATE_TIME_OFFSET, requestTransmitTime);
				writeLong(reply, TRANSMIT_TIME_OFFSET, elapsedRealtime());

				mSession.sendUdp(sender, reply);

			} else if (mRequestFuture != null && mPendingRequestCount == readLong(data, PACKET_COUNT_OFFSET)) {

				if (data.length < 32) {

					Logging.Log("Invalid packet size: " + data.length);

				} else {

					long originateTime = readLong(data, ORIGINATE_TIME_OFFSET);
					long receiveTime2 = readLong(data, RECEIVE_TIME_OFFSET);
					long transmitTime = readLong(data, TRANSMIT_TIME_OFFSET);

					// For example, with originate 1000, moderator receive 1510, moderator transmit
					// 1512 and local receive 1020, the round trip is 20 - 2 = 18 and the offset is
					// (510 + 492) / 2 = 501.
					long roundTripTime = (receiveTime - originateTime) - (transmitTime - receiveTime2);
					long timeDelta = ((receiveTime2 - originateTime) + (transmitTime - receiveTime)) / 2;

					if (roundTripTime < 0) {

						Logging.Log("Invalid round trip time: " + roundTripTime);
					}
					else if (roundTripTime < mRoundTripTime) {

						long lastSyncTimeDelta = mSyncTimeDelta;

						// mSyncTime becomes 1521 in that example. If elapsedRealtime() then reads
						// 1021, the delta is -500, so getAdjustedSyncTime() adds 500 to the local
						// clock.
						mSyncTime = timeDelta + receiveTime;
						mSyncTimeDelta = elapsedRealtime() - mSyncTime;

						mRoundTripTime = roundTripTime;

						if (mListener != null) {

							mListener.onAccuracyImproved(getSyncTime(),
									getSyncDelta(),
									lastSyncTimeDelta);
						}

						// A round trip of 18 falls in this band, so polling drops to once a
						// minute. The new schedule starts at once, with no initial delay.
						if (mRoundTripTime < ROUND_TRIP_THRESHOLD_LEVEL1
								&& mRoundTripTime > ROUND_TRIP_THRESHOLD_LEVEL2) {

							mRequestFuture.cancel(false);
							mRequestFuture = sScheduler.scheduleAtFixedRate(new Runnable() {

								@Override
								public void run() {

									requestTime();
								}

							}, 0, DELAY_LEVEL2_MS, TimeUnit.MILLISECONDS);

							Logging.Log(DEBUG_TIMESYNC, "Time Sync: Reschedule at level 2");
						}
						else if (mRoundTripTime < ROUND_TRIP_THRESHOLD_LEVEL2) {

							mRequestFuture.cancel(false);

							Logging.Log(DEBUG_TIMESYNC, "Time Sync: Level 2 threshold reached, stopping time sync requests");
						}

						Logging.Log(DEBUG_TIMESYNC, "Time Sync: Updated time sync delta, round trip time: " + mRoundTripTime);
					}
				}
			}
			}
		}
	};

	private synchronized void requestTime() {

		User moderator = mSession.getModerator();

		if (moderator != null) {

			byte[] buffer = new byte[16];
			// The pending count is recorded before sending, so the reply can be matched to this
			// request. With no moderator, nothing is sent and the counter does not advance.
			mPendingRequestCount = mRequestCount;

			writeLong(buffer, PACKET_COUNT_OFFSET, mRequestCount);
			writeLong(buffer, TRANSMIT_TIME_OFFSET, elapsedRealtime());

			mSession.sendUdp(moderator, buffer);

			++mRequestCount;
		}
	}

	/**
	 * Writes the value big-endian across eight bytes starting at offset.
	 */
	private void writeLong(byte[] data, int offset, long value) {

		data[offset++] = (byte) (value >> 56);
		data[offset++] = (byte) (value >> 48);
		data[offset++] = (byte) (value >> 40);
		data[offset++] = (byte) (value >> 32);
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) (value >> 0);
	}

	private long readLong(byte[] b, int offset) {

		int b0 = b[offset + 0];
		int b1 = b[offset + 1];
		int b2 = b[offset + 2];
		int b3 = b[offset + 3];
		int b4 = b[offset + 4];
		int b5 = b[offset + 5];
		int b6 = b[offset + 6];
		int b7 = b[offset + 7];

		// Java bytes are signed, so each byte with its high bit set is mapped back to 128..255.
		// For example, -1 becomes 0x7F + 0x80 = 255, and the bytes are then joined big-endian.
		b0 = ((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0;
		b1 = ((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1;
		b2 = ((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2;
		b3 = ((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3;
		b4 = ((b4 & 0x80) == 0x80) ? (b4 & 0x7F) + 0x80 : b4;
		b5 = ((b5 & 0x80) == 0x80) ? (b5 & 0x7F) + 0x80 : b5;
		b6 = ((b6 & 0x80) == 0x80) ? (b6 & 0x7F) + 0x80 : b6;
		b7 = ((b7 & 0x80) == 0x80) ? (b7 & 0x7F) + 0x80 : b7;

		return ((long) b0 << 56) +
				((long) b1 << 48) +
				((long) b2 << 40) +
				((long) b3 << 32) +
				((long) b4 << 24) +
				((long) b5 << 16) +
				((long) b6 << 8) +
				((long) b7);
	}

	private long currentTimeMillis() {

		// This falls back to the device wall clock until the background SNTP request has
		// succeeded.
		return (sIsSntpAvailable) ? sSntpClient.getCurrentTime() : System.currentTimeMillis();
	}

	private long elapsedRealtime() {

		// Uptime moved into epoch milliseconds, so it never jumps when the wall clock is changed.
		return SystemClock.elapsedRealtime() + getSystemTimeDelta();
	}
}
