package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.User;

/**
 * This listener is called when a {@link com.samsung.ssl.chordservice.data.User} has joined or left the network
 */
public interface UserStatusListener {
    /**
     * When a {@link com.samsung.ssl.chordservice.data.User} has joined the network.
     */
    public void onUserJoin(User user);

    /**
     * When a {@link com.samsung.ssl.chordservice.data.User} has left the network.
     */
    public void onUserLeave(User user);

}
