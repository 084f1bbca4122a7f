/*
 * Broadcasts stream events to observers, and each event type is given by one of the string
 * constants below.
 */
package com.renterex.fileutils.stream;

import java.util.Observable;

public class StreamObservable extends Observable
{
	public final static String START = "START".intern();
	public final static String FILE_START = "FILE_START".intern();
	public final static String FILE_END = "FILE_END".intern();
	public final static String END =	"END".intern();
	public final static String ERROR =	"ERROR".intern();

	public StreamObservable()
	{
		super();
	}

	@Override
	public void notifyObservers(Object arg)
	{
		// java.util.Observable skips observers unless the changed flag is set, so setting it first
		// makes every call reach them.
		setChanged();
		super.notifyObservers(arg);
	}

}
