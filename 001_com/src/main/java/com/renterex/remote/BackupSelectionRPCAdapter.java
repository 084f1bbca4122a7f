/*
 * Exposes the backup file selection held by a `FileSelectionSession` to remote callers. Each
 * public method resolves a path to a `DirInfoLocal` node in the session's selection set, reads or
 * changes it, and returns plain Vectors, Hashtables or booleans. Mutating calls authenticate
 * against "Selection" before taking the lock. They persist node changes with `saveBackupSet`, and
 * filter definitions through the filter manager's `save`. Session work runs inside
 * `synchronized(fsSession)`, so requests on the same session run one at a time. Folder listings
 * share `populateAttribs`, which encodes a node's selection state as a short letter code.
 */
package com.renterex.remote;

import com.jalvelio.backup5.service.FileSelectionSession;
import com.jalvelio.backup5.service.RPCServiceProxy;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.gui.FileCheckData;
import com.renterex.gui.JFileSelectModel;
import com.renterex.gui.JFileSelectModelImp;
import com.renterex.gui.TableSorter;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BackupSelectionRPCAdapter {

    /**
     * The session both supplies the model and filter manager and serves as the lock for all
     * session access here.
     */
    private FileSelectionSession fsSession;
    private static final boolean DEBUG = true;

    public BackupSelectionRPCAdapter(final FileSelectionSession fsSession) {
        this.fsSession = fsSession;
    }

    /**
     * Attaches the named filter to the node at `path` and saves the backup set. It returns false
     * without changing anything when the filter has no definition or the path does not resolve.
     */
    public boolean applyFilter(String path, String filterName) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            Filter filter = fsSession.getFilterManager().getFilter(filterName);
            if (!filter.hasDefinition())
                return false; // No definition...
            DirInfoLocal dir = fsSession.getModel().getSelectionSet().findNodeForPath(path, true);
            if (dir==null)
                return false;
            dir.addFilter(filter);
            fsSession.getModel().saveBackupSet();
            return true;
        }
    }

    /**
     * Mirror of `applyFilter`: it detaches the filter and returns the same false results for an
     * undefined filter or an unknown path.
     */
    public boolean removeFilter(String path, String filterName) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            Filter filter = fsSession.getFilterManager().getFilter(filterName);
            if (!filter.hasDefinition())
                return false; // No definition...
            DirInfoLocal dir = fsSession.getModel().getSelectionSet().findNodeForPath(path, true);
            if (dir==null)
                return false;
            dir.removeFilter(filter);
            fsSession.getModel().saveBackupSet();
            return true;
        }
    }

    /**
     * Returns one Hashtable per filter, with keys `name` and `definition`, in the order `getAll`
     * yields them. Unlike the mutating calls, it does not authenticate.
     */
    public Vector getFilters() {
        synchronized(fsSession) {
            Filter[] filters = fsSession.getFilterManager().getAll();
            Vector array = new Vector(filters.length);
            for (int i=0;i<filters.length;i++) {
                Hashtable filt = new Hashtable();
                filt.put("name", filters[i].getName());
                filt.put("definition", filters[i].getDefinition());
                array.add(filt);
            }
            return array;
        }
    }

    /**
     * Registers the filter through `getFilter(name, spec)` and persists the filter manager. The
     * returned Filter is not used, and the result is true whenever no exception escapes.
     */
    public boolean addFilterSpec(String name, String spec) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            Filter f = fsSession.getFilterManager().getFilter(name, spec);
            fsSession.getFilterManager().save();
            return true;
        }
    }

    /**
     * Looks up the filter by name, removes it from the manager and persists. It returns true
     * whenever no exception escapes.
     */
    public boolean removeFilterSpec(String name) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            Filter f = fsSession.getFilterManager().getFilter(name);
            fsSession.getFilterManager().removeFilter(f);
            fsSession.getFilterManager().save();
            return true;
        }
    }

    /**
     * Acts only when the node's checked state differs from `include`. Repeating a request
     * therefore returns true without saving.
     */
    public boolean setPathInclusion(String path, boolean include) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            DirInfoLocal dir = fsSession.getModel().getSelectionSet().findNodeForPath(path, true);
            if (dir==null)
                return false;

            if (dir.isChecked() != include) {
                dir.setChecked(include);
                // `setChecked` can leave the state unchanged, so the state is read back. A refused
                // change returns false and nothing is saved.
                if (include != dir.isChecked())
                    return false;
                fsSession.getModel().saveBackupSet();
            }

            return true;
        }
    }

    /**
     * Clears the selection under the node and saves. It returns false only when the path is
     * unknown.
     */
    public boolean clearSelection(String path) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            DirInfoLocal dir = fsSession.getModel().getSelectionSet().findNodeForPath(path, true);
            if (dir==null)
                return false;
            dir.clearSelection();
            fsSession.getModel().saveBackupSet();
            return true;
        }
    }

    /**
     * Same pattern as `setPathInclusion`, but for the excluded flag, including the read-back after
     * the setter.
     */
    public boolean setPathExclusion(String path, boolean exclude) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        synchronized(fsSession) {
            DirInfoLocal dir = fsSession.getModel().getSelectionSet().findNodeForPath(path, true);
            if (dir==null)
                return false;

            if (dir.isExcluded() != exclude) {
                dir.setExcluded(exclude);
                if (exclude != dir.isExcluded()) // OK, since setExclude can be conditional
                    return false;
                fsSession.getModel().saveBackupSet();
            }

            return true;
        }
    }

    /**
     * The literal "root" selects the selection set's root instead of a path lookup. An unknown
     * path throws IOException instead of returning false. The parent is passed so that inherited
     * states can be told apart.
     */
    public Hashtable getFolderAttributes(String directory) throws IOException {
        synchronized(fsSession) {
             SelectionFileSet set = fsSession.getModel().getSelectionSet();

            DirInfoLocal dir;
            if (directory.equals("root"))
                dir = set.getRoot();
            else {
                dir = set.findNodeForPath(directory, true);
            }

            if (dir==null)
                throw new IOException("Could not find path "+directory);

            return populateAttribs(new Hashtable(), new StringBuffer(), dir, (DirInfoLocal)dir.getParent());
        }
    }
    
    /**
     * Fills `dirInfo` with `name` (the absolute path), `ifilter` and `filter`, and `attribs`. The
     * filter keys hold names each followed by a semicolon, so filters A and B give "A;B;", and
     * each key is absent when its filter set is empty. The StringBuffer is shared across calls by
     * `getDirs`, so it is reset before use.
     */
    private Hashtable populateAttribs(Hashtable dirInfo, StringBuffer buffer, DirInfoLocal dir, DirInfoLocal parent) {
        buffer.setLength(0); // fast clear...
         dirInfo.put("name", dir.getDirAbsolutePath());

            // Filter info
            FilterSet fs;
            Filter[] filters;
            String fo;

            fs = dir.getInheritedFilters();
            if (fs.size() > 0) {
                filters = fs.toArray();
                fo = "";
                for (int i = 0; i < filters.length; i++) {
                    fo += filters[i].getName() + ";";
                }
                dirInfo.put("ifilter", fo);
            }


            fs = dir.getAppliedFilters();
            if (fs != null && fs.size() > 0) {
                filters = fs.toArray();
                fo = "";
                for (int i = 0; i < filters.length; i++) {
                    fo += filters[i].getName() + ";";
                }
                dirInfo.put("filter", fo);
            }

            // Dir Info
            if (dir.isProfilingExcluded()) {
                buffer.append("PE");
            } else if (dir.isProfilingIncluded()) {
                buffer.append("PS");
            } else if (dir.isProfilingFilterIncluded()) {
                buffer.append("PF");
            } else if (dir.isChecked()) {
                if (dir.isExcluded()) {
                    buffer.append("E");
                } else if (dir.hasExcluded()) {
                    buffer.append("SB"); // Special with excluded inside
                } else if (parent!=null && parent.isChecked()) {
                   buffer.append("IS"); // inherited selection
                } else {
                    buffer.append("S");
                }
            } else if (dir.isExcluded()) {
                if (parent!=null && parent.isExcluded())
                    buffer.append("IE"); // inherited excluded
                else
                    buffer.append("E");
            }

            // Flag letters are appended after the state code, so a node with code S that is a
            // drive and for which `hasSome` is true yields SDH.
            if (dir.isDrive()) buffer.append("D");
            if (dir.isUNCDrive()) buffer.append("N");
            if (dir.hasSome()) buffer.append("H");
        
            dirInfo.put("attribs", buffer.toString());
            
            return dirInfo;
    }
    
    /**
     * Lists the child folders of `directory`, or of the root for "root", each as an attribute
     * table. Children that are not `DirInfoLocal` are skipped, so the Vector can be shorter than
     * the child array.
     */
    public Vector getDirs(String directory) throws IOException {
        synchronized(fsSession) {
            
            SelectionFileSet set = fsSession.getModel().getSelectionSet();

            DirInfoLocal dir;
            if (directory.equals("root"))
                dir = set.getRoot();
            else {
                dir = set.findNodeForPath(directory, true);
            }

            if (dir==null)
                throw new IOException("Could not find path "+directory);

            DirInfoAbs[] children = dir.getChildrenAsLocal(true);
            Vector arr = new Vector(children.length);
            StringBuffer buffer = new StringBuffer();

            for (int i=0;i<children.length;i++)
                if (children[i] instanceof DirInfoLocal) {
                    arr.add(populateAttribs(new Hashtable(), buffer, (DirInfoLocal)children[i], dir));
                }
            return arr;
        }
    }

    /**
     * Top-level entries are the children of the root node, listed with the same attribute tables
     * as any folder.
     */
    public Vector getFilesystemRoots() throws IOException {
        return getDirs("root");
    }

    /**
     * Adds or removes a UNC share as a direct child of the root. A path that does not start with
     * two backslashes returns false before the lock is taken.
     */
    public boolean addNetworkVolume(String path, boolean add) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        if (!path.startsWith("\\\\"))
            return false;

        synchronized(fsSession) {
            SelectionFileSet set = fsSession.getModel().getSelectionSet();
            DirInfoLocal root = set.getRoot();

            // Appends a trailing backslash, so \\server\share and \\server\share\ match the same
            // entry. The match below also ignores case.
            if (path.charAt(path.length()-1) != '\\') {
                path += '\\';
            }

            // find existing
            DirInfoLocal dir;
            boolean found = false;
            Vector children = root.getOldChildren();
            for (int i=0;i<children.size();i++) {
                dir = (DirInfoLocal)children.get(i);
                if (dir.getDirAbsolutePath().equalsIgnoreCase(path)) {
                    found = true;
                    if (!add) { // remove
                        root.removeChild(dir);
                        fsSession.getModel().saveBackupSet();
                        return true;
                    }
                    break;
                }
            }

            // `found` can only still be true here when add was requested for a share that already
            // exists, so the duplicate is refused.
            if (found)
                return false;

            if (add) {
                dir = new DirInfoLocal(path, root, fsSession.getFilterManager());
                dir.setUNCDrive(true);
                dir.hasAnyChildren(); // update some fields...
                root.addChild(dir);
                fsSession.getModel().saveBackupSet();
                return true;
            }

            // Removing a share that is not present returns false.
            return false;
        }
    }

    /**
     * Both toggles authenticate, then delegate with the value written into column 0 of the file
     * table: 1 for exclusion, 0 for inclusion.
     */
    public boolean toggleFileExclusion(String directory, Vector files) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        return toggleFileSelection(directory, files, 1);
    }

    public boolean toggleFileInclusion(String directory, Vector files) throws IOException {
        RPCServiceProxy.authenticate("Selection");
        return toggleFileSelection(directory, files, 0);
    }

    /**
     * Builds a fresh file table for the directory, sorts its row data and binary-searches each
     * requested name by its `toString()`. Names that are not found are skipped. Any exception,
     * including the IOException for an unknown path, is printed and becomes a false result instead
     * of propagating.
     */
    private boolean toggleFileSelection(String directory, Vector files, int exclude) throws IOException {
        synchronized(fsSession) {
            try {
                JFileSelectModelImp filemodel = fsSession.getModel();
                DirInfoLocal dir = filemodel.getSelectionSet().findNodeForPath(directory, true);
                if (dir==null)
                    throw new IOException("Could not find path "+directory);
                filemodel.setSelectedDirInfo(dir);

                TableSorter sorter = filemodel.createNewTableModel(); // get a clean model...
                JFileSelectModel.BackupTableModel model = (JFileSelectModel.BackupTableModel)sorter.getDelegate();

                dir.updateFileTable(sorter, true);
                List data = model.getData();
                // `binarySearch` relies on the list already being sorted in natural order, so this
                // sort must run before the lookups.
                Collections.sort(data);

                for (int i=0;i<files.size();i++) {
                    int index = Collections.binarySearch(data, files.get(i).toString());
                    if (index>-1)
                        model.setValueAt(exclude, index, 0);
                }

                filemodel.saveBackupSet();
                return true;
            }  catch (Exception e) {
                e.printStackTrace();               
            }
        }

        return false;
    }

    /**
     * Returns one Hashtable per row of a freshly built file table, with keys `row`, `name`,
     * `iconidx`, `size` and `date`. Any failure, including an unknown path, is rethrown as
     * IOException carrying the original message.
     */
    public Vector getFiles(String directory) throws IOException {
        synchronized(fsSession) {
            try {

                JFileSelectModelImp filemodel = fsSession.getModel();
                DirInfoLocal dir = filemodel.getSelectionSet().findNodeForPath(directory, true);
                if (dir==null)
                    throw new IOException("Could not find path "+directory);
                filemodel.setSelectedDirInfo(dir);

                TableSorter sorter = filemodel.createNewTableModel(); // get a clean model...
                JFileSelectModel.BackupTableModel model = (JFileSelectModel.BackupTableModel)sorter.getDelegate();
                dir.updateFileTable(sorter, true);

                int rowcount = model.getRowCount();
                Vector files = new Vector(rowcount);

                StringBuffer buffer = new StringBuffer();

                FileCheckData data;
                for (int i=0;i<rowcount;i++) {
                    buffer.setLength(0);
                    data = model.getFileData(i);
                    Hashtable fileInfo = new Hashtable();
                    fileInfo.put("row",  new Integer(i)); // row index in the file table

                    fileInfo.put("name", data.getName());
                    fileInfo.put("iconidx", new Integer(data.getIconIdx()));
                    // Size is reported in KiB, with a minimum of 1 for non-empty files. For
                    // example, 0 bytes gives 0, 500 gives 1, and 3000 gives 2 by integer division.
                    if (data.getLength()==0)
                        fileInfo.put("size", new Integer(0));
                    else
                        fileInfo.put("size", new Integer((int)Math.max(1, data.getLength()/1024)));
                    fileInfo.put("date", data.getDate());

                    files.add(fileInfo);
                }

                return files;
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Error while retrieving file data: "+e.getMessage());
            }
        }
    }
}
