package com.renterex.gui;

import com.renterex.shared.BackupUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Loading window. Displays a gif image with a text drawn over it; the text is centered horizontally. The text color is
 * specified by splash.font.color.
 */
public class Splash extends Window {

	private ImageIcon im;
	private String text;

	// Text Color RGB Values.
	private int r = 255, g = 255, b = 255;
	static final int SWIDTH = 300;
	static final int SHEIGHT = 240;

	public Splash() {
		// A Window needs an owner frame. A new frame that is never shown serves as owner.
		super(new Frame());

		setSize(SWIDTH, SHEIGHT);
		this.setBackground(Color.lightGray);

		// Obtain messages and text color rgb values.
		ResourceBundle messages = BackupUtils.getLbMessages();
		// Falls back to white when the value is null, not six hex digits, or unparsable.
		parseRgb(messages.getString("splash.font.color"));

		Dimension scrDim = this.getToolkit().getScreenSize();

		// Centers the window. For example, on a 1024x768 screen the origin is (362, 264).
		this.setLocation((scrDim.width - SWIDTH) / 2, (scrDim.height - SHEIGHT) / 2);

		this.setFont(new Font("dialog", Font.PLAIN, 15));
		text = messages.getString("B_5_Loading");

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Load the splash image.

		im = new ImageIcon("images/splash.gif");

	}

	/**
	 * Set the text displayed in the loading window.
	 * 
	 * @param text
	 *          the text to be displayed.
	 */
	public void setText(String text) {
		this.text = text;
		this.repaint();
	}

	/**
	 * Shows or hides the window.
	 * 
	 * @param visible
	 *          when true, shows the window. When false, hides it on the event dispatch thread.
	 */
	public void setVisible(final boolean visible) {
		if (visible) {
			super.setVisible(true);
		} else {
			// Hiding is passed to the event dispatch thread. The rerun call then takes the super
			// branch. Showing happens on the calling thread.
			if (!SwingUtilities.isEventDispatchThread()) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});
			} else {
				super.setVisible(false);
			}
		}
	}

	/**
	 * Draw method for the window.
	 * 
	 * @param graphics
	 *          the graphics context.
	 */
	public void paint(Graphics graphics) {

		if (im != null)
			graphics.drawImage(im.getImage(), 0, 0, this);
		// Center horizontally.

		int width = graphics.getFontMetrics().stringWidth(text);

		graphics.setColor(new Color(r, g, b));
		// x = (300 - width) / 2; for example, text 100 pixels wide starts at x = 100. The baseline
		// is fixed at y = 128.
		graphics.drawString(text, (SWIDTH - width) / 2, 128);

	}

	/**
	 * Parses an rgb text color value string into discrete colors.
	 * 
	 * @param s
	 *          the string to be parsed, of the form RRGGBB, optionally prefixed by #.
	 */
	private void parseRgb(String s) {

		// Assume a default color on error.
		if (s == null) {
			setDefaultColor();

			return;
		}

		if (s.startsWith("#")) {
			s = s.substring(1);
		}

		// Exactly six hex digits are required after an optional #. For example, "#1A2B3C" gives
		// r=26, g=43, b=60, and "#FFF" gives white.
		if (s.length() != 6) {
			setDefaultColor();
			return;
		}

		try {
			String red = s.substring(0, 2);
			String green = s.substring(2, 4);
			String blue = s.substring(4, 6);

			r = Integer.parseInt(red, 16);
			g = Integer.parseInt(green, 16);
			b = Integer.parseInt(blue, 16);
		} catch (Throwable t) {
			// A failure after some channels were parsed resets all three, so the color is never
			// part parsed and part default.
			setDefaultColor();
		}
	}

	/**
	 * Sets the default text color (white).
	 */
	private void setDefaultColor() {
		r = 255;
		g = 255;
		b = 255;
	}

}
