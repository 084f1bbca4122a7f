/*
 * Carries an integer id in an event sent to application listeners, with id constants for exit,
 * startup and exclusion-list changes.
 */
package com.jalvelio.backup5.api;

import java.util.EventObject;

//Event passed to the application listeners
public class ApplicationEvent extends EventObject {

	private int id;

	public static int APPLICATION_EXIT = 0;
	public static int APPLICATION_UP_AND_RUNNING = 1;
	public final static int EXCLUDED_LIST_CHANGED = 2;

	public ApplicationEvent(Object source, int id) {
		super(source);
		this.id = id;
	}

	public int getId() {
		return id;
	}

}
