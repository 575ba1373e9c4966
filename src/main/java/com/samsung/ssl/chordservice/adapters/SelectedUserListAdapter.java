package com.samsung.ssl.chordservice.adapters;

import android.content.Context;

import com.samsung.ssl.chordservice.data.User;

// this adapter will filter out users who are not sharing
public abstract class SelectedUserListAdapter extends UserListAdapter {
	public SelectedUserListAdapter(Context context){
		super(context);
	}
	
	@Override
	synchronized void addUser(User user){
		if(mSharingService.isSharingWith(user)){
			super.addUser(user);
		}
	}
	
	@Override
	protected void onUserSharingStatusUpdated(){
		updateUsers();
	}
}
