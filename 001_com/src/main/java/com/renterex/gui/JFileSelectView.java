package com.renterex.gui;

import com.renterex.fileutils.DirInfoAbs;

import java.awt.Component;

/**
 * Abstracts common methods for GUI view components. This interface is used to
 * ensure that view functionality common for local and remote GUI are kept
 * standardized.
 */
public interface JFileSelectView {

	/**
	 * Retrieves the view component for this view.
	 */
	public Component getViewComponent();

	/**
	 * This method should return the directory info that should be operated on
	 * in this view.
	 */
	public DirInfoAbs getSelectedDirInfo();

	/**
	 * Takes a file string; JFileSelectViewLocalRPCFacade implements it as a no-op.
	 */
	public void notifyDFile(String file);

}
