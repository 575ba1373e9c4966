/*
 * Wraps a User, forwarding its getters and setters to the held instance while caching the decoded
 * display image as a Bitmap next to the User's stored image bytes. Static wrap methods build
 * wrappers either from a SelfInfo, copying its name, email, identifier and image into a new or
 * given User, or from an existing User, reusing one shared wrapper per unique identifier.
 * writeObject and readObject pass only the inner User through the streams, and the Bitmap is
 * rebuilt lazily from the image bytes by getDisplayImage.
 */
package com.samsung.ssl.chordservice.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.samsung.ssl.chordservice.utils.SelfInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a wrapper class for User that has transient members
 */
public class UserWrapper extends User {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Registry of wrappers keyed by unique identifier, filled only by wrap(User); wrappers built
	 * from a SelfInfo are not registered. ConcurrentHashMap rejects null keys.
	 */
	private static ConcurrentHashMap<String, UserWrapper> mWrappers = new ConcurrentHashMap<String, UserWrapper>();
	transient User mUser;
	/**
	 * Decoded cache of the inner user's image bytes; null until getDisplayImage decodes it or an
	 * image is set.
	 */
	transient Bitmap mDisplayImage;
	
	private  UserWrapper() {
		
	}
	
	/**
	 * Decodes the user's stored image bytes at once, if there are any.
	 */
	private UserWrapper(User user) {
		mUser = user;
		mDisplayImage = null;
		getDisplayImage();
	}
	
	/**
	 * Returns the wrapper itself, not the inner User.
	 */
	public User setUserDetails(SelfInfo selfIdentity) {
		mUser.setName(selfIdentity.getDisplayName());
		mUser.setEmail(selfIdentity.getEmail());
		mUser.setUniqueIdentifier(selfIdentity.getUniqueIdentifier());
		mDisplayImage = selfIdentity.getDisplayImage();
		// Goes through setDisplayImage so that the PNG bytes on the inner user match the new
		// Bitmap.
		setDisplayImage(mDisplayImage);
		return this;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// A Bitmap given to setDisplayImage is stored by reference, so the caller's Bitmap is
		// recycled here as well.
		if(mDisplayImage != null) {
			mDisplayImage.recycle();
		}
	}

	/**
	 * Decodes only when there is no usable cached Bitmap; with no image bytes the result is null.
	 */
	public Bitmap getDisplayImage() {
		if(mDisplayImage == null || mDisplayImage.isRecycled()) {
			byte[] buffer = getDisplayImageData();
			if(buffer != null && (mDisplayImage == null || mDisplayImage.isRecycled())) {
				mDisplayImage = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			} else {
				mDisplayImage = null;
			}
		}
		return mDisplayImage;
	}

	public void setDisplayImage(Bitmap displayImage) {
		this.mDisplayImage = displayImage;
		// A null or recycled Bitmap stores null bytes.
		mUser.setDisplayImageData(encodeImage(displayImage));	
	}
	

