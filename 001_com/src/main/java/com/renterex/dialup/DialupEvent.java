package com.renterex.dialup;

/**
 * Carries one text progress message to a DialupConnectionListener.
 */
public class DialupEvent {
	
	protected String eventMessage;
	
	public DialupEvent(String e) {
		this.eventMessage = e;
	}
	
	public String getEventMessage() {
		return this.eventMessage;
	}
	
}
