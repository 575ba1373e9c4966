/*
 * Carries a state update for one user: a serializable UserData.UserState built from that User,
 * with a fixed serialization version.
 */
package com.samsung.ssl.chordservice.services;

import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.data.UserData;

/**
 * State update for a user
 *
 */
public class UserUpdate extends UserData.UserState {

    private static final long serialVersionUID = 1L;

    public UserUpdate(User u) {
        super(u);
    }
}
