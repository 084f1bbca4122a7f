/*
 * A single action with no input or result, run through execute.
 */
package com.jalvelio.backup5.api;

public interface Command {
	public void execute();
}
