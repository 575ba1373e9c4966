/*
 * A message with no payload of its own; its type alone carries the meaning.
 */
package com.samsung.ssl.chordservice.data;

public class RequestSharing extends Data {
	private static final long serialVersionUID = 1L;
}
