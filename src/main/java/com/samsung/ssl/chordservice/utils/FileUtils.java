package com.samsung.ssl.chordservice.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Utility class for common file operations.
 */
public class FileUtils {
	/**
	 * Copies a file to another file.
	 * 
	 * @param infile The path of the file copied out of.
	 * @param outfile The path of the file to copy into.
	 * @throws IOException
	 */
	public static void copyFile(String infile, String outfile) throws FileNotFoundException, IOException {
		// Closing the channels in the overload also closes these streams.
		FileInputStream inStream = new FileInputStream(infile);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(outfile);
		} catch (IOException e) {
			inStream.close();
			throw e;
		}
		copyFile(inStream, outStream);
	}
	
	/**
	 * Copies a file to another file using fast NIO and channels.
	 * 
	 * @param inputFile The input stream copied out of.
	 * @param outputFile The output stream to copy into.
	 * @throws IOException
	 */
	public static void copyFile(FileInputStream inputFile, FileOutputStream outputFile) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = inputFile.getChannel();
			outChannel = outputFile.getChannel();
			// Copies from offset 0 of the input file whatever the stream's current position; an
			// empty file transfers nothing.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			// Make sure the channels are closed.
			try {
				if (inChannel != null) inChannel.close();
			} finally {
				if (outChannel != null) outChannel.close();
			}
		}
	}
}
