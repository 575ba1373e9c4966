/*
 * Returns whether to approve an incoming file, given its sender, header id, name and size.
 */
package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.User;

public interface IncomingFileApprovalListener {
	public boolean onApproveFile(User user, String fileHeaderId, String fileName, long fileSize);
}
