/*
 * Extends FileHeader with a synchronized start time, a duration, a recording id and a list of
 * intended users. The start time and recording id come from the constructor, while duration is set
 * afterwards and stays 0 until then.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.FileHeader;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;

import java.util.ArrayList;
import java.util.List;

public class MediaFileHeader extends FileHeader {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the list stays with the local object and is not included when the header is
	 * serialized.
	 */
	private transient List<User> mIntendedUsers = new ArrayList<User>();

	private TimeSync mStartTime;

	private long mDuration;

	private long mRecordingId;

	public MediaFileHeader(String fileName, String mimeType, TimeSync startTime, long recordingId) {
		super(fileName, mimeType);
		mStartTime = startTime;
		mRecordingId = recordingId;
	}

	public TimeSync getStartTime() {
		return mStartTime;
	}

	public void setStartTime(TimeSync startTime) {
		mStartTime = startTime;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getRecordingId() {
		return mRecordingId;
	}

	public void addIntendedUser(User user) {
		mIntendedUsers.add(user);
	}

	public List<User> getIntendedUsers() {
		// Returns the live list, not a copy, so callers' changes affect this header.
		return mIntendedUsers;
	}

}
