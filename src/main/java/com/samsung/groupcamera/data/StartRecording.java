/*
 * Immutable message pairing a synchronized start time with a recording id; both are public final
 * fields set once in the constructor.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;

public class StartRecording extends Data {

	private static final long serialVersionUID = 1L;

	public final TimeSync startTime;
	public final long recordingId;

	public StartRecording(TimeSync startTime, long recordingId) {
		this.startTime = startTime;
		this.recordingId = recordingId;
	}

}
