package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.FileHeader;

/**
 * downloadedSoFar is a running total; onFileReceived follows once the whole file is in.
 */
public interface IncomingFileListener {

	/**
	 * When an incoming file header is received.
	 * @param fileHeader
	 */
	public void onFileHeaderReceived(FileHeader fileHeader);

	/**
	 * As a file is being downloaded.
	 * @param fileHeader
	 * @param downloadedSoFar
	 * @param totalFileSize
	 */
	public void onFileChunkReceived(FileHeader fileHeader, long downloadedSoFar, long totalFileSize);

	/**
	 * When the complete file has been received.
	 * @param file
	 */
	public void onFileReceived(FileHeader file);
	
	/**
	 * When a file is automatically being downloaded.
	 * @param file
	 */
	public void onFileAutomaticallyStartedDownloading(FileHeader file);
}
