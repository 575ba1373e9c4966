/*
 * Wraps a MediaFileHeader in a Data message that reports true from isFileChannelData; the header
 * is fixed at construction.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;

public class FramesRequest extends Data {
	private static final long serialVersionUID = 1L;

	public final MediaFileHeader header;

	public FramesRequest(MediaFileHeader header) {
		this.header = header;
	}

	@Override
	public boolean isFileChannelData() {
		return true;
	}
}
