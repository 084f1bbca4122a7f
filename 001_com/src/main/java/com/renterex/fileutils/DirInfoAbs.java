/*
 * Models one directory node in a backup selection tree that Swing tree views can display. Each
 * node keeps user selection state (checked, excluded, selected and excluded file names, filters)
 * and profiling state loaded from ProfiledSelections. Most of the checked, excluded and profiling
 * flags are also inherited from ancestors. A node marked virtual keeps no state of its own and
 * forwards nearly every query and change to its peer. Subclasses list a directory's contents
 * through populateDetailTable, and updateVector merges the returned child paths into childArray,
 * creating linked virtual twins under the peer where one exists.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.ContextEvent;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.fileutils.filters.Passages;
import com.renterex.fileutils.filters.ProfilingFilterSet;
import com.renterex.gui.BackupTreeNode;
import com.renterex.gui.JFileSelectModel;
import com.renterex.gui.TableSorter;
import com.renterex.shared.ProfiledSelections;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public abstract class DirInfoAbs implements BackupTreeNode, Serializable {
	private static final long serialVersionUID = -227678065999984629L;

	protected static final boolean DEBUG = false;

	/**
	 * Orders children case-insensitively by display name; updateVector re-sorts childArray with it
	 * after appending new nodes.
	 */
	protected static Comparator comparator	= new CaseInsensitiveComparator();
	protected transient FilterManager filterManager;

	protected boolean checked = false;
	protected boolean excluded = false;
	protected boolean profilingExcluded = false;
	protected boolean profilingIncluded = false;
	protected boolean profilingFilterIncluded = false;
	
	/**
	 * These record that something in this node's subtree carries the profiling state; the first
	 * two setters push a changed value up through the ancestors.
	 */
	protected boolean hasProfilingExcluded = false;
	protected boolean hasProfilingIncluded = false;
	protected boolean hasProfilingFilterIncluded = false;
	
	protected boolean drive = false;
	protected boolean uncDrive = false;
	protected boolean mydocs = false;
	protected boolean scanned = false;
	/**
	 * hasChildren drives isLeaf, and fetchedChildren turns true only once updateChildArray has
	 * merged a scan result.
	 */
	protected boolean hasChildren = false;
	protected boolean fetchedChildren = false;

	protected boolean virtual = false;

	/**
	 * Both sets stay null until the first add creates a TreeSet; addSelection and addExcluded each
	 * call the opposite remove method for the same name.
	 */
	protected Set selectedFiles;
	protected Set excludedFiles;
	protected Vector childArray = new Vector();
	protected FilterSet filters;
	protected ProfilingFilterSet profilingFilters;
	protected DirInfoAbs parent;
	protected DirInfoAbs peer;
	/**
	 * The path is the sole identity key, used by equals, hashCode and compareTo and matched
	 * against scanned child paths in updateVector.
	 */
	private String dirAbsolutePath;
	private String dirName = null; 
	/**
	 * Volatile so that a flag set by a scanning thread is seen by the UI thread without locking.
	 */
	public transient volatile boolean isScanning = false;
	private transient TableSorter dirDetail = null;
	

        public boolean hasBeenScannedForAnyChildren() {
            if (virtual){
                return peer.hasBeenScannedForAnyChildren();
            }
            return scanned;
	}

        public abstract boolean hasAnyChildren();

        public boolean isLeaf() {
            if (virtual) {
                return peer.isLeaf();
            }
            return (!hasChildren);
		}

		public boolean hasFetchedChildren() {
			return fetchedChildren;
		}

    /**
     * A root node (parent null) always takes File.separator as its path and ignores absPath.
     */
    public DirInfoAbs(String absPath, DirInfoAbs parent, FilterManager filterManager) {
    	this.filterManager = filterManager;
    	this.parent = parent;
    	this.dirAbsolutePath = parent == null ? File.separator : absPath;
    }
    
		public boolean isDrive() {
			return drive;
		}

		public void setDrive(boolean drive) {
			this.drive = drive;
		}

    public boolean isUNCDrive() {
    	return uncDrive;
    }

    public void setUNCDrive(boolean uncDrive) {
    	this.uncDrive = uncDrive;
    }

		public TreeNode getParent() {
			return parent;
		}

		public DirInfoAbs getParentNode() {
			return parent;
		}

		public boolean equals(Object o) {
			return dirAbsolutePath.equals(((DirInfoAbs) o).getDirAbsolutePath());
		}

    public String getDirAbsolutePath(){
    	return dirAbsolutePath;
    }

    public int compareTo(Object o) {
    	return dirAbsolutePath.compareTo(((DirInfoAbs) o).getDirAbsolutePath());
    }

    public int hashCode() {
    	return dirAbsolutePath.hashCode();
    }

  	public boolean getAllowsChildren() {
  		return true;
		}

		public int getIndex(TreeNode node) {
			return childArray.indexOf(node);
		}

    public Enumeration children() {
		return childArray.elements();
    }

    /**
     * Virtual nodes report false because their state lives in the peer. Only this node's own
     * fields are tested here, with no inherited checked or excluded state, and with recurse the
     * loop stops at the first descendant that has any information.
     */
    public boolean hasSelectionInfo(boolean recurse) {
    	if (virtual){
    		return false;
    	}

    	boolean hasInfo = profilingExcluded || profilingIncluded
    										|| profilingFilterIncluded || excluded
											|| checked
											|| (excludedFiles != null && excludedFiles.size() > 0)
											|| (selectedFiles != null && selectedFiles.size() > 0)
											|| (filters != null && filters.size() > 0);
    	if (!hasInfo && recurse){
    		for (int i = 0; !hasInfo && i < childArray.size(); i++){
    			hasInfo = ((DirInfoAbs) childArray.get(i)).hasSelectionInfo(true);
    		}
    	}

		return hasInfo;
    }

	/**
	 * Precedence runs as follows: inherited profiling exclusion wins, then any profiling inclusion
	 * or profiling filter, then user exclusion, then this node's selections, filters or checked
	 * state, and finally any descendant. For example, a directory under a profiling-excluded
	 * parent returns false even if it holds selected files.
	 */
	public boolean hasSome(){
    
    	if (virtual){
    		return peer.hasSome();
    	}
        
    	if(isProfilingExcluded()){
    		return false;
    	}
    	
    	if(isHasProfilingIncluded() || hasProfilingFilter() || isProfilingIncluded()){
    		return true;
    	}
    	
    	if (isExcluded()){
    		return false;
    	}

    	if (!hasSelected() && !hasFilter() && !isChecked()){

    		if (childArray.size() == 0){
    			return false;
    		}    		
    		
    		for (Enumeration enumeration = childArray.elements(); enumeration.hasMoreElements();) {
	        	if(((DirInfoAbs) enumeration.nextElement()).hasSome()){
	        		return true;
	        	}
    		}
    		return false;
    	}
    	return true;
	}
	
	public int getSelectedCount(){
    	if (virtual){
    		return peer.getSelectedCount();
    	}    	
        if (selectedFiles == null){
		    return 0;
	    }
	    return selectedFiles.size();
	}

	public int getExcludedCount(){
		if (virtual){
			return peer.getExcludedCount();
		}
		if (excludedFiles != null){
			return excludedFiles.size();
		}

		return 0;
	}

    public Set getSelectedFiles(){
    	if (virtual){
    		return peer.getSelectedFiles();
    	}		

        return selectedFiles;
    }

    public Set getExcludedFiles(){
    	if (virtual){
    		return peer.getExcludedFiles();
    	}

    	return excludedFiles;
	}
    
    synchronized public void addSelection(String fileName){
	    addSelection(fileName,false);
	}
	
    /**
     * Without override, the add is ignored when this directory or any ancestor is checked or
     * excluded, because isChecked and isExcluded both include inherited state.
     */
    synchronized  public void addSelection(String fileName, boolean override){
    	if (virtual){
    		peer.addSelection(fileName, override);
    		return;
    	} 
    	
    	if(!override && (isChecked() || isExcluded())){
    		return;
    	} 
    	
    	if (selectedFiles == null){
    		selectedFiles = new TreeSet();
    	}
    	
    	selectedFiles.add(fileName);
        removeExcluded(fileName);        
    }
    
	synchronized public void addExcluded(String fileName)	{
		addExcluded(fileName, false);
	}

	/**
	 * Unlike addSelection, the guard here tests only this node's own excluded field, so exclusion
	 * inherited from an ancestor does not block the add.
	 */
	public void addExcluded(String fileName, boolean override){
		if (virtual){
			peer.addExcluded(fileName, override);
			return;
		}
		
		if (!override && (excluded)){
			return;
		}
		
		if (excludedFiles == null){
			excludedFiles = new TreeSet();
		}
		
		excludedFiles.add(fileName);
		removeSelection(fileName);
	}
	
	
	/**
	 * Adds a Filter to this Directory.
	 * 
	 * @param filter the filter to add
	 */
	abstract public void addFilter(Filter filter);

	abstract public void addProfilingFilter(Filter filter);
	
	abstract public void removeProfilingFilter(Filter filter);
	

    synchronized public void setMyDocs(boolean state){
    		mydocs = state;
    }

    public boolean isMyDocs(){
    	return mydocs;
    }

	public void setPeer(DirInfoAbs peer){
		this.peer = peer;
	}

	public DirInfoAbs getPeer(){
		return peer;
	}

	/**
	 * True only for a real node that has been linked to a virtual twin.
	 */
	public boolean hasVirtual() {
		return !virtual && peer != null;
	}

	public boolean isVirtual() {
		return virtual;
	}

	synchronized public void setVirtual(boolean virtual){
		this.virtual = virtual;
	}

	abstract public void removeFilter(Filter filter);
	abstract public void removeSelection(String fileName);
	abstract public void removeExcluded(String fileName);

	public FilterSet getAppliedFilters() {
    	return virtual ? peer.getAppliedFilters() : filters;
	}

	/**
	 * Collects filters from the parent up to the root into a fresh set from filterManager, leaving
	 * out this node's own filters; a virtual ancestor contributes its peer's filters.
	 */
	public FilterSet getInheritedFilters() {
    	DirInfoAbs p    = parent;
    	FilterSet  set = filterManager.newSet();

      while(p != null) {
	      set.addAll(p.getAppliedFilters());
	      p = p.parent;
      }

      return set;
	}
	
	public ProfilingFilterSet getAppliedProfilingFilters(){
    	return virtual ? peer.getAppliedProfilingFilters() : profilingFilters;
    }
		
	public ProfilingFilterSet getInheritedProfilingFilters(){
    	DirInfoAbs p    = parent;
    	ProfilingFilterSet  set = new ProfilingFilterSet();

      while(p != null) {
	      set.addAll(p.getAppliedProfilingFilters());
	      p = p.parent;
      }

      return set;		
    }
	

	public boolean containsSelectedFile(String absolutePath) {
		if (virtual){
			return peer.containsSelectedFile(absolutePath);
		}

		return selectedFiles == null ? false : selectedFiles.contains(absolutePath);
	}

	public boolean containsExcludedFile(String absolutePath) {
		if (virtual){
			return peer.containsExcludedFile(absolutePath);
		}

		return excludedFiles == null ? false : excludedFiles.contains(absolutePath);
	}

    public boolean isChecked() {
    	return isChecked(false);
	}

    /**
     * With checkIgnoreInheritance the result is this node's own flag; otherwise it is true if this
     * node or any ancestor is checked.
     */
    public boolean isChecked(boolean checkIgnoreInheritance) {
    	if (virtual){
    		return peer.isChecked(checkIgnoreInheritance);
    	}

    	return checkIgnoreInheritance ? checked : checked || (parent != null && parent.isChecked());
	}
    
    public boolean isProfilingExcluded() {
    	if (virtual){
    		return peer.isProfilingExcluded();
    	}

    	// Profiling exclusion always inherits, with no option to test only the own flag.
    	return profilingExcluded || (parent != null && parent.isProfilingExcluded());
	}

    public void setProfilingExcluded(boolean profilingExcluded) {
    	if (virtual){
    		peer.setProfilingExcluded(profilingExcluded);
    	}
    	else {
    		this.profilingExcluded = profilingExcluded;
    	}
	}
    
    public boolean isProfilingIncluded() {
    	if (virtual){
    		return peer.isProfilingIncluded();
    	}

		return profilingIncluded || (parent != null && parent.isProfilingIncluded());
	}

    public void setProfilingIncluded(boolean profilingIncluded) {
    	if (virtual){
    		peer.setProfilingIncluded(profilingIncluded);
    	}
    	else {
    		this.profilingIncluded = profilingIncluded;
    	}
	}
		
    public boolean isProfilingFilterIncluded() {
    	if (virtual){
    		return peer.isProfilingFilterIncluded();
    	}

    	return profilingFilterIncluded || (parent != null && parent.isProfilingFilterIncluded());
	}

    public void setProfilingFilterIncluded(boolean profilingFilterIncluded) {
    	if (virtual){
    		peer.setProfilingFilterIncluded(profilingFilterIncluded);
    	}
    	else {
    		this.profilingFilterIncluded = profilingFilterIncluded;
    		// Clearing the flag also drops the stored profiling filters, so hasProfilingFilter
    		// stops seeing them on this node.
    		if(!profilingFilterIncluded  && profilingFilters != null){
    			profilingFilters.clear();
    			profilingFilters = null;
    		}
    	}
	}
    	
    public boolean isHasProfilingExcluded() {
    	if (virtual){
    		return peer.isHasProfilingExcluded();
    	}

		return hasProfilingExcluded;
	}

    public void setHasProfilingExcluded(boolean hasProfilingExcluded) {
    	if (virtual){
    		peer.setHasProfilingExcluded(hasProfilingExcluded);
    	}
    	else {
    		this.hasProfilingExcluded = hasProfilingExcluded;
		    // Recursion climbs only while the parent holds a different value and stops at the
		    // first ancestor that already matches.
		    if (parent != null && parent.isHasProfilingExcluded() != hasProfilingExcluded) {
		    	parent.setHasProfilingExcluded(hasProfilingExcluded);
		    }
    	}
	}
	
    public boolean isHasProfilingIncluded() {
    	if (virtual){
    		return peer.isHasProfilingIncluded();
    	}

		return hasProfilingIncluded;
	}

    public void setHasProfilingIncluded(boolean hasProfilingIncluded) {
    	if (virtual){
    		peer.setHasProfilingIncluded(hasProfilingIncluded);
    	}
    	else {
    		this.hasProfilingIncluded = hasProfilingIncluded;
		    if (parent != null && parent.isHasProfilingIncluded() != hasProfilingIncluded) {
		    	parent.setHasProfilingIncluded(hasProfilingIncluded);
		    }
    	}
	}
		
    public boolean isHasProfilingFilterIncluded() {
    	if (virtual){
    		return peer.isHasProfilingFilterIncluded();
    	}

		return hasProfilingFilterIncluded;
	}

    public void setHasProfilingFilterIncluded(boolean hasProfilingFilterIncluded) {
    	if (virtual){
    		peer.setHasProfilingFilterIncluded(hasProfilingFilterIncluded);
    	}
    	else {
    		this.hasProfilingFilterIncluded = hasProfilingFilterIncluded;
    	}
	}

    public boolean isExcluded() {
    	return isExcluded(false);
    }

    public boolean isExcluded(boolean checkIgnoreInheritance){
    	if (virtual){
    		return peer.isExcluded(checkIgnoreInheritance);
    	}

    	return checkIgnoreInheritance ? excluded : excluded || (parent != null && parent.isExcluded());
    }
    
	public boolean hasSelected() {
		if (virtual) {
			return peer.hasSelected();
		}

		if(getSelectedCount() > 0) {
			return true;
		}

		return false;
	}

		/**
		 * True when this node has its own filters or any ancestor does, since hasInheritedFilters
		 * asks each parent in turn.
		 */
		public boolean hasFilter() {
    	if (virtual) {
    		return peer.hasFilter();
    	}

			if(filters != null && filters.size() > 0) {
				return true;
			}

    		return hasInheritedFilters();
		}
		
		public boolean hasProfilingFilter() {
			if (virtual) {
				return peer.hasProfilingFilter();
			}

			if(profilingFilters != null && profilingFilters.size() > 0) {
				return true;
			}

			return hasInheritedProfilingFilters();
		}
		

		public boolean hasInheritedFilters() {
			if(parent == null) {
				return false;
			}

			if(parent.hasFilter()) {
				return true;
			}

			return parent.hasInheritedFilters();
		}
		
		public boolean hasInheritedProfilingFilters() {
			if(parent == null) {
				return false;
			}

			if(parent.hasProfilingFilter()) {
				return true;
			}

			return parent.hasInheritedProfilingFilters();
		}

		/**
		 * Counts only this node's own excluded flag and excluded files, not inherited exclusion,
		 * and then searches every descendant.
		 */
		public boolean hasExcluded() {
		if (virtual){
			return peer.hasExcluded();
		}
		if(getExcludedCount() > 0 || excluded){
			return true;
		}
		if (childArray.size() == 0){
			return false;
		}
		for (Enumeration enumeration = childArray.elements(); enumeration.hasMoreElements();){
			if(((DirInfoAbs) enumeration.nextElement()).hasExcluded()){
				return true;
			}
		}
		return false;
	}

    public abstract void setChecked(boolean checked);
    public abstract void clearSelection();
    public abstract void setExcluded(boolean excluded);

    public String toString(){
	    return getName();
	}

		public TreeNode getChildAt(int childIndex) {
			return (TreeNode) childArray.get(childIndex);
		}

		public int getChildCount() {
			return childArray.size();
		}

		/**
		 * The result is computed once and cached. A UNC drive shows its whole path. Otherwise
		 * backslashes become slashes, the last character is removed as a trailing separator, and
		 * the text after the last slash remains: "C:\Data\Docs\" gives "C:/Data/Docs", then
		 * "Docs". The root path "/" gives an empty name.
		 */
		public String getName() {
			if (dirName == null) {
				if (uncDrive) {
					dirName = dirAbsolutePath;
				}
				else {
					String absPath = dirAbsolutePath.replace('\\', '/');
					int lastChar = absPath.length() - 1;
					// The final character is always dropped, so a path with no trailing separator
					// loses its last letter, for example "/tmp/abc" gives "ab".
					if (lastChar > -1) absPath = absPath.substring(0, lastChar);
					int lastSlash = absPath.lastIndexOf('/');
					dirName = lastSlash < 0 ? absPath : absPath.substring(lastSlash + 1);
				}
			}

			return dirName;
		}

		public synchronized boolean removeChild(DirInfoAbs child) {
				return childArray.remove(child);
		}

		public synchronized void addChild(DirInfoAbs child) {
				childArray.add(child);
				hasChildren = true;
		}

		public synchronized Vector getOldChildren() {
				return childArray;
		}

		public synchronized DirInfoAbs[] getChildren(boolean critical) {
			return getChildren(critical, null);
		}

		public abstract DirInfoAbs[] getChildren(boolean critical, JFileSelectModel model);

		/**
		 * Root nodes fire SELECTION_MODEL_ROOT_CHILDREN so listeners can refresh the top level.
		 * The node is then marked scanned and fetched, and hasChildren is taken from the merged
		 * result.
		 */
		protected void updateChildArray(Vector newChildVector) {
			if (virtual) {
				peer.updateChildArray(newChildVector);
			}
			else {
				updateVector(newChildVector);
				if (parent == null) {
					BackupCoreFactory.getContext().fireContextEvent(
									new ContextEvent(this, ContextEvent.SELECTION_MODEL_ROOT_CHILDREN));
				}

				fetchedChildren = true;
				scanned = true;
				hasChildren = !childArray.isEmpty();
			}
		}

    /**
     * The subclass fills the table and returns the child directory paths it found; those paths are
     * merged into the tree before the table is returned.
     */
    public TableSorter updateFileTable(TableSorter dirDetail, boolean critical){
	    Vector v;
	    if (virtual){
	        return peer.updateFileTable(dirDetail, critical);
		}
        
	    v = populateDetailTable(dirDetail, critical);
	    updateChildArray(v);        
	    dirDetail.sortLike(dirDetail);
	    return dirDetail;
	}
    
    protected abstract Vector populateDetailTable(TableSorter dirDetail, boolean filter);
    
    public String getMouldedAbsolutePath() {
            return dirAbsolutePath;
	}
    
    protected void finalize() throws Throwable {
        dirName = null;
        dirAbsolutePath = null;
        selectedFiles = null;
        excludedFiles = null;
        childArray = null;
        parent = null;
    }

    public boolean isScanning() {
        return isScanning;
    }
    
    public void setScanning(boolean b) {
        isScanning = b;
    }
    
    /**
     * Old children whose path is still listed are kept, and their path is removed from the list.
     * Old children that are gone are dropped, along with their virtual twin from the twin's
     * parent. The paths left over become new nodes. Example: old children A and B with new list B
     * and C remove A, keep B, and create C. Virtual and UNC children are never removed here.
     */
    protected void updateVector(Vector newChildVector) {
        if(virtual) {
        	getPeer().updateVector(newChildVector);
        	return;
        }
        
        // Natural ordering is needed for the binarySearch below, which looks up each old child's
        // path string in this list.
        Collections.sort(newChildVector);
        ListIterator oldChildren = childArray.listIterator();
        
        while(oldChildren.hasNext()) {
            DirInfoAbs tempOldChild = (DirInfoAbs)oldChildren.next();
            if(tempOldChild.isVirtual() || tempOldChild.isUNCDrive()) {
            	continue;
            }
            
            int tempOldIndex = Collections.binarySearch(newChildVector, tempOldChild.getMouldedAbsolutePath());
            if(tempOldIndex < 0) {
                // Removing through the iterator keeps the iteration over childArray valid.
                oldChildren.remove();
                if(tempOldChild.hasVirtual()) {
                	tempOldChild.getPeer().getParentNode().removeChild(tempOldChild.getPeer());
                }
            }
            else {
                newChildVector.remove(tempOldIndex);
            }
        }
        if(newChildVector.size() > 0) {
            for(Iterator it = newChildVector.iterator(); it.hasNext();) {
                String tempNewChild = (String)it.next();
            	DirInfoAbs temp = newNode(tempNewChild);
                // On a volume-based host, children of the root are drives.
                if(parent == null && filterManager.isHostOSVolumeBased()) {
	                temp.setDrive(true);
                }
                childArray.add(temp);
                // When this node has a twin, each new child also gets a virtual twin under it, and
                // the two are linked to each other in both directions.
                if(hasVirtual()) {
                	DirInfoAbs tempPeer = getPeer().newNode(tempNewChild);
                	tempPeer.setVirtual(true);
                	getPeer().addChild(tempPeer);
                	temp.setPeer(tempPeer);
                	tempPeer.setPeer(temp);
                }
            }
            // New nodes were appended at the end, so the whole vector is re-sorted by name.
            Collections.sort(childArray, comparator);
        }
    }

    /**
     * Loads this path's profiled state from the shared ProfiledSelections instance. When no
     * filters are listed, clearing the filter flag also discards any stored profiling filters.
     * Otherwise every filter is added before the flag is set.
     */
    public void setSelectionState() {
		ProfiledSelections ps = ProfiledSelections.getInstance();
		setProfilingExcluded(ps.isExcludedDir(getDirAbsolutePath()));
		setProfilingIncluded(ps.isIncludedDir(getDirAbsolutePath()));
		setHasProfilingIncluded(ps.isInIncludedPath(getDirAbsolutePath()));
		Filter filters[] = ps.getFiltersForDir(getDirAbsolutePath());
		if(filters == null) {
		    setProfilingFilterIncluded(false);
		}
		else {
		    for(Filter filter : filters) {
			 addProfilingFilter(filter);
		    }
		    setProfilingFilterIncluded(true);

		}
    }
    
    protected abstract DirInfoAbs newNode(String absInfo);
    
    /**
     * Ancestors' filters are combined with this node's own, and their definitions are joined with
     * ';' and no trailing separator, so definitions a and b give "a;b".
     */
    public String getFilterString() {
    	FilterSet filterStore = getInheritedFilters();
        filterStore.addAll(getAppliedFilters());
        Filter[] filterSet = filterStore.toArray();
        StringBuffer filterString = new StringBuffer(50);
        for(int i = 0; i < filterSet.length; i++) {
            filterString.append(filterSet[i].getDefinition());
            if(i + 1 < filterSet.length) {
            	filterString.append(';');
            }
        }
        return filterString.toString();
    }
    
    /**
     * The passages come from the same combined set of inherited and own filters as
     * getFilterString.
     */
    public Passages getPassages() {
    	FilterSet filterStore = getInheritedFilters();
        filterStore.addAll(getAppliedFilters());
        return filterStore.getPassages();
    }

    public Passages getProfilingPassages() {
    	ProfilingFilterSet filterStore = getInheritedProfilingFilters();
        filterStore.addAll(getAppliedProfilingFilters());
        return filterStore.getPassages();
    }
    
    /**
     * Both arguments are expected to be of the same kind: FileInfo objects compare by file name,
     * and anything else is cast to DirInfoAbs and compared by getName.
     */
    private static class CaseInsensitiveComparator implements Comparator {
        public int compare(Object o1, Object o2) {
        	if(o1 instanceof FileInfo) {
	            FileInfo c1 = (FileInfo)o1;
	            FileInfo c2 = (FileInfo)o2;
	            return c1.getFileName().compareToIgnoreCase(c2.getFileName());
        	}
        	DirInfoAbs c1 = (DirInfoAbs)o1;
            DirInfoAbs c2 = (DirInfoAbs)o2;
            return c1.getName().compareToIgnoreCase(c2.getName());
        }
    }
    

}
