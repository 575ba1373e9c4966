/*
 * Bridges Java to the native chord library. The instance methods declared native pass an integer
 * agent handle into the library, and the callback methods below turn an agent handle plus event
 * fields into an Android Message for the Handler registered under that handle. Each callback looks
 * the Handler up in a static registry that setHandler fills and removeHandler empties, so a
 * Handler must be registered before events for that handle can be delivered; events for an
 * unregistered handle are dropped. Payloads are wrapped in ChannelEvent, DataEvent or FileEvent
 * objects, and native file and leave codes are translated before posting.
 */
package com.samsung.android.sdk.chord;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.sdk.chord.event.ChannelEvent;
import com.samsung.android.sdk.chord.event.DataEvent;
import com.samsung.android.sdk.chord.event.FileEvent;

class ChordAgent {
	/**
	 * Registry shared by every ChordAgent instance and keyed by agent handle; calling setHandler
	 * again for the same handle replaces the earlier Handler.
	 */
	private static SparseArray<Handler> handlers;
	
	static {
		// Runs once when the class is first loaded, so the native library is in place before any
		// native method here can be called; if loading fails the class cannot initialize.
		System.loadLibrary("chord-v2.0");
		handlers = new SparseArray<Handler>();
	}
	
	/**
	 * Until this runs for a handle, every callback for that handle returns without sending
	 * anything.
	 */
	public static void setHandler(int agentHandle, Handler handler) {
		handlers.put(agentHandle, handler);
	}
	
	/**
	 * After removal, callbacks for the handle are dropped, but Messages already queued on the old
	 * Handler stay queued.
	 */
	public static void removeHandler(int agentHandle) {
		handlers.remove(agentHandle);
	}
	
	/**
	 * Public native lifecycle calls; all of them except ChordCreateAgent and getNICList take the
	 * agent handle that also keys the Handler registry.
	 */
	public native int ChordCreateAgent(String networkInterface);
	public native boolean ChordReleaseAgent(int agentHandle);
	public native boolean ChordStartAgent(int agentHandle);
	public native boolean ChordStopAgent(int agentHandle);
	public native String[] getNICList();
	public native boolean setTmpPath(int agentHandle, String path);	
	
	native int getDiscoveryPortNumber(int agentHandle);
	native String getVersion();
	native void setUdpFramework(int agentHandle, boolean enabled);
	native void setSmartDiscovery(int agentHandle, boolean enabled);
	native void setLivenessTimeout(int agentHandle, long timeout);
	native void setNodeExpiry(int agentHandle, boolean enabled);
	native void setConnectivityState(int agentHandle, int state);
	native boolean setSendFileLimit(int agentHandle, int limit);
	native int joinChannel(int agentHandle, String channelName);
	native int leaveChannelEx(int agentHandle, String channelName);
	native void resetSmartDiscoveryPeriod(int agentHandle);
	native void setMultiHopDiscovery(int agentHandle, boolean enabled);
	/**
	 * Both file-sending natives declare a checked Exception, so every caller must catch or rethrow
	 * it.
	 */
	native String shareFile(int agentHandle, String channelName, String destinationNode, String description, String filePath, long fileSize) throws Exception;
	native String multishareFiles(int agentHandle, String channelName, String destinationNode, String description, String[] fileNames, long fileSizes) throws Exception;
	native String getDiscoveryIP(int agentHandle);
	native int sendData(int agentHandle, String channelName, String destinationNode, String payloadType, byte[][] data);
	/**
	 * Returns a UdpDataInfo pairing a send status with a request id, rather than a bare int.
	 */
	native UdpDataInfo udpSendData(int agentHandle, String channelName, String destinationNode, int destinationPortNumber,
			boolean reliability, String payloadType, byte[][] data, String description);
	native void setUdpDiscover(int agentHandle, boolean enabled);
	native boolean setSecureMode(int agentHandle, boolean secureMode);
	native int acceptFile(int agentHandle, String channelName, String fileToken, long numericId, int session, long fileSize);
	native int multiacceptFiles(int agentHandle, String channelName, String fileToken, long numericId, int session, long fileSize);
	native int rejectFile(int agentHandle, String channelName, String fileToken);
	native int multirejectFiles(int agentHandle, String channelName, String fileToken);
	native int cancelFile(int agentHandle, String channelName, String fileToken);
	native int multicancelFiles(int agentHandle, String channelName, String fileToken);
	native int getChordAgentState();
	native String getNodeIpAddress(int agentHandle, String channelName, String node);
		
