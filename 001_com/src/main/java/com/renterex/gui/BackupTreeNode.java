/*
 * A Swing tree node that also carries checked and excluded flags, and is Comparable so nodes can
 * be sorted.
 */
package com.renterex.gui;

import javax.swing.tree.TreeNode;


public
interface BackupTreeNode
extends TreeNode, Comparable
{
  public boolean isChecked();
  
  public void setChecked(boolean checked);
  
  public boolean isExcluded();

  public void setExcluded(boolean excluded);
}
