// Stands in for the vendor SDK's base interface (com.samsung.android.sdk.SsdkInterface), which is not in the tree and
// can't be had. Written from its one implementer, chord.Schord.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
	void initialize(Context context) throws SsdkUnsupportedException;

	int getVersionCode();

	String getVersionName();

	boolean isFeatureEnabled(int type);
}
