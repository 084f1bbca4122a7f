package com.jalvelio.backup5.api;

import java.util.Vector;

/**
 * Wraps {@link com.renterex.fileutils.DirInfoAbs}
 * 
 *  
 */
public interface FolderSelection {

	/**
	 * 
	 * @return true if the folder is selected (checked)
	 */
	public boolean isSelected();

	/**
	 * folder is excluded
	 * 
	 * @return true if the folder is excluded
	 */
	public boolean isExcluded();

	/**
	 * A selection contained as a file in the folder
	 * 
	 * @param fileName
	 * @return true if file is included
	 */
	public boolean isFileSelected(String fileName);

	/**
	 * Returns the parent folder
	 * 
	 * @return the parent folder
	 */
	public FolderSelection getParent();

	/**
	 * Select or unselect the folder
	 * 
	 * @param sel
	 */
	public void setSelected(boolean sel);

	/**
	 * Add a selection (file name) to this folder
	 * 
	 * @param fileName
	 */
	public void addFileSelection(String fileName);

	/**
	 * Removes a selection (filename) from this folder
	 * 
	 * @param fileName
	 */
	public void removeFileSelection(String fileName);

	/**
	 * Returns the children of this node
	 * 
	 * @return a vector containing the children of this node
	 */
	public Vector getChildren();
}
