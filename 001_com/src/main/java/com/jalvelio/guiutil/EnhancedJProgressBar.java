/*
 * Paints a JProgressBar whose text is elided in the middle when it is wider than the bar. The
 * shortened string replaces progressString only for the super.paintComponent call, and the
 * original is put back afterwards.
 */
package com.jalvelio.guiutil;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

public class EnhancedJProgressBar extends JProgressBar {

    public EnhancedJProgressBar(int orient) {
        super(orient);
    }

    public EnhancedJProgressBar(BoundedRangeModel newModel) {
        super(newModel);
    }

    public EnhancedJProgressBar(int min, int max) {
        super(min, max);
    }

    public EnhancedJProgressBar(int orient, int min, int max) {
        super(orient, min, max);
    }

    // Shortens a progress string that is too wide by replacing its middle with "..."
    protected void paintComponent(Graphics g) {
        FontMetrics fm;
        int totalLength, len, half, start, end;
        String prog;

        prog = progressString;
        if ((progressString != null) && (progressString.length() > 0)) {
            fm = g.getFontMetrics();
            totalLength = fm.stringWidth(progressString);
            // Leaves a 10 pixel margin, and each side of the "..." may use half the rest; for a
            // bar 110 wide, len is 100 and half is 50.
            len = getWidth() - 10;
            half = len / 2;
            if (totalLength > len) {
                start = 0;
                end = 0;
                String dots = "...";
                int temp = 0, tempLen = 0, dotsLen = 0;
                // Half the width of "..." is charged to each side. With 8 pixel characters and a
                // 12 pixel "...", the count starts at 6 and passes 50 at temp 5, so 5 leading
                // characters are kept.
                dotsLen = fm.stringWidth(dots) / 2;
                tempLen = dotsLen;
                for (temp = 0, end = progressString.length(); temp < end; temp++) {
                    tempLen += fm.charWidth(progressString.charAt(temp));
                    if (tempLen > half)
                        break;
                }
                start = temp;
                String newStr = progressString.substring(0, start) + dots;
                tempLen = dotsLen;
                temp = 0;
                // Counts trailing characters the same way, but only among those not already kept
                // at the front; end becomes the index of the first trailing character kept.
                for (int ix = progressString.length() - start; temp < ix; temp++) {
                    tempLen += fm.charWidth(progressString.charAt(progressString.length() - temp - 1));
                    if (tempLen > half)
                        break;
                }
                end = progressString.length() - temp;
                newStr += progressString.substring(end);
                progressString = newStr;
            }
        }
        super.paintComponent(g);
        // Restoring the field keeps the full text for later paints and for other readers of
        // progressString.
        progressString = prog;
    }
}
