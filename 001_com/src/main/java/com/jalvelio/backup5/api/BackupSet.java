package com.jalvelio.backup5.api;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.SelectionFileSet;

/**
 * Must be a proxy for the backup set used by the backup application.
 * 
 *  
 */
//TODO make backup set proxy listening for changes made by the main program
public class BackupSet {

	/**
	 * We need a mutex
	 */
	private final static Object lock = new Object();

	/**
	 * The internal backup set
	 */
	private SelectionFileSet selectionSet;

	/**
	 * Returns the backupset
	 * 
	 * @return the BackupSet
	 */
	public static BackupSet getBackupSet() {
		// Each call wraps the factory's current selection set in a new BackupSet.
		synchronized (lock) {
			return new BackupSet(BackupCoreFactory.getSelectionSet());
		}
	}

	/**
	 * Wraps the given selection set
	 * 
	 * @param selectionSet
	 */
	private BackupSet(SelectionFileSet selectionSet) {
		super();

		this.selectionSet = selectionSet;
	}

	/**
	 * Returns the folder from the given path
	 * 
	 * @param path
	 * @return the folder at the given path
	 */
	public FolderSelection getFolderSelection(String path) {
		return getFolderSelection(path, false);
	}

	/**
	 * Returns the folder from the given path
	 * 
	 * @param path
	 * @param createTree
	 *            true to force the creation of the full path
	 * @return the folder at the given path
	 */
	public FolderSelection getFolderSelection(String path,
			boolean createTree) {
		// The lock is static, so lookups on all BackupSet instances run one at a time.
		synchronized (lock) {
			// Paths shorter than two characters give null. A null path throws
			// NullPointerException.
			if (path.length() < 2) {
				return null;
			}

			// With createTree false, a path not in the set yields null.
			DirInfoLocal retInfo = selectionSet.findNodeForPath(
					path, createTree);
			if (retInfo == null) {
				return null;
			}
			// A new proxy is made on each call, so two lookups of one path give distinct objects.
			return new DirInfoProxy(retInfo);
		}
	}

	/**
	 * Adds a virtual node to be backed up
	 * 
	 * @param node
	 */
	public void addVirtualNode(VirtualNode node) {
		//TODO implement
	}

}
