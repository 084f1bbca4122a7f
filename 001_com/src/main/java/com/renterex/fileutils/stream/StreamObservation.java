/*
 * Pairs an event type string with the entry it concerns; the one-argument constructor leaves the
 * entry null.
 */
package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;

public class StreamObservation
{
	private String type;
	private ExtHashEntry entry;
	
	public StreamObservation(String type)
	{
		this(type, null);
	}
	public StreamObservation(String type, ExtHashEntry entry)
	{
		this.type = type;
		this.entry = entry;
	}

	public String getType()
	{
		return type;
	}
	
	public ExtHashEntry getEntry()
	{
		return entry;
	}
	
}
