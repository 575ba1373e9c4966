/*
 * Asks for a file by its bare name only, so a header path /sdcard/a.jpg is sent as a.jpg.
 */
package com.samsung.ssl.chordservice.data;

import java.io.File;

public class RequestFile extends Data {
	public final String file;
	private static final long serialVersionUID = 1L;

	public RequestFile(FileHeader header){
		file = new File(header.getFilePath()).getName();
	}

	@Override
	public boolean isFileChannelData(){
		return true;
	}
}
