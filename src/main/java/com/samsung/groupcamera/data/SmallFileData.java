/*
 * Holds a whole file's bytes in memory with its absolute path, so the content can travel as a Data
 * message and be written out elsewhere. The bytes come from a supplied buffer or from reading the
 * file fully at construction, and save copies them to any target file.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.ssl.chordservice.data.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SmallFileData extends Data {

	private static final long serialVersionUID = 1L;
	private byte[] mContents;
	private String mFilePath;

	public SmallFileData(File source, byte[] buffer) {
		// The buffer is stored as is, not copied, and getBuffer returns that same array.
		mContents = buffer;
		mFilePath = source.getAbsolutePath();
	}

	public SmallFileData(File file) throws IOException {
		mFilePath = file.getAbsolutePath();
		ByteArrayOutputStream bos = null;
		FileInputStream fis = null;
		try {
			bos = new ByteArrayOutputStream();
			fis = new FileInputStream(file);
			// Reads the entire file into memory; both streams are closed in finally even if
			// reading throws, and the exception still propagates.
			IOUtil.writeStream(bos, fis);
			mContents = bos.toByteArray();
		} finally {
			IOUtil.closeQuietly(fis);
			IOUtil.closeQuietly(bos);
		}
	}

	public String getFileName() {
		return mFilePath;
	}

	public void save(File targetFile) throws IOException {
		// Missing parent directories are created first; an existing target file is overwritten.
		targetFile.getParentFile().mkdirs();
		FileOutputStream fos = null;
		ByteArrayInputStream bis = null;
		try {
			fos = new FileOutputStream(targetFile);
			bis = new ByteArrayInputStream(mContents);
			IOUtil.writeStream(fos, bis);
		} finally {
			IOUtil.closeQuietly(fos);
			IOUtil.closeQuietly(bis);
		}
	}

	@Override
	public String toString() {
		return mFilePath;
	}

	public byte[] getBuffer() {
		return mContents;
	}

	@Override
	public boolean isFileChannelData() {
		return true;
	}

}
