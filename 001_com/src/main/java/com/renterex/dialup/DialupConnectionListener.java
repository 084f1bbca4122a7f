package com.renterex.dialup;

/**
 * Callback that receives the progress messages sent during dialing.
 */
public interface DialupConnectionListener {
  void dialupStatusChange(DialupEvent e);	
}
