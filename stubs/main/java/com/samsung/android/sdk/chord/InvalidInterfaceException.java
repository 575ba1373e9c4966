// Stands in for the vendor SDK's chord.InvalidInterfaceException, which is not in the tree and can't be had. Written
// from its callers: SchordManager.start throws it when the interface type is not available, SharingService catches it.
package com.samsung.android.sdk.chord;

public class InvalidInterfaceException extends Exception {
	public InvalidInterfaceException(String message) {
		super(message);
	}
}
