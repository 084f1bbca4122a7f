package com.renterex.gui;

import java.awt.Toolkit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Prevents the menus from growing out of the height of the screen. Instead, it
 * adds items to the top level menu until it has enough elements to fill up the
 * screen.
 */
public class JFixMenu extends JMenu {
	private static final int screenHeight = (int) Toolkit.getDefaultToolkit()
			.getScreenSize().getHeight();

	private int itemHeight;
	private int count;
	private JFixMenu moreMenu;

	public JFixMenu() {
		super();
	}

	public JFixMenu(String s) {
		super(s);
	}

	public JMenuItem add(JMenuItem item) {
		count = getItemCount();
		itemHeight = item.getPreferredSize().height;

		// Each item is assumed to be 25 px tall. With a 768 px screen, count 31 gives 775 > 768,
		// so the 32nd item goes into "More...". Once that submenu exists, it gets every later item
		// and overflows the same way.
		if (25 * count > screenHeight || moreMenu != null) {
			if (moreMenu == null) {
				moreMenu = new JFixMenu("More...");
				super.add(moreMenu);
			}

			return moreMenu.add(item);
		}

		return super.add(item);
	}
}
