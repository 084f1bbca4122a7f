/*
 * Supplies rows for the directory selected in the restore tree, taking each row's tag state from
 * the tree node rather than from the row. getValueAt finds the node from the tree's selection,
 * falling back to the root, and refreshes the row's checked flag before returning its icon.
 * setValueAt and setValues edit the node's selection set, then repaint the tag cell and the tree.
 * Nodes holding archived-date data refuse edits and show an information message.
 */
package com.renterex.gui;

import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.shared.BackupUtils;

import java.io.File;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

//This model configures the File table for the restore tree-table
// we need a reference to the tree to keep track of the tagged items for the directories

class RestoreTableModel extends FileTableModel{
    private long val;
    private JTree tree;

    public RestoreTableModel(JTree tree) {
        this.tree = tree;
    }

    // Used by the JTable to obtain the info it needs for display in the table.

    public Object getValueAt(int row, int column) {

        RestoreTableInfo ti = (RestoreTableInfo) data.get(row);

        TreePath selectPath = tree.getSelectionPath();
        DefaultMutableTreeNode selectNode = null;
           if(selectPath != null)
                selectNode = (DefaultMutableTreeNode)selectPath.getLastPathComponent();
           else {
             selectNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
           }
        RestoreNodeInfo nodeInfo = (RestoreNodeInfo)selectNode.getUserObject();
        switch (column) {
        case 0:
            // A checked node marks every row checked; otherwise a row is checked only if the
            // node's selection contains its record, so column 0 is recomputed on each render.
            if (nodeInfo.isChecked())
                ti.setChecked(true);
            else
                ti.setChecked(nodeInfo.containsFile(ti.fd));
             return ti.getIcon();
        case 1:
            String f = ti.fd.f;
            // With no separator idx is -1, and substring(0) returns the whole path.
            int idx = f.lastIndexOf(File.separatorChar);
            return f.substring(idx + 1);
        case 2:
            return new Long(ti.fd.size);
        case 3:
            return new Date(ti.fd.time);
        default:
            return new Boolean(false);
        }
    }

    public void setValueAt(int value, int row, int col) {
        RestoreTableInfo ti = (RestoreTableInfo) data.get(row);
        // Unlike getValueAt, this has no root fallback, so a tree node must be selected.
        RestoreNodeInfo nodeInfo = (RestoreNodeInfo)( (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
        if(nodeInfo.isArchivedDate()) {
            String msg = BackupUtils.getLbMessages().getString("R_T_M_Archived_data_warning");
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),msg,"",JOptionPane.INFORMATION_MESSAGE);
            return;
        } else {
            switch (col) {
                case 0:
                    // Toggles the row's membership in the node selection; the value argument is
                    // not consulted.
                    if (!ti.isChecked())
                        nodeInfo.addSelected(ti.fd);
                    else
                        nodeInfo.removeSelected(ti.fd);
                    break;
                default:
                    break;
            }
        }
        // Only column 0 is refreshed, because getValueAt derives it again from the node; the tree
        // repaint lets directory tags reflect the change.
        fireTableCellUpdated(row, 0);
        tree.repaint();
    }

    //Custom selection actions
    public void setValues(int selection, int row) {
        RestoreTableInfo ti = (RestoreTableInfo) data.get(row);
        RestoreNodeInfo nodeInfo = (RestoreNodeInfo)( (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
        if(nodeInfo.isArchivedDate()) {
            String msg = BackupUtils.getLbMessages().getString("R_T_M_Archived_data_warning");
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),msg,"",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Each case acts only when the state would change, so repeated selects add a record once.
        // EXCLUDE behaves the same as DESELECT here.
        switch (selection) {
        case MouseSelectionAdapter.DESELECT:
            if (ti.isChecked())
                nodeInfo.removeSelected(ti.fd);
            break;
        case MouseSelectionAdapter.SELECT:
            if (!ti.isChecked())
                nodeInfo.addSelected(ti.fd);
            break;
        case MouseSelectionAdapter.EXCLUDE:
            if (ti.isChecked())
                nodeInfo.removeSelected(ti.fd);
            break;
        }
        fireTableCellUpdated(row, 0);
        tree.repaint();
    }
    public String getAnnotation() {
        return "Restore Table";
    }
}
