package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.services.SharingService;

/**
 * This is used to get approval for sharing requests and to be notified
 * when sharing with a user starts or stops.
 */
public interface RequestSharingListener {

	/**
	 * Called when an other {@link User} has requested to share files with this user.
	 * @param otherUser user that wants to share files
	 * @return the approval status for the request
	 */
	public SharingService.SharingApprovalStatus approveSharing(User otherUser);
	
	/**
	 * Called when you have started sharing file with an other {@link User}
	 * @param otherUser user you have started sharing file with
	 */
	public void onSharingWith(User otherUser);
	
	/**
	 * Called when sharing with an other {@link User} has ended.
	 * @param otherUser
	 */
	public void onStoppedSharingWith(User otherUser);
}
