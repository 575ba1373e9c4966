/*
 * Tells a peer whether the transfer of the given file header succeeded; isFileChannelData returns
 * true for it.
 */
package com.samsung.ssl.chordservice.data;

public class FileTransferCompleted extends Data {
	public final FileHeader header;
	public final boolean success;
	private static final long serialVersionUID = 1L;

	public FileTransferCompleted(FileHeader header, boolean wasSuccess){
		success = wasSuccess;
		this.header = header;
	}

	@Override
	public boolean isFileChannelData(){
		return true;
	}
}
