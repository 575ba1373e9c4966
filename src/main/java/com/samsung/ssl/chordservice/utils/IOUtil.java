package com.samsung.ssl.chordservice.utils;

import android.content.Context;
import android.net.Uri;

import com.samsung.ssl.mediarenderer.MediaDuration;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * A collection of I/O utility functions to ease common I/O operations.
 */
public class IOUtil {
	/**
	 * Reads an arbitrary long value off an input stream
	 * 
	 * @param is - input stream to read long from
	 */
	public static long readLong(InputStream is) throws IOException {
		// Decodes 8 bytes big-endian, the ByteBuffer default, matching writeLong; bytes 00 00 00
		// 00 00 00 01 00 give 256.
		byte[] buffer = new byte[8];
		new DataInputStream(is).readFully(buffer);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		return bb.getLong();
	}

	/**
	 * Writes an arbitrary long value to an output stream
	 * 
	 * @param os - output stream to write long to
	 * @param value - long to write to stream
	 */
	public static void writeLong(OutputStream os, long value) throws IOException {
		// Big-endian, so 1 is written as seven 00 bytes followed by 01.
		byte[] buffer = new byte[8];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.putLong(value);
		os.write(buffer);
	}

	/**
	 * Reads an arbitrary integer value off an input stream
	 * 
	 * @param is - input stream to read int from
	 */
	public static int readInt(InputStream is) throws IOException {
		// Decodes 4 bytes big-endian, matching writeInt.
		byte[] buffer = new byte[4];
		new DataInputStream(is).readFully(buffer);
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		return bb.getInt();
	}

	/**
	 * Writes an arbitrary int value to an output stream
	 * 
	 * @param os - output stream to write int to
	 * @param value - int to write to stream
	 */
	public static void writeInt(OutputStream os, int value) throws IOException {
		byte[] buffer = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.putInt(value);
		os.write(buffer);
	}

	/**
	 * Writes an arbitrary string value to an output stream
	 * 
	 * @param os - output stream to write String to
	 * @param value - String to write to stream
	 */
	public static void writeString(OutputStream os, String value) throws IOException {
		// The prefix is the byte count in the platform default charset, not the char count; "abc"
		// writes 00 00 00 03 and then 3 bytes.
		byte[] buffer = value.getBytes();
		writeInt(os, buffer.length);
		os.write(buffer);
	}

	/**
	 * Writes an arbitrary InputStream value to an output stream
	 * 
	 * @param os - output stream to write InputStream to
	 * @param is - InputStream to source. InputStream is NOT closed.
	 */
	public static void writeStream(OutputStream os, InputStream is) throws IOException {
		// Copies in FILE_BLOCK_SIZE chunks until read returns 0 or -1; os is neither flushed nor
		// closed.
		byte[] buf = new byte[ChordServiceConstants.FILE_BLOCK_SIZE];
		int len;
		while ((len = is.read(buf)) > 0)
			os.write(buf, 0, len);
	}

	/**
	 * Silently closes apparent closeables, ignoring any possible IOExceptions that may occur on
	 * close.
	 * 
	 * @param resources
	 */
	public static void closeQuietly(Closeable... resources) {
		for (Closeable res : resources) {
			// Null entries are skipped so callers can pass resources that were never opened.
			if (res == null) continue;
			try {
				res.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Converts a URI to a File object, if applicable.
	 * 
	 * @param uri The Uri to convert.
	 * @return A File object if applicable.
	 */
	public static File getFile(Uri uri) {
		return getFile(uri.toString());
	}

	/**
	 * Converts a String to a File object, if applicable.
	 * 
	 * @param uri The String to convert.
	 * @return A File object if applicable.
	 */
	public static File getFile(String uri) {
		File returnFile = null;
		try {
			URI fileURI = URI.create(uri);
			returnFile = new File(fileURI);
		} catch (IllegalArgumentException e) {
			returnFile = new File(uri); // Fallback
		}
		return returnFile;
	}

	/**
	 * Looks up the length of a video file.
	 * 
	 * @param context The context to run the lookup in.
	 * @param file The video file.
	 * @return The length in milliseconds, or -1 if it cannot be found.
	 */
	public static long getDuration(Context context, File file) {
		return new MediaDuration(file.getAbsolutePath(), context,
				context.getCacheDir().getAbsolutePath()).getDuration();
	}

}
