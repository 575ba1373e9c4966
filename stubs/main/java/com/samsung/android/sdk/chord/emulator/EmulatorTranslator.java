// Stands in for the vendor SDK's chord.emulator.EmulatorTranslator, which is not in the tree and can't be had. Written
// from its caller: SchordManager starts it (a Thread) only on a device whose brand starts with "generic", and closes
// and interrupts it on stop. Here it has no work of its own.
package com.samsung.android.sdk.chord.emulator;

import android.content.Context;

public class EmulatorTranslator extends Thread {
	public EmulatorTranslator(Context context) {
		super("EmulatorTranslator");
	}

	public void close() {
	}
}
