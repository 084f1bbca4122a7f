package com.renterex.gui;

/**
 * Receives the updates of a progress bar.
 *
 */
public interface ProgressIndicator {

	/**
	 * These match JProgressBar's setters, so a progress bar can stand behind this interface.
	 */
	public void setValue(int n);

	public void setMaximum(int n);

	public void setMinimum(int n);

	public void setString(String s);
}
