// Stands in for the vendor SDK's chord.event.ChannelData, which is not in the tree and can't be had. Written from its
// callers: SchordManager casts every channel event to it and routes the event by getName(), the channel's name.
package com.samsung.android.sdk.chord.event;

public class ChannelData {
	private final String name;

	public ChannelData(String channelName) {
		this.name = channelName;
	}

	public String getName() {
		return name;
	}
}
