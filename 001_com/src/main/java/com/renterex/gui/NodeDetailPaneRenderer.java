package com.renterex.gui;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * An object that provides a JComponent to be used to display detail information about
 * tree nodes.
 *
 */
public interface NodeDetailPaneRenderer {
    /**
     * Gets a JComponent to be used to display node detail information
     *
     * @param nodeObject The tree node to display
     * @return The JComponent to use to display information
     */
    public JComponent getNodeDetailPaneComponent(TreeNode nodeObject);
}
