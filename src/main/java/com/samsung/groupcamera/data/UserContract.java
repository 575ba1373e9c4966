/*
 * Defines the shared names for the user table: the authority and path that make up CONTENT_URI,
 * the column keys, and the column indexes. Each COLUMN_ID constant equals its key's position in
 * PROJECTION, so cursors built with PROJECTION can be read by these indexes without looking up
 * column names.
 */
package com.samsung.groupcamera.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class UserContract {

	public static final String AUTHORITY = "com.samsung.groupcamera.userprovider";
	public static final String PATH_NAME = "user";

	public static final Uri CONTENT_URI = Uri
			.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + PATH_NAME);

	public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_STATUS = "status";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_DEVICE_MAC = "device_mac";

	public static final int COLUMN_ID_ID = 0;
	public static final int COLUMN_ID_NAME = 1;
	public static final int COLUMN_ID_EMAIL = 2;
	public static final int COLUMN_ID_IMAGE = 3;
	public static final int COLUMN_ID_STATUS = 4;
	public static final int COLUMN_ID_DEVICE_ID = 5;
	public static final int COLUMN_ID_DEVICE_MAC = 6;

	public static final String STATUS_READY = "ready";
	public static final String STATUS_START_RECORDING = "start_recording";

	public static final String[] PROJECTION = { KEY_ID, KEY_NAME, KEY_EMAIL, KEY_IMAGE, KEY_STATUS,
			KEY_DEVICE_ID, KEY_DEVICE_MAC };

}