	/**
	 * Posts message code 3000 with the discovery IP string as its obj; sendMessage only enqueues
	 * it, so the Handler runs it later on its own Looper thread, not on the calling thread.
	 */
	void onAgentStartedCB(int agentHandle, String discoveryIP) {
		Log.d("chord_jni", "onAgentStartedCB]]" + agentHandle + ":" + discoveryIP);
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3000, discoveryIP);
		handler.sendMessage(msg);		
	}
	
	/**
	 * Posts code 3001 with no payload.
	 */
	void onAgentStoppedCB(int agentHandle) {
		Log.d("chord_jni", "onAgentStoppedCB]]" + agentHandle);
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3001, null);
		handler.sendMessage(msg);		
	}

	/**
	 * The Handler receives code 3004 with no payload, so it cannot tell which of the four accepted
	 * error codes occurred; that code appears only in the log line.
	 */
	void onNotifyServiceErrorCB(int agentHandle, int errorCode) {
		Log.d("chord_jni", "**** onNotifyServiceErrorCB (" + errorCode + ")");
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		// Only these service errors are reported to the handler
		switch (errorCode) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
				break;
			default:
				return;
		}
		handlers.get(agentHandle).sendEmptyMessage(3004);		
	}
	
	/**
	 * Log-only callbacks: discovery failures and peer presence changes reach no Handler.
	 */
	void onDiscoveryFailedCB(int agentHandle, String networkInterface, String serverIP, int serverPort, int errorCode) {
		Log.d("chord_jni", "**** onDiscoveryFailedCB [" + networkInterface + "] [" + serverIP + ":" + serverPort + "] [" + errorCode + "]");
	}
	
	void onChordPeersCB(int agentHandle) {
		Log.d("chord_jni", "**** onChordPeersCB");
	}
	
	void onChordNoPeersCB(int agentHandle) {
		Log.d("chord_jni", "**** onChordNoPeersCB");
	}
	
	/**
	 * Posts code 3101 with a ChannelEvent holding the channel and the joining node.
	 */
	void onJoinedEventCB(int agentHandle, String node, String channelName) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3101, new ChannelEvent(channelName, node));
		handler.sendMessage(msg);		
	}

	/**
	 * Posts code 3102 after translating the native reason, so 7002 arrives as 2101 and an unknown
	 * value such as 7009 arrives as -1.
	 */
	void onLeaveEventCB(int agentHandle, String node, String channelName, int reason) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3102, new ChannelEvent(channelName, node, convtNodeLeaveReason(reason)));
		handler.sendMessage(msg);		
	}

	/**
	 * Posts code 3200 with a DataEvent of channel, sender node, token and payload chunks.
	 */
	void onDataReceivedCB(int agentHandle, String node, String channelName, String fileToken, byte[][] data) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3200, new DataEvent(channelName, node, fileToken, data));
		handler.sendMessage(msg);
	}
	
	/**
	 * Like code 3200, but posts 3201 and the DataEvent also carries the sender's address.
	 */
	void onUdpDataReceivedCB(int agentHandle, String node, String channelName, String fileToken, String nodeAddress, byte[][] data) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3201,new DataEvent(channelName, node, fileToken, nodeAddress, data));
		handler.sendMessage(msg);
	}
	
	/**
	 * Posts code 3202 with a three-field DataEvent and no payload.
	 */
	void onUdpDataDeliveredCB(int agentHandle, String node, String channelName, String fileToken) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3202, new DataEvent(node, channelName, fileToken));
		handler.sendMessage(msg);
	}

	/**
	 * Single-file events share one FileEvent shape: zeros fill the progress fields an event does
	 * not report, -1 fills the error slot that the failure callbacks set from convtErrorCode, and
	 * null stands for a missing file path. This notice, code 3300, carries only the offered file's
	 * details.
	 */
	void onFileNotifiedCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, String ipaddress, long fileSize, String dir) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3300,
				new FileEvent(channelName, node, fileToken, fileName, fileDescription, ipaddress, fileSize, 0, 0, -1, null));
		handler.sendMessage(msg);		
	}
	
	/**
	 * Code 3301 fills the received-bytes slot and leaves the sent slot at 0.
	 */
	void onChunkReceivedCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, String ipaddress, long fileSize, long receivedSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3301,
				new FileEvent(channelName, node, fileToken, fileName, fileDescription, ipaddress, fileSize, receivedSize, 0, -1, null));
		handler.sendMessage(msg);		
	}
	
	/**
	 * Code 3302 is the only single-file event that passes a file path.
	 */
	void onFileReceivedCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, String ipaddress, long fileSize, String filePath) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3302,
				new FileEvent(channelName, node, fileToken, fileName, fileDescription, ipaddress, fileSize, 0, 0, -1, filePath));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3306 passes zero sizes and translates the native code, so 5006 arrives as
	 * ERROR_FILE_TIMEOUT (2005).
	 */
	void onFileFailedCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, int errorCode) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3306,
				new FileEvent(channelName, node, fileToken, fileName, null, fileDescription, 0, 0, 0, convtErrorCode(errorCode), null));
		handler.sendMessage(msg);
	}

	/**
	 * Code 3304 fills both progress slots, with the notified size first and the sent size second.
	 */
	void onChunkSentCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, String ipaddress, long fileSize, long notifiedSize, long sentSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3304,
				new FileEvent(channelName, node, fileToken, fileName, fileDescription, ipaddress, fileSize, notifiedSize, sentSize, -1, null));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3305 reports a completed send with no progress values.
	 */
	void onFileSentCB(int agentHandle, String node, String channelName, String fileToken, String fileName, String fileDescription, String ipaddress, long fileSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;

		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3305,
				new FileEvent(channelName, node, fileToken, fileName, fileDescription, ipaddress, fileSize, 0, 0, -1, null));
		handler.sendMessage(msg);
	}
	
	/**
	 * Multi-file events use the longer FileEvent constructor, which appends the source node and
	 * the file count; the multi-file name goes in the slot that single-file events use for the
	 * file token. Code 3320 announces the batch.
	 */
	void onMultiFileNotifiedCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, String destinationNodeName, int fileCount, long fileSize, String filePath) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3320,
				new FileEvent(channelName, node, multiFileName, null, destinationNodeName, null, fileSize, 0, 0, -1, null, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3321 puts dataSize in the first progress slot.
	 */
	void onMultiChunkReceivedCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, String destinationNodeName, int fileCount, long fileSize, long dataSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3321,
				new FileEvent(channelName, node, multiFileName, null, destinationNodeName, null, fileSize, dataSize, 0, -1, null, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3322 is the only multi-file event that passes the file path.
	 */
	void onMultiFileReceivedCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, String destinationNodeName, int fileCount, long fileSize, String filePath) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3322,
				new FileEvent(channelName, node, multiFileName, null, destinationNodeName, null, fileSize, 0, 0, -1, filePath, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}

	/**
	 * Code 3326 passes zero sizes and translates the error the same way single-file failures do.
	 */
	void onMultiFileFailedCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, int fileCount, int errorCode) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3326,
				new FileEvent(channelName, node, multiFileName, null, null, null, 0, 0, 0, convtErrorCode(errorCode), null, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3324 fills both progress slots with dataSize and transferSize.
	 */
	void onMultiChunkSentCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, String destinationNodeName, int fileCount, long fileSize, long dataSize, long transferSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3324,
				new FileEvent(channelName, node, multiFileName, null, destinationNodeName, null, fileSize, dataSize, transferSize, -1, null, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3325 carries no progress values.
	 */
	void onMultiFileSentCB(int agentHandle, String node, String channelName, String multiFileName, String sourceNodeName, String destinationNodeName, int fileCount, long fileSize) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;
		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3325,
				new FileEvent(channelName, node, multiFileName, null, destinationNodeName, null, fileSize, 0, 0, -1, null, sourceNodeName, fileCount));
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 3327 leaves the token slot null, moves the multi-file name to the source-node position
	 * and passes -1 as the file count; errorCode 0 maps to ERROR_NONE, so a successful finish is
	 * also reported through the error slot.
	 */
	void onMultiFileFinishedCB(int agentHandle, String node, String channelName, String multiFileName, int errorCode) {
		if (handlers == null || handlers.get(agentHandle) == null)
			return;

		Handler handler = handlers.get(agentHandle);
		Message msg = handler.obtainMessage(3327,
				new FileEvent(channelName, node, null, null, null, null, 0, 0, 0, convtErrorCode(errorCode), null, multiFileName, -1));
		handler.sendMessage(msg);
	}	
	
	// Maps native file transfer results to StatusListener error codes
	int convtErrorCode(int errorCode) {
		int ret;
		// 5002 and 5007 both map to ERROR_FILE_NO_RESOURCE (2004), 0 maps to ERROR_NONE (2006),
		// and any unlisted code, such as 5001, falls to ERROR_FILE_SEND_FAILED (2000), so the
		// result always lies between 2000 and 2006.
		switch (errorCode) {
		case 5011:
			ret = SchordChannel.StatusListener.ERROR_FILE_REJECTED;
			break;
		case 5012:
			ret = SchordChannel.StatusListener.ERROR_FILE_CANCELED;
			break;
		case 5003:
			ret = SchordChannel.StatusListener.ERROR_FILE_CREATE_FAILED;
			break;
		case 5002:
		case 5007:
			ret = SchordChannel.StatusListener.ERROR_FILE_NO_RESOURCE;
			break;
		case 5006:
			ret = SchordChannel.StatusListener.ERROR_FILE_TIMEOUT;
			break;
		case 0:
			ret = SchordChannel.StatusListener.ERROR_NONE;
			break;
		default:
			ret = SchordChannel.StatusListener.ERROR_FILE_SEND_FAILED;
			break;
		}
		return ret;
	}
		
	/**
	 * Result type of udpSendData, holding the send status and a request id; its fields are public
	 * and mutable, and each construction writes a debug log line.
	 */
	static class UdpDataInfo {
		public int sendStatus;
		public String reqId;
		
		UdpDataInfo(int status, String id) {
			Log.d("chord_jni", "**** UdpDataInfo : status: " + status + " ireqId: " + id);
			sendStatus = status;
			reqId = id;
		}
	}

	/**
	 * Translates native leave codes 7001 to 7003 into 2100 to 2102 in that order; any other code
	 * is logged and returns -1, and onLeaveEventCB still posts that -1.
	 */
	int convtNodeLeaveReason(int errorCode) {
		int ret;
		switch (errorCode) {
		case 7001:
			ret = 2100;
			break;
		case 7002:
			ret = 2101;
			break;
		case 7003:
			ret = 2102;
			break;
		default:
			Log.d("chord_jni", "**** convtNodeLeaveReason : invalid reason(" + errorCode + ")");
			ret = -1;
			break;
		}
		return ret;
	}
}
