/*
 * Shows every file from a name iterator in a size-sorted table, largest first, and lets the user
 * exclude files from a selection set or return them to it through a popup menu. The inner model
 * fetches each row's directory node from the selection set on every cell read. For the icon column
 * it recomputes the row's selection, exclusion, denial and profiling flags from that node, and
 * every column then returns its icon, name, size or date. Popup actions go through setValues,
 * which updates the directory node, the row flags and two running counters: excluded bytes, which
 * getTotSize subtracts from the total, and the file count. Both counters start from whatever
 * setTotSize and setNumFiles supply, and the rows only adjust them.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.SortButtonRenderer;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.fileutils.filters.ProfilingFilterSet;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.fileutils.index.NameIterator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ExcludedList;
import com.renterex.shared.ProfiledSelections;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FileSizesPanel extends JPanel
{
public JSortTable filetable;
private TableSorter sorter;
private SizesTableModel model;
private SelectionFileSet selectionSet;
/**
 * Bytes of files excluded through this panel. Example: totsize 10,000 with one 3,000-byte file
 * excluded makes getTotSize return 7,000, and selecting that file again brings it back to 10,000.
 */
private long exsize = 0;
private long totsize;
/**
 * File count seeded by setNumFiles. Excluding a row lowers it by one and selecting an excluded row
 * raises it by one, with no lower bound.
 */
int numfiles;
private SortButtonRenderer hrenderer;
private final ResourceBundle messages;


	public FileSizesPanel(SelectionFileSet s)
	{
	super();
	messages = BackupUtils.getLbMessages();
	selectionSet = s;
	setLayout(new BorderLayout());
	
	model = new SizesTableModel();

	sorter = new TableSorter(model);

	filetable = new JSortTable(sorter);

	// The cast requires JSortTable to install a SortButtonRenderer on column 0, or a
	// ClassCastException follows. setFileList uses this renderer to show the initial descending
	// arrow.
	hrenderer = (SortButtonRenderer) filetable.getColumnModel().getColumn(0).getHeaderRenderer();

	filetable.addMouseMotionListener(new MouseMotionAdapter()
		{
		public void mouseMoved(MouseEvent e)
			{
			if (sorter != null)
				{
				Point p = new Point(e.getX(), e.getY());
				int rowIdx = filetable.rowAtPoint(p);
				
				// rowAtPoint gives -1 below the last row, and the tooltip then keeps its previous
				// text.
				if (rowIdx > -1)
					{
					filetable.setToolTipText(sorter.getRowDescription(rowIdx));
					}
				}
			}
		});

	// The popup offers Select and Exclude, but not Deselect.
	boolean popupItems[] = new boolean[3];

	popupItems[0] = true;
	popupItems[1] = true;
	popupItems[2] = false;

	// A "file" lock picks the LOCKED_DOWN mode of the mouse adapter instead of DEFAULT_PANEL. The
	// popup item flags are the same in both modes.
	if (LockDown.isLocked("file"))
	{
		filetable.addMouseListener(new MouseSelectionAdapter(filetable, popupItems, sorter, null, MouseSelectionAdapter.LOCKED_DOWN));
	}
	else
	{
		filetable.addMouseListener(new MouseSelectionAdapter(filetable, popupItems, sorter, null, MouseSelectionAdapter.DEFAULT_PANEL));
	}

	JScrollPane fileSP = new JScrollPane(filetable);
	fileSP.getViewport().setBackground(Color.white);

	add(fileSP, BorderLayout.CENTER);
	
	JPanel cp = new JPanel(new GridLayout(2,1));


	cp.add(new JLabel(messages.getString("F_S_P_Disclaimer")));
	cp.add(new JLabel(messages.getString("F_S_P_Right_click_on_file")));

	add(cp, BorderLayout.NORTH);
	
	}

void setTotSize(long size)
	{
	totsize = size;
	}

long getTotSize()
	{
	return (totsize - exsize);
	}

private void addExSize(long size)
	{
	exsize += size;
	}

private void remExSize(long size)
	{
	exsize -= size;
	}

void setNumFiles(int num)
	{
	numfiles = num;
	}

int getNumFiles()
	{
	return numfiles;
	}

private void addNumFiles()
	{
	numfiles++;
	}

private void minNumFiles()
	{
	numfiles--;
	}

/**
 * Adds one row per name, then sorts by size, largest first. The iterator is closed in the finally
 * block even when reading a name throws. The sort and the table refresh run only if the loop
 * completes.
 */
