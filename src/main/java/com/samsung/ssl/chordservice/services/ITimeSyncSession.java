/*
 * Contract for sending raw bytes to a user over UDP, registering listeners for received data, and
 * asking which user is the moderator and whether this side is.
 */
package com.samsung.ssl.chordservice.services;

import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;

/**
 * This shows the UDP functionality we desire
 */
public interface ITimeSyncSession {
  
  public void addDataReceivedListener(DataReceivedListener dataReceivedListener);
  
  public void removeDataReceivedListener(DataReceivedListener dataReceivedListener);
  
  public void sendUdp(User receiver, byte[] data);
  
  public boolean isModerator();

  public User getModerator();
}
