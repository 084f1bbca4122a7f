package com.renterex.gui;

import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.fileutils.filters.ProfilingFilterSet;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ExcludedList;
import com.renterex.shared.ProfiledSelections;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultTreeModel;

/**
 * Model class for file selection GUI. Not much real logic is under this class,
 * it is mostly wrapper class which tells what to call under different
 * situations.
 */
public abstract class JFileSelectModel {

    private JFileSelectView view;
    protected TableSorter tableModel; // TableModel wrapped into TableSorter implementation
    protected ResourceBundle messages;
    private DirInfoAbs selectedDir;
    private FilterSet filterSet;
    private ProfilingFilterSet profilingFilterSet;
    private DefaultTreeModel treeModel;
    protected ProfiledSelections profiledSelections;
    protected long deniedDate = 0;
    private boolean modified = false;
    protected ExcludedList excluded;

    /**
     * Constructor
     *
     * @param view
     */
    JFileSelectModel(JFileSelectView view) {
        // Only references are stored here. The tree and table models stay null until configure()
        // runs, because configure() needs the abstract getRoot().
        this.view = view;
        this.messages = BackupUtils.getLbMessages();
        excluded = ExcludedList.getInstance();
        profiledSelections = ProfiledSelections.getInstance(true);
    }

    /**
     * Return information weather the backup set has been modified
     *
     * @return <b><code>true</code></b> when backup set has been modified
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Sets the flag which defines weather file selection data has been
     * modified, like when files or directories have been checked or excluded in
     * the file browser
     *
     * @param mod
     */
    public void setModified(boolean mod) {
        modified = mod;
    }

    /**
     * Return the Root node
     *
     * @return
     */
    protected abstract DirInfoAbs getRoot();

    /**
     * Actually configures the <code>JFileSelectModel</code> or let it know that
     * it can initialize itself. No full initialization should occur in the
     * constructor.
     */
    protected void configure() {
        treeModel = new DefaultTreeModel(getRoot());
        tableModel = createNewTableModel();
        // Sorts by column 1, which BackupTableModel fills with the file name.
        tableModel.sortByColumn(1, true);
    }

    /**
     * Save the backupset to the designated location
     *
     * @throws Exception
     */
    public abstract void saveBackupSet()
            throws Exception;

    /**
     * Wheather the file is allows to be used basing on the profiling data.
     *
     * @param fcd
     *
     * @return <b><code>true</code> if the file should be excluded basing on the
     * profile.</b>
     */
    private boolean profilingExcludedFile(FileCheckData fcd) {
        if (profiledSelections.isExcludedFile(fcd.getAbsolutePath())) {
            return true;
        }
        // Any file last modified before the profile's exclusion date counts as profiling-excluded,
        // even when its path is not listed.
        if (fcd.getLastModified() < profiledSelections.getExclusionDateAsLong()) {
            return true;
        }
        return false;
    }

