package com.renterex.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Status bar to hold components similar to a simple status bar in a window. A StatusBar is able to hold one or more
 * label components.
 */
public class StatusBar extends JPanel {

	/* Default separator to be used between components. */
	private Border sborder;

	/* Height in pixels of the bar */
	private static final int HEIGHT = 15;

	/**
	 * Constructs the status bar, creates border.
	 */
	public StatusBar() {
		super();
		// Entries are laid out left to right in the order added.
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// Set the height
		this.setPreferredSize(new Dimension(10, HEIGHT));

		// Two one-pixel left edges, darker outside and brighter inside, give an etched separator.
		// Colors are taken from the background at construction.
		sborder = BorderFactory.createCompoundBorder(BorderFactory
				.createMatteBorder(0, 1, 0, 0, this.getBackground().darker()), BorderFactory.createMatteBorder(0, 1, 0, 0,
				this.getBackground().brighter()));

	}

	/**
	 * Adds or sets a status text. The component is encapsulated withing a panel that "extends" the height of the Window
	 * and contains the entry.
	 */
	public void addStatus(JLabel cmp) {
		JPanel staticCmp = new JPanel();
		staticCmp.setBorder(sborder);

		// The height cap stops BoxLayout from stretching the entry vertically. The width follows
		// the label's maximum.
		staticCmp.setMaximumSize(new Dimension((int) cmp.getMaximumSize().getWidth(), HEIGHT));

		staticCmp.add(cmp);
		staticCmp.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
		this.add(staticCmp);

	}

	/**
	 * Adds or sets a status text. The component is encapsulated withing a panel that "extends" the height of the Window
	 * and contains the entry.
	 */
	public void addStatus(JLabel cmp, int width) {
		JPanel staticCmp = new JPanel();

		// no separator before the first entry
		if (this.getComponentCount() != 0) {
			staticCmp.setBorder(sborder);
		}

		// The extra 10 pixels cover FlowLayout's 5-pixel gap on each side of the label.
		staticCmp.setMaximumSize(new Dimension(width + 10, HEIGHT));
		staticCmp.setPreferredSize(new Dimension(width + 10, HEIGHT));

		staticCmp.add(cmp);
		staticCmp.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
		this.add(staticCmp);

	}

	/**
	 * Adds a filler component, which takes whatever is left out from the window, pushing other components from the left.
	 */
	public void addFiller() {
		// A plain JPanel has no maximum size, so BoxLayout gives it the leftover width, and
		// entries added after it end up at the right.
		this.add(new JPanel());
	}

}
