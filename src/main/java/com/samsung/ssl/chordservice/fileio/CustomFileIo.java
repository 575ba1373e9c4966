package com.samsung.ssl.chordservice.fileio;

import com.samsung.ssl.chordservice.listeners.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves one file's bytes between streams and storage; getStreamLength supplies the total that
 * progress is reported against.
 */
public interface CustomFileIo {
	/**
	 * Read from stream and save a file in the file system.
	 * @param inputStream
	 * @param listener
	 * @throws IOException
	 */
	public void saveInputStream(InputStream inputStream, ProgressListener listener) throws IOException;
	
	/**
	 * Read from stream and save a file in the file system.
	 * @param inputStream
	 * @param listener
	 * @param length
	 * @throws IOException
	 */
	public void saveInputStream(InputStream inputStream, ProgressListener listener, long length) throws IOException;
	
	/**
	 * Write to stream.
	 * @param outputStream
	 * @param listener
	 * @throws IOException
	 */
	public void writeOutputStream(OutputStream outputStream, ProgressListener listener) throws IOException;
	
	/**
	 * 
	 * @return streams total length. Used with progress listeners.
	 */
	public long getStreamLength();
}
