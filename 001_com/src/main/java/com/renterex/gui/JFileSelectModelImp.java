/*
 * Keeps the file-selection state for a view. The constructor loads the profiled exclusions, then
 * gets a SelectionFileSet for the view's component and the given filter manager, then runs the
 * inherited configure(). Every read of the set or its root goes through getSelectionSet, which
 * swaps in whatever checkForUpdate returns, so callers see the current set rather than the one
 * built at construction.
 */
package com.renterex.gui;

import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.ProfiledSelections;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class JFileSelectModelImp extends JFileSelectModel {

	private static Logger log = Logger.getRootLogger();
	
	private SelectionFileSet selectionSet; 
	boolean checkMyDocs = false;
	private static final boolean DEBUG = false;
	private FilterManagerLocal filterManager;
	private HashMap nodeIndex = new HashMap();
	

	JFileSelectModelImp(JFileSelectView view, FilterManagerLocal filterManager) {
		super(view);

		this.filterManager = filterManager;

		loadExclusionsFilter();
		selectionSet = SelectionFileSet.getSelectionSet(view.getViewComponent(), filterManager);
		configure();
	}
	
	
	/**
	 * Keys are boxed Long serials; an unknown serial yields null.
	 */
	public DirInfoLocal getNode(long serial) {		
		return (DirInfoLocal)nodeIndex.get(new Long(serial));
	}
	
	
	/**
	 * Writes the current selection set to the default set file; any IOException passes to the
	 * caller.
	 */
	public void saveBackupSet() throws IOException {
		log.debug("Calling saveBackupSet()");		
		BackupUtils.saveSelectionFileSet(Files.getFile(Files.DEFAULT_SET_FILE), getSelectionSet());
	}
	
	
	protected DirInfoAbs getRoot() {
		return getSelectionSet().getRoot();
	}
	
		
	protected DirInfoLocal getRootAsLocal() {
		return getSelectionSet().getRoot();
	}	
	
	public SelectionFileSet getSelectionSet() {
		selectionSet = selectionSet.checkForUpdate();
		return selectionSet;
	}
	

	public void loadExclusionsFilter() {
		profiledSelections = ProfiledSelections.getInstance(true);	
	}
	
	
	public void refreshExclusionsFilter() {
		loadExclusionsFilter();
	}

}
