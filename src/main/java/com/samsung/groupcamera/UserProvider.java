/*
 * Keeps users in memory as a list of ContentValues, one per device id, and serves them through the
 * content-provider calls. The bare user URI addresses the whole list, which delete clears and
 * query returns in full. A URI with one more segment addresses the user whose device id equals
 * that segment. insert skips duplicate device ids and, like a single-user delete, re-sorts the
 * list so this device comes first. Each change that affects at least one user notifies observers
 * of CONTENT_URI, where every returned cursor is registered.
 */
package com.samsung.groupcamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.samsung.groupcamera.data.UserContract;
import com.samsung.ssl.chordservice.utils.SelfInfo;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class UserProvider extends ContentProvider {

	private static final boolean DEBUG_USER_PROVIDER = false;
	private static final int USER_DIR = 0;
	private static final int USER_ITEM = 1;

	/**
	 * The bare path maps to USER_DIR and the path plus any one segment to USER_ITEM; other URIs
	 * give NO_MATCH.
	 */
	private static final UriMatcher sMatcher;

	static {
		sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sMatcher.addURI(UserContract.AUTHORITY, UserContract.PATH_NAME, USER_DIR);
		sMatcher.addURI(UserContract.AUTHORITY, UserContract.PATH_NAME + "/*", USER_ITEM);
	}

	/**
	 * A row's _ID in query is its index here, so ids shift when users are added or removed.
	 */
	private ArrayList<ContentValues> mUsers;

	/**
	 * Set in onCreate; sort() calls equals on it, so it must be set before any insert or delete.
	 */
	private String mCurrentDeviceId;

	public UserProvider() {
		mUsers = new ArrayList<ContentValues>();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		Logging.Log(DEBUG_USER_PROVIDER, "Deleting user: " + uri);
		int count = 0;
		switch (sMatcher.match(uri)) {
		case USER_DIR:
			count = mUsers.size();
			mUsers.clear();
			break;
		case USER_ITEM:
			ContentValues user = getUserValues(uri.getLastPathSegment());
			if (user != null && mUsers.remove(user)) {
				count = 1;
				sort();
			}
			break;
		}
		// Unmatched URIs and unknown device ids return 0 without notifying.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(UserContract.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Logging.Log(DEBUG_USER_PROVIDER, "Inserting user: " + uri);
		// Duplicates are judged by device id only; the given URI is returned whether or not the
		// user was added.
		if (getUserValues(values.getAsString(UserContract.KEY_DEVICE_ID)) == null) {
			mUsers.add(values);
			sort();
			getContext().getContentResolver().notifyChange(UserContract.CONTENT_URI, null);
		}
		return uri;
	}

	@Override
	public boolean onCreate() {
		SelfInfo selfInfo = SelfInfo.SelfInfoFactory.getInstance(getContext());
		mCurrentDeviceId = selfInfo.getUniqueIdentifier();
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logging.Log(DEBUG_USER_PROVIDER, "Query user: " + uri);
		MatrixCursor result = new MatrixCursor(UserContract.PROJECTION);
		// Registered on CONTENT_URI so the notifyChange calls in insert, delete and update reach
		// this cursor's observers.
		result.setNotificationUri(getContext().getContentResolver(), UserContract.CONTENT_URI);
		switch (sMatcher.match(uri)) {
		case USER_DIR:
			for (ContentValues user : mUsers) {
				addUserToCursor(result, user);
			}
			break;
		case USER_ITEM:
			// An unknown device id yields an empty cursor; null is returned only for URIs the
			// matcher does not know.
			addUserToCursor(result, getUserValues(uri.getLastPathSegment()));
			break;
		default:
			result = null;
		}
		return result;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Logging.Log(DEBUG_USER_PROVIDER, "Updating user: " + uri);
		int count = 0;
		switch (sMatcher.match(uri)) {
		// Only status and image are copied, each only when present in values; the entry changes in
		// place and is not re-sorted, since neither key affects the order.
		case USER_ITEM:
			ContentValues user = getUserValues(uri.getLastPathSegment());
			if (user != null) {
				String status = values.getAsString(UserContract.KEY_STATUS);
				if (status != null) {
					user.put(UserContract.KEY_STATUS, status);
				}
				byte[] imageData = values.getAsByteArray(UserContract.KEY_IMAGE);
				if (imageData != null) {
					user.put(UserContract.KEY_IMAGE, imageData);
				}
				count = 1;
			}
			break;
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(UserContract.CONTENT_URI, null);
		}
		return count;
	}

	private void sort() {
		// This device sorts first; others compare by name, else email, else device id, and a side
		// still without a key sorts first. Example: "Bo" against a nameless entry with email
		// "al@x" compares "Bo" to "al@x", and 'B' (66) is below 'a' (97), so "Bo" comes first.
		Collections.sort(mUsers, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				int result = 0;
				if (lhs != rhs) {
					if (mCurrentDeviceId.equals(lhs.getAsString(UserContract.KEY_DEVICE_ID))) {
						result = -1;
					} else if (mCurrentDeviceId
							.equals(rhs.getAsString(UserContract.KEY_DEVICE_ID))) {
						result = 1;
					} else {
						String lhsname = lhs.getAsString(UserContract.KEY_NAME);
						if (lhsname == null) {
							lhsname = lhs.getAsString(UserContract.KEY_EMAIL);
						}
						if (lhsname == null) {
							lhsname = lhs.getAsString(UserContract.KEY_DEVICE_ID);
						}
						String rhsname = rhs.getAsString(UserContract.KEY_NAME);
						if (rhsname == null) {
							rhsname = rhs.getAsString(UserContract.KEY_EMAIL);
						}
						if (rhsname == null) {
							rhsname = rhs.getAsString(UserContract.KEY_DEVICE_ID);
						}
						if (lhsname != null || rhsname != null) {
							if (lhsname == null && rhsname != null) {
								result = -1;
							} else if (rhsname == null && lhsname != null) {
								result = 1;
							} else {
								result = lhsname.compareTo(rhsname);
							}
						}
					}
				}
				return result;
			}
		});
	}

	private void addUserToCursor(MatrixCursor result, ContentValues user) {
		if (user != null) {
			// The _ID column is the entry's current position from an equals-based indexOf, and
			// values follow PROJECTION's column order.
			result.newRow().add(mUsers.indexOf(user))
					.add(user.getAsString(UserContract.KEY_NAME))
					.add(user.getAsString(UserContract.KEY_EMAIL))
					.add(user.getAsByteArray(UserContract.KEY_IMAGE))
					.add(user.getAsString(UserContract.KEY_STATUS))
					.add(user.getAsString(UserContract.KEY_DEVICE_ID))
					.add(user.getAsString(UserContract.KEY_DEVICE_MAC));
		}
	}

	/**
	 * Linear scan; returns null for a null id or when no device id matches.
	 */
	private ContentValues getUserValues(String deviceName) {
		if (deviceName != null) {
			for (ContentValues user : mUsers) {
				if (user.getAsString(UserContract.KEY_DEVICE_ID).equals(deviceName)) {
					return user;
				}
			}
		}
		return null;
	}

}
