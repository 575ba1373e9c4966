/*
 * Defines the contract for a joined channel: sending data, UDP data, single files and file batches
 * to one node or to every node, and accepting, rejecting or cancelling incoming transfers.
 * StatusListener is the matching callback side, with one method for each transfer stage. Its
 * ERROR_ constants are the values that ChordAgent.convtErrorCode produces from native results.
 */
package com.samsung.android.sdk.chord;

import java.io.FileNotFoundException;
import java.util.List;

public interface SchordChannel {
	public void sendData(String toNode, String filter, byte[][] data);

	public void sendDataToAll(String filter, byte[][] data);
	
	/**
	 * Unlike sendData, the UDP variants return a String and declare unchecked exceptions for bad
	 * state, bad arguments and other runtime failures.
	 */
	public String sendUdpData(String toNode, int port, boolean reliability, String filter, byte[][] data, String description) throws IllegalStateException, IllegalArgumentException, RuntimeException;

	public String sendUdpDataToAll(int port, boolean reliability, String filter, byte[][] data, String description) throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	public String getNodeIpAddress(String node);

	public String getName();
	public List<String> getJoinedNodeList();
	
	/**
	 * The file-sending methods declare FileNotFoundException, a checked exception that every
	 * caller must handle.
	 */
	public String sendFile(String nodeId, String name, String uri, int flags) throws FileNotFoundException;
	
	public String sendMultiFiles(String nodeId, String multiName, List<String> filePathList, int flags) throws FileNotFoundException;
	
	/**
	 * Single-file and multi-file transfers are controlled through separate method sets, each keyed
	 * by a String parameter.
	 */
	public void acceptFile(String fileId, int id, int flags, long startTime);
	public void rejectFile(String fileId);
	public void cancelFile(String fileId);
	
	public void acceptMultiFiles(String multiFileId, int id, int flags, long startTime);
	public void rejectMultiFiles(String multiFileId);
	public void cancelMultiFiles(String multiFileId);
	
	public boolean isSecureChannel();
	
	public interface StatusListener {
		/**
		 * The codes run from 2000 to 2006; ChordAgent maps native 0 to ERROR_NONE, 5011 to
		 * ERROR_FILE_REJECTED and any unlisted native code to ERROR_FILE_SEND_FAILED, so
		 * ERROR_NONE can appear in the same slot that carries failure codes.
		 */
		public static final int ERROR_FILE_SEND_FAILED = 2000;
		public static final int ERROR_FILE_REJECTED = 2001;
		public static final int ERROR_FILE_CANCELED = 2002;
		public static final int ERROR_FILE_CREATE_FAILED = 2003;
		public static final int ERROR_FILE_NO_RESOURCE = 2004;
		public static final int ERROR_FILE_TIMEOUT = 2005;
		public static final int ERROR_NONE = 2006;

		public void onDataReceived(String fromNode, String channelName,
				String payloadType, byte[][] data);

		public void onUdpDataReceived(String fromNode, String channelName,
				String payloadType, byte[][] data, String description);

		public void onUdpDataDelivered(String toNode, String channelName,
				String payloadType);

		public void onNodeJoined(String fromNode, String channelName);

		public void onNodeLeft(String fromNode, String channelName);

		/**
		 * Single-file callbacks, one for each stage: announcement, completion and chunk progress
		 * on the receiving side, completion and chunk progress on the sending side, and failure
		 * with an int reason.
		 */
		public void onFileWillReceive(String fromNode, String channelName, String fileId, String name, String filePath, String contentType, long totalSize);
		public void onFileReceived(String fromNode, String channelName, String fileId, String name, String filePath, String contentType, long totalSize, String destination);
		public void onFileFailed(String fromNode, String channelName, String fileId, String name, String contentType, int errorReason);
		public void onFileChunkReceived(String fromNode, String channelName, String fileId, String name, String filePath, String contentType, long totalSize, long dataSize);
		public void onFileSent(String toNode, String channelName, String fileId, String name, String filePath, String contentType);
		public void onFileChunkSent(String toNode, String channelName, String fileId, String name, String filePath, String contentType, long totalSize, long dataSize, long transferredSize);
		
		/**
		 * The multi-file callbacks mirror the single-file set, add a file count to most stages,
		 * and add onMultiFilesFinished for the batch as a whole.
		 */
		public void onMultiFilesWillReceive(String fromNode, String channelName, String fileId, String multiFileId, int numberOfFiles, String contentType, long totalSize);
		public void onMultiFilesReceived(String fromNode, String channelName, String fileId, String multiFileId, int numberOfFiles, String contentType, long totalSize, String destination);
		public void onMultiFilesFailed(String fromNode, String channelName, String fileId, String multiFileId, int numberOfFiles, int errorReason);
		public void onMultiFilesChunkReceived(String fromNode, String channelName, String fileId, String multiFileId, int numberOfFiles, String contentType, long totalSize, long dataSize);
		public void onMultiFilesFinished(String fromNode, String channelName, String multiFileId, int errorReason);
		public void onMultiFilesSent(String toNode, String channelName, String fileId, String multiFileId, int numberOfFiles, String contentType);
		public void onMultiFilesChunkSent(String toNode, String channelName, String fileId, String multiFileId, int numberOfFiles, String contentType, long totalSize, long dataSize, long transferredSize);
	}	
}
