/*
 * A payload-free message whose type alone signals a time sync start.
 */
package com.samsung.ssl.chordservice.data;

public class StartTimesync extends Data {
	private static final long serialVersionUID = 1L;

}
