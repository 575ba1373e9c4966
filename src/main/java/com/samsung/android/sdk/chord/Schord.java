/*
 * Provides the initialization gate and version reporting for the chord SDK: initialize sets a
 * process-wide flag after a vendor check, and isInitialized exposes that flag.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.util.Locale;

public class Schord implements SsdkInterface {
	private static boolean initialized = false;
	
	@Override
	public void initialize(Context context) throws SsdkUnsupportedException {
		if (context != null) {
			// A null context skips all of this, so the flag stays unchanged and nothing is thrown;
			// otherwise the check passes for a matching vendor or for a brand starting with
			// generic, compared after lowercasing with Locale.US.
			if (!SsdkVendorCheck.isSamsungDevice() && !Build.BRAND.toLowerCase(Locale.US).startsWith("generic")) {
				throw new SsdkUnsupportedException("Vendor is not SAMSUNG!", 0);
			} else {
				initialized = true;
			}
		}
		
	}

	@Override
	public int getVersionCode() {
		return 1;
	}

	@Override
	public String getVersionName() {
		return "2.0.0_20140219_415007";
	}

	@Override
	public boolean isFeatureEnabled(int type) {
		return false;
	}
	
	static boolean isInitialized() {
		return initialized;
	}
	
	static String getVersionString() {
		return "2.0.0_20140219_415007";
	}
}
