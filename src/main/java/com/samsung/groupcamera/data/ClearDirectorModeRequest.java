/*
 * Message type with no fields, so only its class carries meaning to the receiver.
 */
package com.samsung.groupcamera.data;

import com.samsung.ssl.chordservice.data.Data;

public class ClearDirectorModeRequest extends Data {
	private static final long serialVersionUID = 1L;
}
