// Stands in for the vendor SDK's chord.event.FileEvent, which is not in the tree and can't be had. Written from its
// callers: ChordAgent builds it for file and multi-file events, ChordChannelImpl hands its fields to the listener.
package com.samsung.android.sdk.chord.event;

public class FileEvent extends ChannelData {
	public String node;
	public String exchangeId;
	public String fileName;
	public String fileType;
	public String hash;
	public long fileSize;
	public long offset;
	public long chunkSize;
	public int reason;
	public String tmpFilePath;
	public String taskId;
	public int index;

	public FileEvent(String channelName, String node, String exchangeId, String fileName, String fileType, String hash,
			long fileSize, long offset, long chunkSize, int reason, String tmpFilePath) {
		super(channelName);
		this.node = node;
		this.exchangeId = exchangeId;
		this.fileName = fileName;
		this.fileType = fileType;
		this.hash = hash;
		this.fileSize = fileSize;
		this.offset = offset;
		this.chunkSize = chunkSize;
		this.reason = reason;
		this.tmpFilePath = tmpFilePath;
	}

	public FileEvent(String channelName, String node, String exchangeId, String fileName, String fileType, String hash,
			long fileSize, long offset, long chunkSize, int reason, String tmpFilePath, String taskId, int index) {
		this(channelName, node, exchangeId, fileName, fileType, hash, fileSize, offset, chunkSize, reason, tmpFilePath);
		this.taskId = taskId;
		this.index = index;
	}
}
