/*
 * Keeps a set of listeners in a synchronized HashSet that rejects null. Iteration and toArray work
 * on a copy, so listeners can be added or removed while callers walk the collection.
 * ListenerKeeperMap groups one keeper per key in a ConcurrentHashMap, creates a keeper the first
 * time a key gets a listener, and hands out copies when asked for listeners.
 */
package com.samsung.groupcamera.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerKeeper<T> implements Collection<T> {
      /**
       * A synchronized set still needs an explicit lock on the set while it is iterated, which is
       * why getListeners copies inside synchronized (mListeners).
       */
      private volatile        Set<T>             mListeners = Collections.synchronizedSet(new HashSet<T>());

    public Collection<T> getListeners() {
      Set<T> listeners = new HashSet<T>();
      synchronized (mListeners) {
        listeners.addAll(mListeners);
      }
      return listeners;
    }

      @Override
      public boolean add(T listener) {
          // A null listener is never stored; add returns false for it.
          return ((listener != null) ? mListeners.add(listener) : false);
      }

      @Override
      public boolean addAll(Collection<? extends T> collection) {
          // Nulls and elements already present are skipped; returns true if any was added.
          boolean changed = false;
          for (T listener : collection) {
              if (add(listener)) {
                  changed = true;
              }
          }
          return changed;
      }

      @Override
      public void clear() {
          mListeners.clear();
      }

      @Override
      public boolean contains(Object object) {
          return mListeners.contains(object);
      }

      @Override
      public boolean containsAll(Collection<?> collection) {
          return mListeners.containsAll(collection);
      }

      @Override
      public boolean isEmpty() {
          return mListeners.isEmpty();
      }

      @Override
      public Iterator<T> iterator() {
          // The iterator walks a snapshot, so its remove changes only the copy and not this
          // keeper.
          return getListeners().iterator();
      }

      @Override
      public boolean remove(Object listener) {
          return mListeners.remove(listener);
      }

      @Override
      public boolean removeAll(Collection<?> collection) {
          // Listeners not present are skipped; returns true if any was removed.
          boolean changed = false;
          for (Object listener : collection) {
              if (remove(listener)) {
                  changed = true;
              }
          }
          return changed;
      }

      @Override
      public boolean retainAll(Collection<?> collection) {
          // Unlike addAll and removeAll, this passes the call straight to the synchronized set.
          return mListeners.retainAll(collection);
      }

      @Override
      public int size() {
          return mListeners.size();
      }

      @Override
      public Object[] toArray() {
          return getListeners().toArray();
      }

      @Override
      public <V> V[] toArray(V[] array) {
          return getListeners().toArray(array);
      }

      public static class ListenerKeeperMap<T, U> {
        ConcurrentHashMap<T, ListenerKeeper<U>> mListeners = new ConcurrentHashMap<T, ListenerKeeper<U>>();

        /**
         * If two threads create a keeper for the same key at once, putIfAbsent keeps one of them
         * and the other thread uses the existing keeper, so neither listener is lost.
         * ConcurrentHashMap throws NullPointerException for a null key.
         */
        public boolean addListener(T key, U listener) {
          ListenerKeeper<U> listeners;
          boolean added = false;
          if (listener != null) {
            listeners = mListeners.get(key);
            if (listeners == null) {
                listeners = new ListenerKeeper<U>();
                ListenerKeeper<U> existing = mListeners.putIfAbsent(key, listeners);
                if (existing != null) {
                    listeners = existing;
                }
            }
            added = listeners.add(listener);
          }
          return added;
        }
        /**
         * For an unknown key this returns an empty set and adds no entry to the map.
         */
        public Collection<U> getListeners(T key) {
          ListenerKeeper<U> listeners = mListeners.get(key);
          if (listeners == null) {
            listeners = new ListenerKeeper<U>();
          }
          return listeners.getListeners();
        }
        /**
         * Combines the listeners of every key; a listener registered under several keys appears
         * once.
         */
        public Collection<U> getListeners() {
          HashSet<U> listeners = new HashSet<U>();
          for (ListenerKeeper<U> lk : mListeners.values()) {
            listeners.addAll(lk.getListeners());
          }
          return listeners;
        }
        /**
         * Removes the listener from every key. Keepers left empty stay in the map.
         */
        public void removeListener(U listener) {
          for (ListenerKeeper<U> lk : mListeners.values()) {
            lk.remove(listener);
          }
        }
        public void removeListener(T key, U listener) {
          ListenerKeeper<U> listeners = mListeners.get(key);
          if (listeners != null) {
            listeners.remove(listener);
          }
        }
      }

}
