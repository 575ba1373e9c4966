/*
 * A payload-free message whose type alone signals that sharing stops.
 */
package com.samsung.ssl.chordservice.data;

public class StopSharing extends Data {
	private static final long serialVersionUID = 1L;

}
