/*
 * Serializable description of a peer: its identity, display details and network endpoints.
 * Equality and hashing use the unique identifier when it is set and object identity otherwise, so
 * two received instances for the same peer compare equal. The copy constructor and updateUserData
 * move details between instances, and the transient connection flag is never sent.
 */
package com.samsung.ssl.chordservice.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class User implements Serializable {
	/**
	 * A shared counter guarded by the User.class lock; each User(int) call takes the next value.
	 */
	static Integer sInstanceCount = 0;
	
	/**
	 * Not transient, so a deserialized user keeps the sender's value; the copy constructor leaves
	 * it at 0.
	 */
	int mInstanceId;
	private int mUserId;
	private transient boolean mConnected;
	private String mMacAddress;
	protected byte[] mDisplayImageData;
	private String mSocketAddress;
	protected String mName;
	protected String mEmail;
	protected String mUniqueIdentifier;
	protected int mPort;
	protected int mP2pPort;
	protected int mUdpPort;
	private String mNode;
	private static final long serialVersionUID = 1L;
	
	protected void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
 
	protected void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}

	public User() { 
		this(0); 
	}
	
	public User(int userId) {
		synchronized(User.class) {
			mInstanceId = sInstanceCount++;
		}
		mUserId = userId;
		mName = null;
		mEmail = null;
		mUniqueIdentifier = null;
	}
	
	/**
	 * Copies the user id plus the updateUserData fields; node and connection state are not copied.
	 */
	public User(User user) {
		mUserId = user.getUserId();
		this.updateUserData(user);
	}
	
	/**
	 * Copies nine fields, taking the display image array by reference; user id, node and
	 * connection state keep their current values.
	 */
	public void updateUserData(User user) {
		mName = user.getName();
		mEmail = user.getEmail();
		mUniqueIdentifier = user.getUniqueIdentifier();
		mDisplayImageData = user.getDisplayImageData();
		mSocketAddress = user.getSocketAddress();
		mPort = user.getPort();
		mP2pPort = user.getP2pPort();
		mUdpPort = user.getUdpPort();
		mMacAddress = user.getMacAddress();
	}
	
	public int getUserId() {
		return this.mUserId;
	}
	
	public User setUserId(int id) {
		this.mUserId = id;
		return this;
	}
	
	/**
	 * True until a name has been set.
	 */
	public boolean needsDetails() {
		return this.mName == null;
	}
	
	public byte[] getDisplayImageData() { return mDisplayImageData; }
	
	public String getUniqueIdentifier() { return this.mUniqueIdentifier;	}
	
	public void setUniqueIdentifier(String id) { this.mUniqueIdentifier = id; }
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mDisplayImageData = null;
	}
	
	public String getName() { return this.mName; }
	
	public void setName(String name) { 
		this.mName = name;
	}
	
	public String getEmail() { return this.mEmail; }
	
	public void setEmail(String email) { this.mEmail = email; }
		
	@Override
	public String toString() {
		// Falls back from name to email to the numeric user id, for example "42".
		String string = this.getName();
		if (string == null) {
			string = this.getEmail();
		}
		if (string == null) {
			string = "" + this.getUserId();
		}
		return string;
	}
	
	@Override
	public boolean equals(Object o) {
		// Evaluates as (o is a User && this has an identifier) ? compare identifiers : identity. A
		// user with a null identifier equals only itself.
		return (o instanceof User) && (this.getUniqueIdentifier() != null) ? this.getUniqueIdentifier().equals(((User)o).getUniqueIdentifier()) : super.equals(o);
	}
	
	@Override
	public int hashCode() {
		return this.getUniqueIdentifier() != null ? this.getUniqueIdentifier().hashCode() : super.hashCode();
	}
	
	public String getSocketAddress() { return mSocketAddress; }
	
	public void setSocketAddress(String address) { mSocketAddress = address; }

	public int getP2pPort () { return mP2pPort; }

	public User setP2pPort (int port) { mP2pPort = port; return this; }

	public int getPort () { return mPort; }

	public User setPort (int port) { mPort = port; return this; }

	public int getUdpPort () { return mUdpPort; }

	public User setUdpPort (int port) { mUdpPort = port; return this; }

	public void setConnected(boolean connected) { mConnected = connected; }

	public boolean isConnected() { return mConnected; }

	public void setDisplayImageData (byte[] data) { mDisplayImageData = data; }

	public String getNode () { return mNode;  }

	public void setNode(String node) {
		mNode = node;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public void setMacAddress(String mac){
		mMacAddress = mac;
	}
}
