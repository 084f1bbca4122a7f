/*
 * Reports whether something is still running and its exit code.
 */
package com.renterex.gui;

public interface program {
	public boolean isRunning();

	public int getExitcode();
}
