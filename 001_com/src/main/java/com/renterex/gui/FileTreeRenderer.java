/*
 * Picks a tree node's icon by fixed priority. The root gets the server icon, archived nodes a
 * greyed folder, and the documents folder its own set. On Windows the children of the root are
 * drawn as disks, and every other node as a folder. Within each kind, the icon reflects whether
 * the node is checked, has selected content in itself or any descendant, or neither. Each node's
 * user object is cast to RestoreNodeInfo.
 */
package com.renterex.gui;

import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ImageCache;

import java.awt.Component;
import java.awt.Image;
import java.util.Enumeration;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FileTreeRenderer extends DefaultTreeCellRenderer
{
private ImageIcon archivedNodeImage;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
		boolean selected, boolean expanded,
		boolean leaf, int row, boolean hasFocus)
		{
		super.getTreeCellRendererComponent(tree, value, selected,
			expanded, leaf, row,
			hasFocus);
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)value;
		RestoreNodeInfo dni = (RestoreNodeInfo)dmtn.getUserObject();

		if (dmtn.getParent() == null) // root node
			{
			setIcon(ImageCache.getIcon(ImageCache.SERVER));
			}
		else if (dni.isArchivedDate())
			{
			// The grey image is built once per renderer on first use and then reused.
			if (archivedNodeImage == null) // create a greyed version of the folder image
				{
				ImageIcon oim = ImageCache.getIcon(ImageCache.FOLDER);

				Image im = GrayFilter.createDisabledImage(oim.getImage());

				archivedNodeImage = new ImageIcon(im);
				}

			setIcon(archivedNodeImage);
			}
		else if (dni.isMyDocs())
			{
			if (dni.isChecked())
				{
				setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_SELECTED));
				}
			else if (hasSome(dmtn))
				{
				setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_SOME_SELECTED));
				}
			else
				{
				setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS));
				}
			}
		else if (BackupUtils.win32 && dmtn.getParent().getParent() == null)
			{
			if (hasSome(dmtn))
				{
				setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED_DISK));
				}
			else if (dni.isChecked())
				{
				setIcon(ImageCache.getIcon(ImageCache.INCLUDED_DISK));
				}
			else
				{
				setIcon(ImageCache.getIcon(ImageCache.DISK));
				}
			}
		else if (dni.isChecked())
			{
			setIcon(ImageCache.getIcon(ImageCache.INCLUDED_FOLDER));
			}
		else if (hasSome(dmtn))
			{
			setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED));
			}
		else
			{
			setIcon(ImageCache.getIcon(ImageCache.FOLDER));
			}

		return this;
		}

	/**
	 * Depth-first search that stops at the first node that is checked or reports selected content.
	 * A leaf with neither gives false. The whole subtree may be visited on each repaint of the
	 * node.
	 */
	private boolean hasSome(DefaultMutableTreeNode dmtn)
		{
		RestoreNodeInfo dni = (RestoreNodeInfo)dmtn.getUserObject();

		if (dni.hasSelected() || dni.isChecked())
			{
			return true;
			}

		if (dmtn.getChildCount() == 0)
			{
			return false;
			}

		Enumeration e = dmtn.children();

		while (e.hasMoreElements())
			{
			if (hasSome((DefaultMutableTreeNode)e.nextElement()))
				{
				return true;
				}
			}

		return false;
		}
}
