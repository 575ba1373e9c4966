/*
 * Field-less message whose only behavior is reporting true from isFileChannelData.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;

public class FileNeeded extends Data {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isFileChannelData() {
		return true;
	}

}
