/*
 * Holds the serializable selection state of one directory in a tree: flags, selected file names, a
 * filter string, child nodes, and links to a parent and a peer. A node flagged virtual answers its
 * selection and filter queries from its peer instead of from its own fields. hasSome walks the
 * children recursively to report whether anything in the subtree is chosen.
 */
package com.renterex.fileutils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class DirInfo implements Serializable {
	static final long	serialVersionUID	= 8237348471891083651L;
	static final boolean DEBUG = false;

	public boolean checked = false;
	public boolean excluded = false;
	public boolean drive                       = false;
	public boolean scanned                     = false;
	public boolean virtual = false;
	public boolean mydocs = false;
	public File dirName;

	public ArrayList selectedFiles = new ArrayList();
	public ArrayList excludedFiles;
	public Vector childArray = new Vector();
	public String filters;
	public DirInfo parent;
	public DirInfo peer;

	/**
	 * Being transient, this is not written during serialization and is null after an object is
	 * read back.
	 */
	public transient DirInfoLocal newCounterpart = null;
	
	
	public int getSelectedCount(){
		if (virtual){
			return peer.getSelectedCount();
		}		
		return selectedFiles.size();
	}
	public boolean hasFilter(){
			if (virtual){
				return peer.hasFilter();
			}
			if (filters == null){
				return false;
			}
			if (filters.length() > 0){
				return true;
			}
			return false;
	}
	
	public boolean hasSelected(){
		if (virtual){
			return peer.hasSelected();
		}
		if(getSelectedCount() > 0){
			return true;
		}
		return false;
	}
	
	public boolean hasSome(){
		if (virtual) {
			return peer.hasSome();
		}

		if (hasSelected() || hasFilter() || checked) {
			return true;
		}

		if (childArray.size() == 0) {
			return false;
		}

		for (Enumeration enumeration = childArray.elements(); enumeration
				.hasMoreElements();) {
			if (((DirInfo) enumeration.nextElement()).hasSome()) {
				return true;
			}
		}

		return false;
	}
}
