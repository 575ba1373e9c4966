package com.samsung.ssl.chordservice.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe collection of listeners; iteration and array conversion work on a snapshot copy.
 * 
 * @param <T> The type of listener to use.
 */
public class ListenerKeeper<T> implements Collection<T> {
	/** Set of listeners to be notified. */
	private volatile Set<T> mListeners = Collections.synchronizedSet(new HashSet<T>());

	/** @return All the listeners being tracked by this listener keeper. */
	public Collection<T> getListeners() {
		// Returns a copy, so later changes to the keeper do not show in it and callers may change
		// it freely.
		Set<T> callbacks = new HashSet<T>();
		synchronized (mListeners) {
			callbacks.addAll(mListeners);
		}
		return callbacks;
	}

	/** {@link Collection#add(Object)} */
	public boolean add(T listener) {
		// Null is rejected with false; a listener already present also returns false because this
		// is a set.
		return listener != null ? mListeners.add(listener) : false;
	}

	/** {@link Collection#addAll(Collection)} */
	public boolean addAll(Collection<? extends T> collection) {
		boolean changed = false;
		for (T listener : collection) {
			// Nulls and duplicates are skipped; returns true if any listener was added.
			if (add(listener)) changed = true;
		}
		return changed;
	}

	/** {@link Collection#clear()} */
	public void clear() {
		mListeners.clear();
	}

	/** {@link Collection#contains(Object)} */
	public boolean contains(Object object) {
		return mListeners.contains(object);
	}

	/** {@link Collection#containsAll(Collection)} */
	public boolean containsAll(Collection<?> collection) {
		return mListeners.containsAll(collection);
	}

	/** {@link Collection#isEmpty()} */
	public boolean isEmpty() {
		return mListeners.isEmpty();
	}

	/** {@link Collection#iterator()} */
	public Iterator<T> iterator() {
		// Iterates a copy, so removing through this iterator does not change the keeper.
		return getListeners().iterator();
	}

	/** {@link Collection#remove(Object)} */
	public boolean remove(Object object) {
		return mListeners.remove(object);
	}

	/** {@link Collection#removeAll(Collection)} */
	public boolean removeAll(Collection<?> collection) {
		boolean changed = false;
		for (Object listener : collection) {
			// Listeners not present are skipped; returns true if any listener was removed.
			if (remove(listener)) changed = true;
		}
		return changed;
	}

	/** {@link Collection#retainAll(Collection)} */
	public boolean retainAll(Collection<?> collection) {
		return mListeners.retainAll(collection);
	}

	/** {@link Collection#size()} */
	public int size() {
		return mListeners.size();
	}

	/** {@link Collection#toArray()} */
	public Object[] toArray() {
		return getListeners().toArray();
	}

	/** {@link Collection#toArray(Object[])} */
	public <U> U[] toArray(U[] array) {
		return getListeners().toArray(array);
	}

	/**
	 * A map of ListenerKeeper objects for providing one central Map of listeners.
	 * 
	 * @param <T> Key type to use for this ListenerKeeperMap.
	 * @param <U> Value type that this ListenerKeeperMap will contain.
	 */
	public static class ListenerKeeperMap<T, U> {
		/** Map of each ListenerKeeper, keyed on the key its listeners are registered for. */
		ConcurrentHashMap<T, ListenerKeeper<U>> mListeners = new ConcurrentHashMap<T, ListenerKeeper<U>>();

		/**
		 * Adds a listener for the specified key value.
		 * 
		 * @return true if the listener was successfully added, false otherwise.
		 */
		public boolean addListener(T key, U listener) {
			boolean success = false;
			if (listener != null) {
				// The per-key keeper is created on the first listener for that key. A null
				// listener returns false without creating one.
				ListenerKeeper<U> listenerCollection = mListeners.get(key);
				if (listenerCollection == null) {
					ListenerKeeper<U> created = new ListenerKeeper<U>();
					listenerCollection = mListeners.putIfAbsent(key, created);
					if (listenerCollection == null) listenerCollection = created;
				}
				success = listenerCollection.add(listener);
			}

			return success;
		}

		/** @return The current set of listeners for the specified key. */
		public Collection<U> getListeners(T key) {
			ListenerKeeper<U> listenerCollection = mListeners.get(key);
			// An unknown key yields an empty collection, never null, and does not register the
			// key.
			if (listenerCollection == null) listenerCollection = new ListenerKeeper<U>();
			return listenerCollection.getListeners();
		}

		/** @return The full set of listeners. */
		public Collection<U> getListeners() {
			// Merged into a set, so a listener registered under several keys appears once.
			Set<U> results = new HashSet<U>();
			for (ListenerKeeper<U> listenerCollection : mListeners.values()) {
				results.addAll(listenerCollection.getListeners());
			}
			return results;
		}

		/** Removes a listener from all keys it may be registered for. */
		public void removeListener(U listener) {
			// Keepers left empty by the removal stay in the map.
			for (ListenerKeeper<U> keeper : mListeners.values()) {
				keeper.remove(listener);
			}
		}

		/** Removes a listener from just the specified key. */
		public void removeListener(T key, U listener) {
			ListenerKeeper<U> listenerCollection = mListeners.get(key);
			if (listenerCollection != null) listenerCollection.remove(listener);
		}
	}
}
