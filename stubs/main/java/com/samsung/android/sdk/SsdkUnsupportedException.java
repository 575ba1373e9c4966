// Stands in for the vendor SDK's SsdkUnsupportedException, which is not in the tree and can't be had. Written from its
// callers: Schord throws it with a message and a type, and the callers read only getMessage().
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public SsdkUnsupportedException(String message, int type) {
		super(message);
	}
}