public void setFileList(NameIterator it)
	throws IndexingException
	{
	try
		{
	while (it.hasNext())
		{
		it.next();
		String name = it.getCurrentName();

		FileCheckData fcd = new FileCheckData(name, true);

		// Entries whose absolute path starts with "PLUGIN:" never become rows.
		if (fcd.getAbsolutePath().startsWith("PLUGIN:")) // skip plugin entries
			{
			continue;
			}

		sorter.addRow(fcd);
		}
	
		}
	finally
		{
		it.close();
		}
	// Column 2 is the size column. The header arrow is set to descending so that it matches the
	// sort on the next line.
	hrenderer.setState(2, SortButtonRenderer.DESCENDING);
	sorter.sortByColumn(2, false);
	sorter.update();
	}

/**
 * getValueAt stores the row's directory node and its merged filter sets in dinfo, filterSet and
 * profilingFilterSet, and setState reads those fields. setState is therefore valid only right
 * after getValueAt has set them for the same row.
 */
class SizesTableModel extends FileTableModel
{
NumberFormat numf = NumberFormat.getInstance();
DirInfoAbs dinfo = null;
ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
FilterSet filterSet;
ProfilingFilterSet profilingFilterSet;
ExcludedList excluded = ExcludedList.getInstance();

	/**
	 * SELECT and DESELECT both turn an excluded row back into a selected one. The path leaves the
	 * node's excluded list and joins its selection, the excluded bytes drop by the row's size, and
	 * the count rises by one. EXCLUDE does the reverse. Any other value changes nothing, and
	 * column 0 is refreshed in every case so that the icon updates.
	 */
	public void setValues(int value, int row)
		{
		FileCheckData fcd = (FileCheckData) data.get(row);

		String dirName = fcd.getDir();

		DirInfoAbs di = selectionSet.findNodeForPath(dirName, false);

		switch(value)
			{
			case MouseSelectionAdapter.DESELECT:
				if (fcd.isExcluded())
					{
					di.removeExcluded(fcd.getAbsolutePath());
					di.addSelection(fcd.getAbsolutePath());
					fcd.setExcluded(false);
					fcd.setChecked(true);
					remExSize(getSizeAt(row));
					addNumFiles();
					}
				break;
			case MouseSelectionAdapter.SELECT:
				if (fcd.isExcluded())
					{
					di.removeExcluded(fcd.getAbsolutePath());
					di.addSelection(fcd.getAbsolutePath());
					fcd.setExcluded(false);
					fcd.setChecked(true);
					remExSize(getSizeAt(row));
					addNumFiles();
					}
				break;
			case 2:
				break;
			// Only a checked row is excluded here; an unchecked row is left alone.
			case MouseSelectionAdapter.EXCLUDE:
				if (fcd.isChecked())
					{
					di.removeSelection(fcd.getAbsolutePath());
					di.addExcluded(fcd.getAbsolutePath());
					fcd.setExcluded(true);
					addExSize(getSizeAt(row));
					minNumFiles();
					}
			}

		fireTableCellUpdated(row, 0);
		}

public String getAnnotation()
	{
	return "File Sizes";
	}


/**
 * Toggles a row. An excluded row returns to the selection exactly as SELECT does. Any other row is
 * added to the node's excluded list and its size counted as excluded, without the isChecked test
 * that setValues applies.
 */
public void setValueAt(int value, int row, int col)
	{
	FileCheckData fcd = (FileCheckData) data.get(row);
	
	String dirName = fcd.getDir();

	DirInfoAbs di = selectionSet.findNodeForPath(dirName, false);

	if (fcd.isExcluded())
		{
		di.removeExcluded(fcd.getAbsolutePath());
		di.addSelection(fcd.getAbsolutePath());
		fcd.setExcluded(false);
		fcd.setChecked(true);
		remExSize(getSizeAt(row));
		addNumFiles();
		}
	else
		{
		di.addExcluded(fcd.getAbsolutePath());
		fcd.setExcluded(true);
		addExSize(getSizeAt(row));
		minNumFiles();
		}
	}


/**
 * Every read, for any column, refetches the directory node and rebuilds both filter sets, but only
 * column 0 runs setState. The name, size and date columns just read the row. Columns outside 0 to
 * 3 give null.
 */
public Object getValueAt(int row, int col)
	{
	FileCheckData fcd = (FileCheckData) data.get(row);
	dinfo = selectionSet.findNodeForPath(fcd.getDir(), false);
	if (dinfo == null) // no node yet, so look it up with creation enabled
		{
		dinfo = selectionSet.findNodeForPath(fcd.getDir(), true);
		}
	
	// The merged set starts from the node's inherited filters and adds the filters applied on the
	// node itself. The profiling set below is built the same way.
	filterSet = dinfo.getInheritedFilters();
	filterSet.addAll(dinfo.getAppliedFilters());
	
	profilingFilterSet = dinfo.getInheritedProfilingFilters();
	profilingFilterSet.addAll(dinfo.getAppliedProfilingFilters());

	switch (col)
		{
		case 0:
			setState(fcd);
			return fcd.getIcon();
		case 1:
			return fcd.getName();
		case 2:
			return new Long(fcd.getLength());
		case 3:
			return fcd.getDate();
		}

	return null;
	}



/**
 * Flags on the directory node take precedence over file-level results. A profiling excluded or
 * included directory marks every file in it, a checked directory checks every file, and an
 * excluded directory excludes every file. Otherwise the node's per-path lists decide. File-level
 * profiling hits are also pushed up into the node as "has" markers.
 */
private void setState(FileCheckData fcd)
	{
	boolean profilingExcluded = profilingExcludedFile(fcd);
	fcd.setProfilingExcluded(profilingExcluded);
	// store the fact that the directory contains at least one profiling excluded file
	if (profilingExcluded)
		{
		dinfo.setHasProfilingExcluded(true);
		}

	if (dinfo.isProfilingExcluded())
		{
		fcd.setProfilingExcluded(true);
		}

	boolean profilingIncluded = profilingIncludedFile(fcd);
	fcd.setProfilingIncluded(profilingIncluded);
	// store the fact that it contains a preselected file
	if (profilingIncluded)
		{
		dinfo.setHasProfilingIncluded(true);
		}

	if (dinfo.isProfilingIncluded())
		{
		fcd.setProfilingIncluded(true);
		}
	
	// does the filename match a profiling includer
	boolean matches = profilingFilterIncludedFile(fcd);
	fcd.setProfilingFilterIncluded(matches);
	
	// Denial has three sources, checked in turn: the global excluded names, the manager's denied
	// filter, and a date cutoff that denies a file dated before the exclusion date. Once the first
	// source sets denied, the later steps can only set it again, never clear it.
	fcd.setDenied(excluded.isExcludedFile(fcd.getName()));
	
	FilterManager fm = filterSet.getFilterManager();
	
	if (fm.getDeniedFilter().allowsThrough(fcd.getName()))
		{
		fcd.setDenied(true);
		}
	else if (fm.getExclusionDate() != null && fm.getExclusionDate().after(fcd.getDate()))
		{
		fcd.setDenied(true);
		}
	if (dinfo.isChecked())
		{
		fcd.setChecked(true);
		}
	else
		{
		fcd.setChecked(dinfo.containsSelectedFile(fcd.getAbsolutePath()));
		}
	
	// Regular filters test only the file name, whereas the profiling filters test the absolute
	// path.
	if (filterSet.allowsThrough(fcd.getName()))
		{
		fcd.setFilterChecked(true);
		}
	else
		{
		fcd.setFilterChecked(false);
		}
	
	if (dinfo.isExcluded())
		{
		fcd.setExcluded(true);
		}
	else
		{
		fcd.setExcluded(dinfo.containsExcludedFile(fcd.getAbsolutePath()));
		}
	}

/**
 * A file counts as profiling excluded if its absolute path is listed, or if its last-modified
 * value is below the profiled exclusion date as a long.
 */
private boolean profilingExcludedFile(FileCheckData fcd)
	{
	if (profiledSelections.isExcludedFile(fcd.getAbsolutePath()))
		{
		return true;
		}
	
	if (fcd.getLastModified() < profiledSelections.getExclusionDateAsLong())
		{
		return true;
		}
	return false;
	}

private boolean profilingIncludedFile(FileCheckData fcd)
	{
	if (profiledSelections.isIncludedFile(fcd.getAbsolutePath()))
		{
		return true;
		}
	return false;
	}

/**
 * @return true if the filename matches an included profiling filter
 */
private boolean profilingFilterIncludedFile(FileCheckData fcd)
	{
	// There are two steps: the set must pass the path, and then at least one filter that matched
	// the path must be registered in the profiled selections. Matching filters that are not
	// profiled give false.
	if (profilingFilterSet.allowsThrough(fcd.getAbsolutePath()))
		{
		Iterator<Filter> it = Arrays.asList(profilingFilterSet.getFiltersMatching(fcd.getAbsolutePath())).iterator();
		while (it.hasNext())
			{
			if (profiledSelections.hasProfiledFilter(it.next()))
				{
				return true;
				}
			}
		}
	return false;
	}

/**
 * This is the same length the size column shows, and it is the amount the excluded-byte counter
 * adds and removes.
 */
private long getSizeAt(int row)
	{
	FileCheckData fcd = (FileCheckData) data.get(row);

	return fcd.getLength();
	}

	}
}
