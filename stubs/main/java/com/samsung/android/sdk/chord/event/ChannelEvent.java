// Stands in for the vendor SDK's chord.event.ChannelEvent, which is not in the tree and can't be had. Written from its
// callers: ChordAgent builds it for a node joining or leaving a channel, ChordChannelImpl and SchordManager read it.
package com.samsung.android.sdk.chord.event;

public class ChannelEvent extends ChannelData {
	public String channelName;
	public String node;
	public int reason;

	public ChannelEvent(String channelName, String node) {
		this(channelName, node, 0);
	}

	public ChannelEvent(String channelName, String node, int reason) {
		super(channelName);
		this.channelName = channelName;
		this.node = node;
		this.reason = reason;
	}
}
