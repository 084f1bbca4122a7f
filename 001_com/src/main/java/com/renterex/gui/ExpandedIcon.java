/*
 * Paints a 9×9 box with a minus sign: the component's background, or white if it has none, with a
 * gray outline.
 */
package com.renterex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ExpandedIcon implements Icon {
    protected static final int HALF_SIZE = 4;
    protected static final int SIZE      = 9;

    public void paintIcon(Component c, Graphics g, int x, int y) {

        Color bckgnd = c.getBackground();
        if(bckgnd != null) {
            g.setColor(bckgnd);
        } else {
            g.setColor(Color.white);
        }
        g.fillRect(x, y, SIZE-1, SIZE-1);
        g.setColor(Color.gray);
        g.drawRect(x, y, SIZE-1, SIZE-1);

        g.setColor(Color.black);

        // The horizontal stroke spans x+2 to x+6 on the middle row (y+4), leaving a two-pixel
        // margin inside the outline.
        g.drawLine(x + 2, y + HALF_SIZE, x + SIZE - 3, y + HALF_SIZE);
    }

    public int getIconWidth() { return SIZE; }

    public int getIconHeight() { return SIZE; }
}
