package com.samsung.ssl.chordservice.listeners;

/***
 * Download or upload progress.
 */
public interface ProgressListener {

	/**
	 * Download or upload progress
	 * @param downloadedSoFar
	 * @param endValue
	 */
	public void onProgress(long downloadedSoFar, long endValue);
}
