/*
 * Callback for a change in a user's sharing status, passing the new state as a flag.
 */
package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.User;

public interface UserSharingStatusListener {

	public void onUserSharingStatusUpdated(User user, boolean sharing);
}
