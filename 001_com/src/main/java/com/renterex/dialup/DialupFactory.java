package com.renterex.dialup;

import java.util.Properties;

/**
 * Chooses the dialup implementation from the os.name system property.
 */
public class DialupFactory {
	
  public static DialupConnection getDialupConnection(Properties p) throws DialupException {
	  // Any os.name starting with "Win" gets the Win32 implementation; every other system gets the
	  // Linux one.
	  if (System.getProperty("os.name").startsWith("Win"))
	  	return new Win32DialupConnection(p);
  	  else
  	  	return new LinuxDialupConnection(p);
  }
	
}