    /**
     * Whether the file is considered as explicitly included by the user
     * selection profile.
     *
     * @param fcd
     *
     * @return
     */
    private boolean profilingIncludedFile(FileCheckData fcd) {
        if (profiledSelections.isIncludedFile(fcd.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * Wheather the the file should be included against the profiled filters.
     * This does not take parent folder selection into account, only the file
     * name and parent folder.
     *
     * @param fcd
     */
    private boolean profilingFilterIncludedFile(FileCheckData fcd) {
        // Both conditions must hold: the set lets the path through, and at least one filter
        // matching it is a profiled filter.
        boolean allowed = profilingFilterSet.allowsThrough(fcd.getAbsolutePath());
        if (allowed) {
            for(Filter filter : profilingFilterSet.getFiltersMatching(fcd.getAbsolutePath())) {
				if(JFileSelectModel.this.profiledSelections.hasProfiledFilter(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clear file data from the table
     */
    public void clearFileTable() {
        tableModel.clear();
        tableModel.update();
    }

    /**
     * Creates new instance of the table model with TableSorter wrapper and then
     * return it.
     *
     * @return
     */
    public TableSorter createNewTableModel() {
        return new TableSorter(new BackupTableModel());
    }

    /**
     * Return the ResourceBundle containing GUI texts
     *
     * @return
     */
    public ResourceBundle getMessages() {
        return messages;
    }

    /**
     * Return the currently selected dir information
     *
     * @return
     */
    public DirInfoAbs getSelectedDirInfo() {
        return selectedDir;
    }

    /**
     * Set the selected dir info for the model for other operations
     *
     * @param dir
     */
    public void setSelectedDirInfo(DirInfoAbs dir) {
        // This is an identity check. Passing the same object again keeps the existing filter sets,
        // and a null dir fails on the next line.
        if (selectedDir == dir) {	// already done
            return;
        }
        selectedDir = dir;
        // Inherited and directly applied filters are combined, so a file is judged against its
        // ancestors' filters as well as the dir's own.
        filterSet = selectedDir.getInheritedFilters();
        filterSet.addAll(selectedDir.getAppliedFilters());
        profilingFilterSet = selectedDir.getInheritedProfilingFilters();
        profilingFilterSet.addAll(selectedDir.getAppliedProfilingFilters());
    }

    /**
     * Return the <code>TableSorter</code> wrapped <code>TableModel</code>
     *
     * @return
     */
    public TableSorter getTableModel() {
        return tableModel;
    }

    /**
     * REturn the <code>TreeModel</code> for the JTree
     *
     * @return
     */
    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Called when tree model has been changed, for example when checking of new
     * items.
     *
     * @param dir
     */
    public void treeModelNodeChanged(DirInfoAbs dir) {
        // The dir is selected first so that the filter sets match it. Its peer, when present, is
        // redrawn as well as the node itself.
        setSelectedDirInfo(dir);
        if (dir.getPeer() != null) {
            treeModel.nodeStructureChanged(dir.getPeer());
        }
        treeModel.nodeStructureChanged(dir);
    }

    /**
     * Update the files table to contain the content of the directory.
     *
     * @param dir
     *
     * @return
     */
    public TableSorter updateFileTable(DirInfoAbs dir, boolean checkSelections) {
        setSelectedDirInfo(dir);
        // The dir may return a different sorter, so the field is replaced and callers must use the
        // returned model.
        tableModel = selectedDir.updateFileTable(tableModel, checkSelections);
        return tableModel;
    }

    /**
     * Actual <code>TableModel</code> implementation for displaying file / table
     * data in the section dialog.
     */
    public class BackupTableModel extends FileTableModel {

        private ResourceBundle messages;

        // CONSTRUCTORS
        // ------------------------------------------------------------------
        /**
         * Constructor
         */
        public BackupTableModel() {
            super();
            this.messages = BackupUtils.getLbMessages();
        }

        /**
         * Set state data for the file basen on various flags involved
         *
         * @param fcd
         */
        private void setState(FileCheckData fcd) {
            // Flags are only ever raised here, never cleared, by three things: the file's own
            // profile match, the dir's profiling state, and the deny sources. Both setHasProfiling
            // calls also mark the selected dir itself.
            boolean profilingExcluded = profilingExcludedFile(fcd);
            fcd.setProfilingExcluded(profilingExcluded);
            if (profilingExcluded) {
                selectedDir.setHasProfilingExcluded(true);
            }
            if (selectedDir.isProfilingExcluded()) {
                fcd.setProfilingExcluded(true);
            }

            boolean profilingIncluded = profilingIncludedFile(fcd);
            fcd.setProfilingIncluded(profilingIncluded);
            if (profilingIncluded) {
                selectedDir.setHasProfilingIncluded(true);
            }
            if (selectedDir.isProfilingIncluded()) {
                fcd.setProfilingIncluded(true);
            }
            boolean profilingFilterIncluded = profilingFilterIncludedFile(fcd);
            fcd.setProfilingFilterIncluded(profilingFilterIncluded);
            // A file is denied if it is in the excluded list, matches the denied filter, or is
            // older than the exclusion date. The date is checked only when the denied filter does
            // not match.
            fcd.setDenied(excluded.isExcludedFile(fcd.getName()));
            FilterManager fm = filterSet.getFilterManager();
            // denied filter
            if (fm.getDeniedFilter().allowsThrough(fcd.getName())) {
                fcd.setDenied(true);
            } else {	// date filter
                if (fm.getExclusionDate() != null && fm.getExclusionDate().after(fcd.getDate())) {
                    fcd.setDenied(true);
                }
            }
            if (selectedDir.isChecked()) {
                fcd.setChecked(true);
            } else {
                fcd.setChecked(selectedDir.containsSelectedFile(fcd.getAbsolutePath()));
            }
            if (filterSet.allowsThrough(fcd.getName())) {
                fcd.setFilterChecked(true);
            } else {
                fcd.setFilterChecked(false);
            }
            if (selectedDir.isExcluded()) {
                fcd.setExcluded(true);
            } else {
                fcd.setExcluded(selectedDir.containsExcludedFile(fcd.getAbsolutePath()));
            }
        }

        /**
         * Return the <code>FileCheckData</code> stored in the
         * <code>TableModel</code> at the given index, with its state updated.
         *
         * @param index
         *
         * @return
         */
        public FileCheckData getFileData(int index) {
            FileCheckData fcd = (FileCheckData) data.get(index);
            setState(fcd);
            return fcd;
        }

        /**
         * Fetches the value from the <code>JTable</code> at [row][column]. The
         * value contains class like <code>Boolean</code> or <code>ImageIcon</code>, which the JTable interprets as
         * available value for the cell.
         *
         * @param row
         * @param column
         *
         * @return
         */
        @Override
        public Object getValueAt(int row, int column) {
            FileCheckData fcd = (FileCheckData) data.get(row);
            switch (column) {
                case 0:
                    // Only column 0 refreshes the file's state, because the icon shows it. The
                    // other columns read stored fields.
                    setState(fcd);
                    return fcd.getIcon();

                case 1:
                    return fcd.getName();

                case 2:
                    return new Long(fcd.getLength());

                case 3:
                    return fcd.getDate();

                default:
                    // Any column beyond 3 reads as false.
                    return new Boolean(false);
            }
        }

        /**
         * Applies a new selection status to the file in the given row. The
         * <code>FileCheckData</code> in the model is updated so that its
         * icon state gets properly updated.
         *
         * @param newFileSelectionStatus
         * @param row
         */
        @Override
        public void setValues(int newFileSelectionStatus, int row) {
            modified = true;
            DirInfoAbs dir = selectedDir;
            FileCheckData fcd = (FileCheckData) data.get(row);
            if (!dFile(fcd)) {
                return;
            }
            // Status 0 clears a check or an exclusion, 1 selects, and 3 excludes. Any other value
            // changes nothing but still fires the update below. Switching between selected and
            // excluded removes the old entry first, so a path is never left in both lists.
            switch (newFileSelectionStatus) {
                case MouseSelectionAdapter.DESELECT:
                    if (fcd.isExcluded()) {
                        dir.removeExcluded(fcd.getAbsolutePath());
                        fcd.setExcluded(false);
                    } else {
                        if (fcd.isChecked()) {
                            dir.removeSelection(fcd.getAbsolutePath());
                            fcd.setChecked(false);
                        }
                    }
                    break;

                case MouseSelectionAdapter.SELECT:
                    if (fcd.isExcluded()) {
                        dir.removeExcluded(fcd.getAbsolutePath());
                        dir.addSelection(fcd.getAbsolutePath());
                        fcd.setExcluded(false);
                        fcd.setChecked(true);
                    } else {
                        if (fcd.isChecked()) {
                            // DO NOTHING
                        } else {
                            dir.addSelection(fcd.getAbsolutePath());
                            fcd.setChecked(true);
                        }
                    }
                    break;

                case MouseSelectionAdapter.EXCLUDE:
                    if (fcd.isChecked()) {
                        dir.removeSelection(fcd.getAbsolutePath());
                        dir.addExcluded(fcd.getAbsolutePath());
                        fcd.setChecked(false);
                        fcd.setExcluded(true);
                    } else {
                        if (fcd.isExcluded()) {
                            // do nothing
                        } else {
                            dir.addExcluded(fcd.getAbsolutePath());
                            fcd.setExcluded(true);
                        }
                    }
                    break;
            }
            // Only the icon cell is refreshed. Restructuring the dir's node lets the tree redraw
            // its partial-selection state.
            fireTableCellUpdated(row, 0);
            treeModel.nodeStructureChanged(dir);
        }

        /**
         * Toggles the selection (action 0) or the exclusion (action 1) of the
         * file in the given row.
         *
         * @param action
         * @param row
         * @param column
         */
        @Override
        public void setValueAt(int action, int row, int column) {
            modified = true;
            FileCheckData fcd = (FileCheckData) data.get(row);
            if (!dFile(fcd)) {
                return;
            }
            DirInfoAbs dir = selectedDir;
            // Only the dir's lists are toggled here, not the file's flags. The flags are rebuilt
            // by setState the next time column 0 is read.
            switch (action) {
                case 0:
                    if (fcd.isChecked()) {
                        dir.removeSelection(fcd.getAbsolutePath());
                    } else {
                        dir.addSelection(fcd.getAbsolutePath());
                    }
                    break;

                case 1:
                    if (fcd.isExcluded()) {
                        dir.removeExcluded(fcd.getAbsolutePath());
                    } else {
                        dir.addExcluded(fcd.getAbsolutePath());
                    }
                    break;
            }
            fireTableCellUpdated(row, 0);
            treeModel.nodeStructureChanged(dir);
        }

        //HELPERS
        //------------------------------------------------------------------
        /**
         * Assesses wherther file is allowed to be added basing on the current
         * selection information
         *
         * @param fcd
         *
         * @return Weather the selection data allowes the file to be added
         */
        public boolean dFile(FileCheckData fcd) {
            // A profiling-excluded file cannot be changed. The view is told why, and files older
            // than deniedDate get the dated message, for example "MEDIUM" formatted as the
            // locale's medium date style.
            if (profilingExcludedFile(fcd)) {
                if (fcd.getLastModified() < deniedDate) {
                    String format = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(deniedDate));
                    MessageFormat mf = new MessageFormat("");
                    mf.applyPattern(messages.getString("J_F_S_All_Files_Older_Than_TEMPLATE"));
                    Object[] params = new Object[]{format};
                    view.notifyDFile(mf.format(params));
                } else {
                    view.notifyDFile(messages.getString("J_F_S_File_Has_Been_Excluded"));
                }
                return false;
            }
            return true;
        }
    }
}
