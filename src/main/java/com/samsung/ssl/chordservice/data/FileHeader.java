/*
 * Describes a file offered to peers. Its sender path, mime type, size and optional thumbnail are
 * serialized, while the local copy's location, custom I/O handler and transfer future are
 * transient and stay on this device. A receiver tracks the downloaded copy with setLocalPath and
 * move, and equality ties a header to both its path and its user's node.
 */
package com.samsung.ssl.chordservice.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.samsung.ssl.chordservice.fileio.CustomFileIo;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHeader extends Data {

	private static final long serialVersionUID = 1L;

	private String filePath;
	public final String mimeType;
	public long fileSize;
	private transient File mLocalPath;
	private transient CustomFileIo mCustomFileIo;
	public byte[] thumbnail;
	private transient Future<File> mFileTransfer;

	/**
	 * Copies only the file fields and clones the thumbnail array. The copy has no user or sender,
	 * its target starts at -1 from Data(), and its transfer future is unset.
	 */
	public FileHeader(FileHeader header){
		filePath = header.filePath;
		mimeType = header.mimeType;
		fileSize = header.fileSize;
		mLocalPath = header.mLocalPath;
		mCustomFileIo = header.mCustomFileIo;
		if(header.thumbnail != null){
			thumbnail = new byte[header.thumbnail.length];
			for(int i = 0; i < header.thumbnail.length; ++i){
				thumbnail[i] = header.thumbnail[i];
			}
		}
	}

	/**
	 * The size is read from the file at construction; a missing file gives 0.
	 */
	public FileHeader(String filePath, String mimeType){
		this.filePath = filePath;
		this.mimeType = mimeType;

		File f = new File(filePath);
		if(f.exists()){
			fileSize = f.length();
		}
		else{
			fileSize = 0;
		}
	}

	public FileHeader(String filePath, String mimeType, Bitmap thumb){
		this(filePath, mimeType);
		// store thumbnail as byte array
		if(thumb != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality 6 out of 100 keeps the thumbnail bytes small.
			thumb.compress(Bitmap.CompressFormat.JPEG, 6, baos);
			thumbnail = baos.toByteArray();
		}
	}

	/**
	 * After this constructor the thumbnail is never null: a null argument, a missing file or a
	 * read error all leave an empty array.
	 */
	public FileHeader(String filePath, String mimeType, File thumb){
		this(filePath, mimeType);
		byte[] bytesRead = new byte[0];
		if(thumb != null){
			if(thumb.exists()){
				InputStream is = null;
				try{
					is = new FileInputStream(thumb);
					bytesRead = new byte[(int) thumb.length()];
					is.read(bytesRead);

				} catch (IOException e) {
					Logging.Log(new Exception("Could not read thumbnail for transmission: " + e.getMessage()));
					bytesRead = new byte[0];
				}
				finally{
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {}
					}
				}
			}
			else{
				Logging.Log("Thumbnail does not exist, we can't send it!");
			}
		}
		thumbnail = bytesRead;
	}

	/**
	 * The size is refreshed only when the file exists; otherwise the previous value is kept.
	 */
	public void setLocalPath(String localPath){
		mLocalPath = new File(localPath);
		if(mLocalPath.exists()){
			fileSize = mLocalPath.length();
		}
	}

	public File getLocalFile(){
		return mLocalPath;
	}

	public boolean localFileExists() {
		return mLocalPath != null && mLocalPath.exists();
	}

	public boolean move(File path){
		return move(path.getAbsolutePath());
	}

	/**
	 * Returns false and leaves the local path unchanged when the current file is missing or the
	 * rename fails.
	 */
	public boolean move(String path){
		File targetPath = new File(path);
		boolean success = false;
		if(mLocalPath.exists()){
			if(mLocalPath.renameTo(targetPath)){
				setLocalPath(path);
				success = true;
			}
		}
		return success;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() { return fileSize; }

	public String getMimeType() {
		return mimeType;
	}

	public CustomFileIo getCustomFileIo() {
		return mCustomFileIo;
	}

	public void setCustomFileIo(CustomFileIo customFileIo) {
		mCustomFileIo = customFileIo;
	}

	/**
	 * Headers that are equal under equals share a path, so hashing the path alone stays consistent
	 * with equals.
	 */
	@Override
	public int hashCode() {
		return filePath.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof FileHeader) {
			FileHeader fh = (FileHeader) o;
			result = TextUtils.equals(filePath, fh.filePath) && TextUtils.equals(fh.getUser().getNode(), getUser().getNode());
		}
		return result;
	}

	@Override
	public boolean isFileChannelData(){
		return true;
	}

	/**
	 * For example, identifier u1 and path /sdcard/a.jpg give u1/sdcard/a.jpg; only the first slash
	 * is removed.
	 */
	public String getHeaderPath(){
		return getUser().getUniqueIdentifier() + "/" + getFilePath().replaceFirst("/","");
	}

	public void setFileTransfer(Future<File> fileTransfer) { mFileTransfer = fileTransfer;  }

	public Future<File> getFileTransfer() { return mFileTransfer; }

}
