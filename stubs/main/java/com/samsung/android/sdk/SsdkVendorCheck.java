// Stands in for the vendor SDK's SsdkVendorCheck, which is not in the tree and can't be had. Written from its callers
// (Schord, GroupCamera): it answers from the device's maker, as the phone reports it in Build.MANUFACTURER.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {
	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
