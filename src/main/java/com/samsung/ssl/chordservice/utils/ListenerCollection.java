/*
 * An ArrayList of untyped objects with a fixed serialization version.
 */
package com.samsung.ssl.chordservice.utils;

import java.util.ArrayList;

public class ListenerCollection extends ArrayList<Object> {
	private static final long serialVersionUID = 4425949976314627501L;
}
