package com.jalvelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.AbstractBorder;

/**
 * This class just draws an etched line across the top of a component.
 */
public class TopEtchedBorder extends AbstractBorder
{
    /**
     * Any etchType other than LOWERED is drawn as raised.
     */
    public static final int RAISED = 0;
    public static final int LOWERED = 1;

    protected int etchType = LOWERED;

    /** Creates a border of the specified type. */
    public TopEtchedBorder()
    {
        this(LOWERED);
    }

    /**
     * Creates a border of the specified type.
     * @param etchType the type of border
     * @see TopEtchedBorder#RAISED
     * @see TopEtchedBorder#LOWERED
     */
    public TopEtchedBorder (int etchType)
    {
        this.etchType = etchType;
    }

    /** @return the color to use for drawing the border's highlight. */
    private Color getHighlightColor(Component c)
    {
        return c.getBackground().brighter();
    }

    /** @return the color to use for drawing the border's shadow. */
    private Color getShadowColor(Component c)
    {
        return c.getBackground().darker();
    }

    /**
     * Paints the border for the specified component.
     * @param c the component for which this border is being painted
     * @param g the paint graphics
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        // Translate the offset.
        g.translate(x, y);

        // The first line sits on row 0 and the second on row 1, offset by one pixel. Swapping the
        // two colours turns a lowered etch into a raised one.
        g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
        g.drawLine(0,0, w-2,0);

        g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
        g.drawLine(1,1, w-3,1);

        // Undo the translate so the caller's Graphics keeps its origin.
        g.translate(-x, -y);
    }
}
