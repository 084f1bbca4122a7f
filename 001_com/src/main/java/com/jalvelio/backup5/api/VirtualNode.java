package com.jalvelio.backup5.api;

import com.renterex.shared.ImageCache;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

/**
 * Abstracts a virtual node to be backed up
 * 
 *  
 */
public abstract class VirtualNode implements FolderSelection {

	/**
	 * Returns the icon for the node
	 * 
	 * @return the icon
	 */
	public ImageIcon getIcon() {
		// The default icon is image cache entry 51. Subclasses override this to show another icon.
		return ImageCache.getIcon(ImageCache.FOLDER);
	}

	/**
	 * Is the node selectable ?
	 * 
	 * @return true if the node can be selected
	 */
	public boolean isSelectable() {
		// Nodes are selectable unless a subclass overrides this.
		return true;
	}

	/**
	 * Callback for the node to add stuff to the popup menu
	 * 
	 * @param menu
	 */
	public void popupEvent(JMenu menu) {
		//empty
	}
}