	private byte[] encodeImage(Bitmap displayImage) {
		byte[] buffer = null;
		if(displayImage != null && !displayImage.isRecycled()) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value is ignored.
			displayImage.compress(Bitmap.CompressFormat.PNG, 0, stream);
			buffer = stream.toByteArray();
		}
		return buffer;
	}
	
	
	public static UserWrapper wrap(SelfInfo selfIdentity) {
		UserWrapper wrapper = new UserWrapper(new User());
		wrapper.setUserDetails(selfIdentity);
		return wrapper;
	}
	
	public static UserWrapper wrap(SelfInfo selfIdentity, User user) {
		UserWrapper wrapper = new UserWrapper(user);
		wrapper.setUserDetails(selfIdentity);
		return wrapper;
	}
	
	/**
	 * Returns an existing wrapper unchanged, null for null, and otherwise the registered wrapper
	 * for the user's identifier.
	 */
	public static UserWrapper wrap(User user) {
		if(user instanceof UserWrapper) {
			return (UserWrapper) user;
		} else if(user != null) {
			UserWrapper wrapper = mWrappers.get(user.getUniqueIdentifier());
			if(wrapper == null) {
				wrapper = new UserWrapper(user);
				// If another thread registered a wrapper for this identifier first, that one is
				// returned and the new wrapper is dropped.
				UserWrapper existing = mWrappers.putIfAbsent(user.getUniqueIdentifier(), wrapper);
				if(existing != null) {
					wrapper = existing;
				}
			} else {
				// An already registered wrapper only takes image bytes it lacks and the connected
				// flag; name, email and ports from the newer User are not copied. The cached
				// Bitmap stays null, so the next getDisplayImage decodes the new bytes.
				if(wrapper.getDisplayImageData() == null && user.getDisplayImageData() != null) {
					wrapper.setDisplayImageData(user.getDisplayImageData());
				}
				wrapper.setConnected(user.isConnected());
			}
			return wrapper;
		} else {
			return null;
		}
		
	}
	
	public byte[] getDisplayImageData() {
		return mUser.getDisplayImageData();
	}
	public String getEmail() {
		return mUser.getEmail();
	}
	public String getName() {
		return mUser.getName();
	}
	public int getP2pPort() {
		return mUser.getP2pPort();
	}
	public int getPort() {
		return mUser.getPort();
	}
	public String getSocketAddress() {
		return mUser.getSocketAddress();
	}
	public int getUdpPort() {
		return mUser.getUdpPort();
	}
	public String getUniqueIdentifier() {
		return mUser.getUniqueIdentifier();
	}
	public int getUserId() {
		return mUser.getUserId();
	}
	public boolean isConnected() {
		return mUser.isConnected();
	}
	public boolean needsDetails() {
		return mUser.needsDetails();
	}
	public void setConnected(boolean connected) {
		mUser.setConnected(connected);
	}
	public void setEmail(String email) {
		mUser.setEmail(email);
	}
	public void setName(String name) {
		mUser.setName(name);
	}
	public User setP2pPort(int p2pPort) {
		return mUser.setP2pPort(p2pPort);
	}
	public User setPort(int port) {
		return mUser.setPort(port);
	}
	public void setSocketAddress(String address) {
		mUser.setSocketAddress(address);
	}
	public User setUdpPort(int udpPort) {
		return mUser.setUdpPort(udpPort);
	}
	public void setUniqueIdentifier(String uniqueIdentifier) {
		mUser.setUniqueIdentifier(uniqueIdentifier);
	}
	public void setMacAddress(String macAddress) {
		mUser.setMacAddress(macAddress);
	}
	public String getMacAddress() {
		return mUser.getMacAddress();
	}
	public User setUserId(int userId) {
		return mUser.setUserId(userId);
	}

	@Override
	protected void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(mUser);
	}

	@Override
	protected void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// The cached Bitmap is not restored here, so getDisplayImage decodes it on first use.
		mUser = (User) ois.readObject();
	}

	@Override
	public void setDisplayImageData(byte[] displayImageData) {
		mUser.setDisplayImageData(displayImageData);
	}

	/**
	 * Identity is the unique identifier, so this equals any User with the same id, plain User
	 * included; without an id, identity is used.
	 */
	@Override
	public int hashCode() {
		return mUser.getUniqueIdentifier() != null ? mUser.getUniqueIdentifier().hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// If the other object is a UserWrapper, its getUniqueIdentifier reads its own inner user,
		// so two wrappers of users with id "a" are equal.
		if(o instanceof User && mUser.getUniqueIdentifier() != null) {
			User other = (User) o;
			return mUser.getUniqueIdentifier().equals(other.getUniqueIdentifier());
		} 
		return super.equals(o);
	}

	public User getUser() {
		// The inner object itself, so changes made through it show in the wrapper.
		return mUser;
	}
}
