/*
 * Base message that carries a user, a target user id and a sender id. All three fields are
 * transient, so getBytes serializes only subclass state, and receivers restore these fields
 * through setData.
 */
package com.samsung.ssl.chordservice.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Data implements Serializable {
	private transient User mUser;
	private transient int mTargetUser;
	private static final long serialVersionUID = 1L;

	protected void setData(Data data){
		mUser = data.getUser();
		mTargetUser = data.getTargetUser();
		mFromUserId = data.getFromUserId();
	}

	private transient int mFromUserId;

	public Data(){
		// A new message starts with target -1, and setTargetUser replaces that with the user's id.
		mTargetUser = -1;
	}

	public Data(Data data){
		setData(data);
	}

	public void setUser(User user) {
		mUser = user;
	}

	public User getUser() {
		return mUser;
	}

	public void setTargetUser(User user) {
		mTargetUser = user.getUserId();
	}

	public int getTargetUser () {
		return mTargetUser;
	}

	public int getFromUserId(){
		return mFromUserId;
	}

	public void setFromUserId(int userId){
		mFromUserId = userId;
	}

	public byte[] getBytes() throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this);
		return baos.toByteArray();
	}

	public boolean isFileChannelData(){
		return false;
	}

}
