package com.renterex.gui;

import java.awt.Component;
import java.awt.Graphics;

public class CollapsedIcon extends ExpandedIcon {

  /*
   * Draws the icon of a collapsed node: the expanded icon
   * with an added vertical stroke.
   */
  public void paintIcon(Component c, Graphics g, int x, int y) {
    super.paintIcon(c, g, x, y);
    
    // Draws a vertical stroke at x+4 from y+2 to y+6 over the expanded icon.
    g.drawLine(x + 4, y + 2, x + 4, y + 6);
  }

}
