/*
 * Holds one numbered frame's bytes, read from a file or passed in, and writes them into a
 * per-index cache file located by VideoTrackProvider from the frame's name and index.
 * save(Context) skips writing when that cache file already exists, so repeated saves of the same
 * frame write only once.
 */
package com.samsung.groupcamera.data;

import android.content.Context;

import com.samsung.groupcamera.VideoTrackProvider;

import java.io.File;
import java.io.IOException;

public class FrameData extends SmallFileData {

	private static final long serialVersionUID = 1L;
	private String mName;
	public final long index;

	public FrameData(File fileName, String actualName, long index) throws IOException {
		super(fileName);
		// mName keys the cache file instead of the path read from; getFileName still returns the
		// read path.
		this.mName = actualName;
		this.index = index;
	}

	/**
	 * The frame is named after the given file, whose cache save(Context) writes it to.
	 */
	public FrameData(File fileName, byte[] bytes, long index) {
		super(fileName, bytes);
		this.mName = fileName.getPath();
		this.index = index;
	}

	public void save(Context context) throws IOException {
		File file = VideoTrackProvider.getCacheIndexFileName(context, new File(mName), index);
		if (!file.exists()) {
			save(file);
		}
	}

	@Override
	public String toString() {
		return "Frame " + new File(getFileName()).getName() + ":" + index;
	}

	@Override
	public boolean isFileChannelData() {
		return true;
	}

}
