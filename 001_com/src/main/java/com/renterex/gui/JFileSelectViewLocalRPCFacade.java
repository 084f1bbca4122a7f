/*
 * A view with nothing behind it: both getters return null, and notifyDFile discards whatever it is
 * given.
 */
package com.renterex.gui;

import com.renterex.fileutils.DirInfoAbs;

import java.awt.Component;


public class JFileSelectViewLocalRPCFacade implements JFileSelectView {
	
	public JFileSelectViewLocalRPCFacade() {
	}

	public Component getViewComponent() {
		return null;
	}

	public DirInfoAbs getSelectedDirInfo() {
		return null;
	}

	public void notifyDFile(String s) {
	}

}
