/*
 * Callback for incoming data, given either as raw bytes with their sending User or as a Data
 * object.
 */
package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.Data;
import com.samsung.ssl.chordservice.data.User;

public interface DataReceivedListener {
	public void onReceivedData(User user, byte[] data);
	public void onReceivedData(Data data);
}
