package com.jalvelio.backup5.api;

import com.renterex.fileutils.DirInfoAbs;

import java.util.Vector;

/**
 * An adapter between {@link DirInfoAbs} and {@link FolderSelection}.
 * 
 *  
 */
class DirInfoProxy implements FolderSelection {

	/**
	 * Proxies {@link DirInfoAbs}
	 */
	private DirInfoAbs info;

	public boolean isExcluded() {
		return info.isExcluded();
	}

	public boolean isFileSelected(String aName) {
		return info.containsSelectedFile(aName);
	}

	/**
	 * Returns null for a folder without a parent.
	 */
	public FolderSelection getParent() {
		if (info.getParent() == null)
			return null;
		// Each call wraps the parent in a new proxy. The cast assumes the parent is a DirInfoAbs.
		return new DirInfoProxy((DirInfoAbs) info.getParent());
	}

	public void setSelected(boolean sel) {
		// Selection is kept as the checked state of the wrapped folder info.
		info.setChecked(sel);
	}

	public void addFileSelection(String fileName) {
		info.addSelection(fileName);
	}

	public void removeFileSelection(String fileName) {
		info.removeSelection(fileName);
	}

	public boolean isSelected() {
		return info.isChecked();
	}

	/**
	 * Children are not exposed; always returns an empty vector
	 */
	public Vector getChildren() {
		return new Vector();
	}

	/**
	 * Wraps the given folder info
	 * 
	 * @param info
	 */
	DirInfoProxy(DirInfoAbs info) {
		// Package-private, so only code in this package creates instances.
		this.info = info;
	}
}
