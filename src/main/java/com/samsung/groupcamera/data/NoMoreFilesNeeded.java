package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;

/**
 * Has no fields; the type alone is the signal.
 */
public class NoMoreFilesNeeded extends Data {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isFileChannelData() {
		return true;
	}

}
