/*
 * Copies bytes between a File and caller-supplied streams in 60000-byte chunks, reporting the
 * running byte count to an optional ProgressListener after each chunk. saveInputStream moves data
 * from the given stream into the file, and writeOutputStream moves data from the file into the
 * given stream. The file side is opened through the protected create methods, which subclasses can
 * override, and both streams are closed in a finally block.
 */
package com.samsung.ssl.chordservice.fileio;

import com.samsung.ssl.chordservice.listeners.ProgressListener;
import com.samsung.ssl.chordservice.utils.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Default implementation for {@link CustomFileIo}.
 *
 */
public class IoStreamCopyWriter implements CustomFileIo {

	/**
	 * Null after the no-argument constructor, in which case getStreamLength reports 0.
	 */
	private File mFile;
	
	protected IoStreamCopyWriter() {
	    
	}
	
	public IoStreamCopyWriter(File file) {
		this.mFile = file;
	}
	
	@Override
	public void saveInputStream(InputStream inputStream,
			ProgressListener listener) throws IOException {
		// The end value is the target file's current length, so for a file that does not exist yet
		// the listener receives 0.
		saveInputStream(inputStream, listener, getStreamLength());
	}

	@Override
	public void saveInputStream(InputStream inputStream,
			ProgressListener listener, long fileLength) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		OutputStream os = null;
		long downloaded = 0;
		try {
			os = new BufferedOutputStream(createOutputStream());
			byte data[] = new byte[60000];
			int count;
			while ((count = bis.read(data)) != -1) {
				downloaded += count;
				if(listener != null) {
					// Reported before the chunk is written; with full reads a 150000-byte stream
					// reports 60000, 120000 and then 150000.
					listener.onProgress(downloaded, fileLength);
				}
				os.write(data, 0, count);
			}
			os.flush();
		} finally {
			IOUtil.closeQuietly(os);
			// Also closes the caller's input stream, through the buffered wrapper.
			IOUtil.closeQuietly(bis);
		}
	}

	protected OutputStream createOutputStream() throws FileNotFoundException {
		return new FileOutputStream(mFile);
	}
	
	protected InputStream createInputStream() throws FileNotFoundException {
		return new FileInputStream(mFile);
	}

	@Override
	public void writeOutputStream(OutputStream outputStream, ProgressListener progressListener) throws IOException {
		long uploaded = 0;
		OutputStream out = null;
		InputStream inputStream = null;
		try {
			out = new BufferedOutputStream(outputStream);
			inputStream = new BufferedInputStream(createInputStream());
			int size;
			byte[] buffer = new byte[60000];
			// Stops on a read of 0 bytes as well as on end of stream.
			while((size = inputStream.read(buffer)) > 0) {
				out.write(buffer, 0, size);
				uploaded += size;
				if(progressListener != null) {
					progressListener.onProgress(uploaded, getStreamLength());
				}
			}
			out.flush();
		} finally {
			IOUtil.closeQuietly(inputStream);
			// Also closes the caller's output stream.
			IOUtil.closeQuietly(out);
		}
	}

	@Override
	public long getStreamLength() {
		if(mFile != null && mFile.exists()) {
			return mFile.length();
		} else {
			return 0;
		}
	}

}
