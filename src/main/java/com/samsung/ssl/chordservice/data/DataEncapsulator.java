/*
 * Wraps a serialized Data message as raw bytes together with its target and sender ids. The Data
 * constructor serializes the message into mData and copies the ids into this class's own
 * non-transient fields, so they travel with the wrapper. getObject decodes the bytes through a
 * restricted stream and copies the user, target and sender back onto the decoded object.
 */
package com.samsung.ssl.chordservice.data;

import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class DataEncapsulator extends Data {


	byte[] mData;
	protected String mSocketAddress;
	protected int mSocketPort;
	/**
	 * These shadow Data's transient fields of the same names; getTargetUser and getFromUserId are
	 * overridden to read them.
	 */
	protected int mTargetUser;
	protected int mFromUserId;
	private static final long serialVersionUID = 1L;



	public DataEncapsulator(byte[] data) {
		mData = data;
	}

	public DataEncapsulator() { }

	public DataEncapsulator(Data data) {
		super(data);

		mTargetUser = data.getTargetUser();
		mFromUserId = data.getFromUserId();
		encode(data);
	}


	protected void encode(Data data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(data);
			oos.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mData = baos.toByteArray();
	}

	public Object getObject () throws IOException {
		// A rejected class raises InvalidClassException, which is an IOException and reaches the
		// caller. Only unknown classes and corrupt streams fall back to returning this wrapper.
		ObjectInputStream ois = new AllowedClassesInputStream(new ByteArrayInputStream(mData));
		Object o;
		try {
			o = ois.readObject();
			((Data)o).setData(this);
		}
		catch (ClassNotFoundException e) {
			Logging.Log("  Encapsulated Data (" + e.getMessage() + ")");
			o = this;
		}
		catch (StreamCorruptedException e) {
			Logging.Log("  Encapsulated Data (" + e.getMessage() + ")");
			o = this;
		}
		return o;
	}

	/** Reads only the classes that peers send: primitives, java.lang, java.util and the sharing service's own. */
	public static class AllowedClassesInputStream extends ObjectInputStream {
		public AllowedClassesInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			Class<?> c = super.resolveClass(desc);
			if (!isAllowedClass(c)) {
				throw new InvalidClassException(desc.getName(), "class not allowed");
			}
			return c;
		}
	}

	/**
	 * An array type is judged by its element type, for example String[][] by String in java.lang.
	 * A class in the default package gets an empty package name and is refused unless it is
	 * primitive or a Data subclass.
	 */
	private static boolean isAllowedClass(Class<?> c) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive() || Data.class.isAssignableFrom(c)) {
			return true;
		}
		String name = c.getName();
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util")
				|| pkg.startsWith("com.samsung.ssl.chordservice");
	}

	@Override
	public int getTargetUser () {
		return mTargetUser;
	}

	@Override
	public int getFromUserId(){
		return mFromUserId;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
