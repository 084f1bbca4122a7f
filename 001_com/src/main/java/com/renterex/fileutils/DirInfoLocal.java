/*
 * Models one directory of the local file system as a node in a selection tree. Each node holds its
 * checked and excluded flags, its per-file selections and exclusions, and its filter sets. A
 * virtual node holds none of this itself: each mutator forwards to its peer node. Children are
 * listed lazily through DirIterator instances from DirIteratorFactory. On volume-based systems the
 * parentless node uses a root iterator. The copy constructor rebuilds a whole local tree from a
 * DirInfo tree, recursing into children and re-linking peer pairs through newCounterpart. The
 * mutators are synchronized on the node.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.ProfilingFilterSet;
import com.renterex.gui.FileCheckData;
import com.renterex.gui.JFileSelectModel;
import com.renterex.gui.TableSorter;
import com.renterex.shared.BackupUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class DirInfoLocal extends DirInfoAbs
	{
	static final long serialVersionUID = 8237348471891083651L;

	public DirInfoLocal(String _dirname, DirInfoLocal _parent, FilterManager filtermanager)
		{
		super(BackupUtils.getMouldedPath(_dirname), _parent, filtermanager);
		}

	/**
	 * Deep-copies a DirInfo subtree. Children are built recursively after this node's own state is
	 * set, so each child copy is attached to the already built copy of its parent.
	 */
	public DirInfoLocal(DirInfo other, DirInfoLocal _parentLocal, FilterManager filtermanager)
		{
		super(BackupUtils.getMouldedPath(other.dirName.getAbsolutePath()), _parentLocal, filtermanager);
		// copy volume info
		drive = other.drive;
		mydocs = other.mydocs;

		virtual = other.virtual;
		if (!virtual)
			{
			// copy peripheral information.
			// copy selection state
			checked = other.checked && !isChecked(); // one peer only descend
			excluded = other.excluded && !isExcluded(); // one peer only descend
			fetchedChildren = false; // don't copy children
			// Children are not copied as fetched, so hasChildren comes from the source's child
			// count; an absent or empty list gives false.
			hasChildren = (other.childArray == null) ? false : (other.childArray.size() > 0);
			scanned = other.scanned;
			if (other.excludedFiles != null)
				excludedFiles = new TreeSet<String>(other.excludedFiles);
			if (other.selectedFiles != null)
				selectedFiles = new TreeSet<String>(other.selectedFiles);
			// copy filters, remove filter which is in parent chain
			if (other.filters != null)
				{
				// The filters string is split on ';' and each name is resolved through the filter
				// manager. A filter is added only when no ancestor's filter set contains it, so an
				// inherited filter is not stored again. For example, with "a;b" and a parent
				// holding a, only b is added here.
				StringTokenizer st = new StringTokenizer(other.filters, ";", false);
				while (st.hasMoreTokens())
					{
					Filter filter = filtermanager.getFilter(st.nextToken());
					boolean isFilterMissingInParentChain = true;
					DirInfoLocal localparent = _parentLocal;
					while (isFilterMissingInParentChain && localparent != null)
						{
						if (localparent.filters != null)
							isFilterMissingInParentChain = !localparent.filters.contains(filter);
						localparent = localparent.getParentNodeAsLocal();
						}
					if (isFilterMissingInParentChain)
						addFilter(filter);
					}
				}
			}

		// link the copy to its source and to the copy of the peer
		other.newCounterpart = this;
		// Whichever of two peers is copied second finds the other's counterpart already set and
		// links both copies to each other. The copy made first leaves peer unset until then.
		if (other.peer != null && other.peer.newCounterpart != null)
			{
			peer = other.peer.newCounterpart;
			other.peer.newCounterpart.peer = this;
			}
		// The child vector is created even when the source has none, so later code can enumerate
		// it without a null check.
		childArray = new Vector<DirInfoAbs>(other.childArray == null ? 0 : other.childArray.size());
		if (other.childArray != null)
			for (int i = 0; i < other.childArray.size(); i++)
				childArray.add(new DirInfoLocal((DirInfo) other.childArray.get(i), this, filtermanager));
		}

	/**
	 * The filter set is created on first use through the filter manager; a virtual node stores
	 * nothing and forwards to its peer.
	 */
	public synchronized void addFilter(Filter filter)
		{
		if (virtual)
			{
			peer.addFilter(filter);
			return;
			}
		if (filters == null)
			filters = filterManager.newSet();
		filters.add(filter);
		}

	public synchronized void removeFilter(Filter filter)
		{
		if (virtual)
			{
			peer.removeFilter(filter);
			return;
			}
		if (filters == null)
			return;
		filters.remove(filter);
		}

	public synchronized void addProfilingFilter(Filter filter)
		{
		if (virtual)
			{
			peer.addProfilingFilter(filter);
			return;
			}
		if (profilingFilters == null)
			profilingFilters = new ProfilingFilterSet();
		profilingFilters.add(filter);
		}

	public synchronized void removeProfilingFilter(Filter filter)
		{
		if (virtual)
			{
			peer.removeProfilingFilter(filter);
			return;
			}
		if (profilingFilters == null)
			return;
		profilingFilters.remove(filter);
		}

	public synchronized void removeSelection(String fn)
		{
		if (virtual)
			{
			peer.removeSelection(fn);
			return;
			}
		if (selectedFiles == null)
			return;
		selectedFiles.remove(fn);
		}

	public DirInfoLocal getParentNodeAsLocal()
		{
		return (DirInfoLocal) parent;
		}

	public synchronized void removeExcluded(String fn)
		{
		if (virtual)
			{
			peer.removeExcluded(fn);
			return;
			}
		if (excludedFiles == null)
			return;
		excludedFiles.remove(fn);
		}

	/**
	 * Answers whether the directory has at least one subdirectory that is not a link, scanning
	 * only until the first one. The answer is cached through scanned. An IOException leaves
	 * scanned false and reports no children, so the next call scans again.
	 */
	public boolean hasAnyChildren()
		{
		if (virtual)
			return peer.hasAnyChildren();
		if (!scanned)
			{
			try
				{
				DirIterator dir;
				// On a volume-based OS the top node, which has no parent, lists the drive roots
				// instead of a path.
				if (BackupUtils.isVolumeBasedOS() && parent == null)
					dir = DirIteratorFactory.createRootIterator(true);
				else
					dir = DirIteratorFactory.createIterator(getMouldedAbsolutePath(), "*", true);
				// stop at the first real sub directory
				while (dir.hasMoreFiles())
					{
					FileInfo f = dir.nextFile();
					if (f.isDirectory() && !f.isLink())
						{
						hasChildren = true;
						break;
						}
					}
				dir.close();
				scanned = true;
				}
			catch (IOException ex)
				{
				scanned = false;
				hasChildren = false;
				}
			}
		return hasChildren;
		}

	/**
	 * Probes for subdirectories and applies the selection state at creation, so the new node can
	 * report whether it expands before its children are fetched.
	 */
	protected DirInfoAbs newNode(String dirname)
		{
		DirInfoLocal node = new DirInfoLocal(dirname, this, filterManager);
		node.hasAnyChildren();
		node.setSelectionState();
		return node;
		}

	public synchronized void setChecked(boolean b)
		{
		if (virtual)
			{
			peer.setChecked(b);
			return;
			}
		// Unchecking is ignored while the parent reports checked. After the flag is set, every
		// child is asked to uncheck, and each child applies this same guard against its own
		// parent.
		if (!b && parent != null && parent.isChecked())
			return;
		this.checked = b;
		Enumeration e = childArray.elements();
		while (e.hasMoreElements())
			((DirInfoAbs) e.nextElement()).setChecked(false);
		}

	public synchronized void clearSelection()
		{
		if (virtual)
			{
			peer.clearSelection();
			return;
			}
		// Returns early when the node reports neither selections nor exclusions, skipping the
		// recursive walk. Otherwise the flags, sets and filters are dropped here and in every
		// child.
		if (!hasSome() && !hasExcluded())
			return;

		checked = false;
		excluded = false;
		excludedFiles = null;
		filters = null;
		selectedFiles = null;
		Enumeration e = childArray.elements();
		while (e.hasMoreElements())
			((DirInfoAbs) e.nextElement()).clearSelection();
		}

	public synchronized void setExcluded(boolean b)
		{
		if (virtual)
			{
			peer.setExcluded(b);
			return;
			}
		// Clearing exclusion is ignored while the parent reports excluded. Unlike setChecked, the
		// children are left as they are.
		if (!b && parent != null && parent.isExcluded())
			return;
		this.excluded = b;
		}

	/**
	 * Lists the directory sorted by comparator, adds each displayable file as a row of ts, and
	 * returns the moulded paths of its non-link subdirectories. With a null ts the table is
	 * skipped and only subdirectories are collected.
	 */
	protected Vector populateDetailTable(TableSorter ts, boolean skipDirFiles)
		{
		if (virtual)
			return peer.populateDetailTable(ts, skipDirFiles);

		if (ts != null)
			ts.clear();
		List files = getFilesAndDirsAsList("*", true);
		if (ts != null)
			ts.initData(files.size());
		String path = getMouldedAbsolutePath();
		// files go into the table, directories are returned
		Vector dirs = new Vector();
		for (int i = 0; i < files.size(); i++)
			{
			FileInfo f = (FileInfo) files.get(i);
			if (!BackupUtils.isDisplayableDrive(f.getPath()))
				continue;
			if (ts != null)
				{
				if (!f.isDirectory())
					ts.addRow(new FileCheckData(f, path));
				else if (!f.isLink())
					dirs.add(BackupUtils.getMouldedPath(f.getPath()));
				}
			else if (!f.isLink() && f.isDirectory())
				dirs.add(BackupUtils.getMouldedPath(f.getPath()));
			}
		return dirs;
		}

	public DirInfoAbs[] getChildren(boolean isForced, JFileSelectModel model)
		{
		return getChildrenAsLocal(isForced, model);
		}

	public DirInfoAbs[] getChildrenAsLocal(boolean isForced)
		{
		return getChildrenAsLocal(isForced, null);
		}

	/**
	 * A virtual node refreshes through its peer, then re-sorts its own child vector. Without
	 * isForced the cached children are returned unchanged. A forced refresh goes through the
	 * model's table update when a model is given, or else rescans. An empty rescan resets the
	 * fetched, scanned and hasChildren flags so that hasAnyChildren scans again; a non-empty one
	 * passes the paths to updateChildArray.
	 */
	private synchronized DirInfoAbs[] getChildrenAsLocal(boolean isForced, JFileSelectModel model)
		{
		if (virtual)
			{
			((DirInfoLocal) peer).getChildrenAsLocal(isForced, model);
			Collections.sort(childArray, comparator);
			}
		else
			{
			if (isForced)
				{
				if (model != null)
					updateFileTable(model.getTableModel(), true);
				else
					{
					Vector children = populateDetailTable(null, true);
					if (children.size() == 0)
						{
						childArray.clear();
						fetchedChildren = false;
						scanned = false;
						hasChildren = false;
						}
					else
						updateChildArray(children);
					}
				}
			}

		// Returns a separate array, so callers iterate over it rather than over childArray itself.
		DirInfoAbs[] tempArray = new DirInfoAbs[childArray.size()];
		childArray.toArray(tempArray);
		return tempArray;
		}

	public DirIterator getDirIterator(String filter)
		{
		return getDirIterator(filter, false);
		}

	/**
	 * Returns null when the iterator cannot be opened; the callers here check for null before use.
	 */
	private DirIterator getDirIterator(String filter, boolean reuseItem)
		{
		if (virtual)
			return ((DirInfoLocal) peer).getDirIterator(filter, reuseItem);

		try
			{
			if (BackupUtils.isVolumeBasedOS() && parent == null)
				return DirIteratorFactory.createRootIterator(reuseItem);
			else
				return DirIteratorFactory.createIterator(getDirAbsolutePath(), filter,
						reuseItem);
			}
		catch (IOException ex)
			{
			return null;
			}
		}

	/**
	 * Collects the paths of plain files matching pattern and skips directories; a directory that
	 * cannot be opened gives an empty list.
	 */
	public List getFilenames(String pattern)
		{
		DirIterator dir = getDirIterator(pattern, true);
		List fnames = new ArrayList();
		if (dir != null)
			{
			FileInfo f;
			while (dir.hasMoreFiles())
				{
				f = dir.nextFile();
				if (!f.isDirectory())
					fnames.add(f.getPath());
				}
			dir.close();
			}
		return fnames;
		}

	/**
	 * Links are dropped, and the iterator is closed in finally even when iteration throws. The
	 * into flag only decides whether the result is sorted with comparator.
	 */
	private List getFilesAndDirsAsList(String pattern, boolean into)
		{
		DirIterator dir = getDirIterator(pattern, false);
		if (dir == null)
			return Collections.EMPTY_LIST;

		List fil = new ArrayList();
		FileInfo f;
		try
			{
			while (dir.hasMoreFiles())
				{
				f = dir.nextFile();
				if (!f.isLink())
					fil.add(f);
				}
			}
		finally
			{
			dir.close();
			}

		if (into)
			Collections.sort(fil, comparator);
		return fil;
		}

	public String getVolume()
		{
		if (parent == null)
			return null;
		// The root node reports no volume; a UNC drive uses its whole path as the volume.
		return uncDrive ? getDirAbsolutePath() : BackupUtils.getVolume(getDirAbsolutePath());
		}
	}
