// Stands in for the vendor SDK's chord.event.DataEvent, which is not in the tree and can't be had. Written from its
// callers: ChordAgent builds it for received and delivered data, ChordChannelImpl reads it.
package com.samsung.android.sdk.chord.event;

public class DataEvent extends ChannelData {
	public String node;
	public String payloadType;
	public byte[][] payload;
	public String sessionName;
	public String reqId;

	public DataEvent(String channelName, String node, String payloadType, byte[][] payload) {
		this(channelName, node, payloadType, null, payload);
	}

	public DataEvent(String channelName, String node, String payloadType, String sessionName, byte[][] payload) {
		super(channelName);
		this.node = node;
		this.payloadType = payloadType;
		this.sessionName = sessionName;
		this.payload = payload;
	}

	// the delivery notice: ChordAgent passes the node first, then the channel
	public DataEvent(String node, String channelName, String reqId) {
		super(channelName);
		this.node = node;
		this.reqId = reqId;
	}
}
