/*
 * Keeps a sorted, de-duplicated list of users from the sharing service for a list view. Join and
 * leave events post UPDATE_USERS to the handler, which empties the list and re-adds every service
 * user through addUser, plus the local user when that is enabled. Sharing-status events post
 * UPDATE_USER_SHARING_STATUS, whose hook subclasses may override. Each list change in addUser,
 * removeUser and the rebuild happens under the adapter's lock and is followed by
 * notifyDataSetChanged. Listeners stay registered with the service until release is called.
 */
package com.samsung.ssl.chordservice.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.BaseAdapter;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.listeners.UserSharingStatusListener;
import com.samsung.ssl.chordservice.listeners.UserStatusListener;
import com.samsung.ssl.chordservice.services.SharingService;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class UserListAdapter extends BaseAdapter {
	private int mGravity = Gravity.RIGHT;
	private boolean mIncludeMyUser = false;

	private UserStatusListener mUserStatusListener = new UserStatusListener() {
		@Override
		public void onUserLeave(User user) {
			updateUsers();
		}

		@Override
		public void onUserJoin(User user) {
			updateUsers();
		}
	};

	private UserSharingStatusListener mUserSharingStatusListener = new UserSharingStatusListener() {
		@Override
		public void onUserSharingStatusUpdated(User user, boolean sharing) {
			notifyUserSharingStatusUpdate();
		}
	};

	/**
	 * Maps unique identifier to user, so addUser can spot a user already listed and removeUser can
	 * find the instance held in mUserList.
	 */
	private ConcurrentHashMap<String, User> mUsers = new ConcurrentHashMap<String, User>();
	List<User> mUserList = new ArrayList<User>();
	protected SharingService mSharingService;

	/**
	 * If the SDK is unsupported, mSharingService stays null, no listeners are registered and no
	 * initial update is posted.
	 */
	public UserListAdapter(Context context){
		try {
			mSharingService = SharingService.getInstance(context);
			mSharingService.addUserStatusListener(mUserStatusListener);
			mSharingService.addUserSharingStatusListener(mUserSharingStatusListener);
			updateUsers();
		} catch (SsdkUnsupportedException e) {
			mSharingService = null;
			Logging.Log(e);
		}
	}

	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserList.get(position);
	}

	public User getUser(int position) {
		return mUserList.get(position);
	}

	/**
	 * Ids are positions, so an item's id changes whenever the list is re-sorted or rebuilt.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	protected static final int UPDATE_USERS = 0;
	protected static final int UPDATE_USER_SHARING_STATUS = 1;

	/**
	 * Built with no Looper argument, so messages run on the thread that created the adapter.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_USERS:
					// Both collections are cleared together under the lock; the re-add loop then
					// takes the lock once per user inside addUser.
					synchronized (UserListAdapter.this) {
						mUsers.clear();
						mUserList.clear();
						notifyDataSetChanged();
					}
					for (User u : mSharingService.getUsers()) {
						addUser(u);
					}
					if(mIncludeMyUser){
						addUser(mSharingService.getMyUser());
					}
					break;

				case UPDATE_USER_SHARING_STATUS:
					onUserSharingStatusUpdated();
					break;
			}
		}
	};

	/**
	 * Adds a new user and re-sorts, or swaps a newer instance of a known user into its current
	 * slot without re-sorting.
	 */
	synchronized void addUser(User user) {
		if (!mUsers.containsKey(user.getUniqueIdentifier())) {
			mUsers.put(user.getUniqueIdentifier(), user);
			mUserList.add(user);
			// The local user (matched by identity) comes first, then users ordered by name,
			// falling back to email and then unique identifier. Comparison is case-sensitive, so
			// "Zed" sorts before "ann".
			Collections.sort(mUserList, new Comparator<User>() {
				@Override
				public int compare(User lhs, User rhs) {
					if (lhs == rhs) {
						return 0;
					}
					if(mSharingService != null) {
						if (lhs == mSharingService.getMyUser()) {
							return -1;
						}
						if (rhs == mSharingService.getMyUser()) {
							return 1;
						}
					}
					String lhsname = lhs.getName();
					if (lhsname == null) {
						lhsname = lhs.getEmail();
					}
					if (lhsname == null) {
						lhsname = lhs.getUniqueIdentifier();
					}
					String rhsname = rhs.getName();
					if (rhsname == null) {
						rhsname = rhs.getEmail();
					}
					if (rhsname == null) {
						rhsname = rhs.getUniqueIdentifier();
					}
					if (lhsname == null && rhsname == null) {
						return 0;
					}
					else if (lhsname == null && rhsname != null) {
						return -1;
					}
					else if (rhsname == null && lhsname != null) {
						return 1;
					}
					else {
						return lhsname.compareTo(rhsname);
					}
				}
			});
		}
		else {
			User oldUser = mUsers.get(user.getUniqueIdentifier());
			mUsers.replace(user.getUniqueIdentifier(), user);
			// indexOf relies on User.equals, which matches users by unique identifier.
			int idx = mUserList.indexOf(oldUser);
			mUserList.set(idx, user);
		}
		notifyDataSetChanged();
	}

	/**
	 * Does nothing if no user with that identifier is listed.
	 */
	synchronized void removeUser(User user) {
		User oldUser = mUsers.remove(user.getUniqueIdentifier());
		if (oldUser != null) {
			mUserList.remove(oldUser);
			notifyDataSetChanged();
		}
	}

	public void updateUsers() {
		Message.obtain(mHandler, UPDATE_USERS).sendToTarget();
	}

	public void notifyUserSharingStatusUpdate(){
		Message.obtain(mHandler, UPDATE_USER_SHARING_STATUS).sendToTarget();
	}

	/**
	 * Returns the live backing list, not a copy, so changes made by a caller alter what the
	 * adapter shows.
	 */
	public List<User> getUsers() {
		return mUserList;
	}

	public void release() {
		if(mSharingService != null){
			mSharingService.removeUserStatusListener(mUserStatusListener);
			mSharingService.removeUserSharingStatusListener(mUserSharingStatusListener);
		}
	}

	public void setViewGravity(int gravity) {
		mGravity = gravity;
	}

	public int getViewGravity() {
		return mGravity;
	}

	/**
	 * By default a sharing-status change only redraws the list; subclasses can override this to
	 * rebuild it instead.
	 */
	protected void onUserSharingStatusUpdated(){
		notifyDataSetChanged();
	}

	public void setIncludeMyUser(boolean includeUser){
		mIncludeMyUser = includeUser;
	}
}
