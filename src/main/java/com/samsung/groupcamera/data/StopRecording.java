/*
 * Immutable message pairing a synchronized stop time with a recording id; both fields are public
 * final and set only by the constructor.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.services.timesync.TimeSync;

public class StopRecording extends Data {

	private static final long serialVersionUID = 1L;

	public final TimeSync stopTime;

	public final long recordingId;

	public StopRecording(TimeSync stopTime, long recordingId) {
		this.stopTime = stopTime;
		this.recordingId = recordingId;
	}

}
