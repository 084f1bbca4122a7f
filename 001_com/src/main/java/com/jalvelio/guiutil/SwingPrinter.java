/*
 * Prints a JEditorPane's content by walking its view tree and painting the leaf views one page at
 * a time. Calling print with a JEditorPane or JTextPane stores the pane and shows the printer
 * dialog. If the user accepts, the PrinterJob calls back print(Graphics, PageFormat, int) for each
 * page index. Those callbacks share pageStartY, pageEndY and currentPage: each new index moves the
 * start down by the height the previous page used, and printView shortens that height so a leaf
 * cut by the bottom edge moves to the next page. The state is reset when no content remains or
 * printing fails, so the instance can print again.
 */
package com.jalvelio.guiutil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.View;

/**
 * General class for printing the contents of a JEditorPane
 * Simply create an instance of this class and call the <i>print(JEditorPane) </i> method.<br/>
 * @see javax.swing.JEditorPane
 */

public class SwingPrinter implements Printable
{
    /**
     * Set by print(...) before the job starts, so it is non-null during the callbacks.
     */
    private JEditorPane printPane;
    /**
     * Height used on the current page, in scaled units; printView may lower it below the clip
     * height.
     */
    private double pageEndY = 0;
    private double pageStartY = 0;
    /**
     * Last page index whose offsets were advanced; -1 means none yet.
     */
    private int currentPage = -1;
    private boolean scaleWidthToFit = true;
    private PrinterJob pJob;

    public SwingPrinter()
    {
        pJob = PrinterJob.getPrinterJob();
    }

    /** Method which gets called by the PrinterJob. */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
    {
        double sf = 1.0;
        Graphics2D g2 = (Graphics2D) graphics;

        View rootView = printPane.getUI().getRootView(printPane);

        if (scaleWidthToFit && printPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth())
        {
            // Example: a minimum width of 585 on a 468-wide imageable area gives sf = 0.8.
            sf = pageFormat.getImageableWidth()/printPane.getMinimumSize().getWidth();
            g2.scale(sf, sf);
        }

        // Divided by sf because the scale is already applied; with sf = 0.8, an imageable height
        // of 648 becomes a clip height of 810.
        g2.setClip((int)(pageFormat.getImageableX()/sf), (int)(pageFormat.getImageableY()/sf), (int)(pageFormat.getImageableWidth()/sf), (int)(pageFormat.getImageableHeight()/sf));

        // The job may call print more than once for the same index, and only the first call
        // advances the offsets, so repeat calls draw the same slice.
        if (pageIndex > currentPage)
        {
            currentPage = pageIndex;
            pageStartY += pageEndY;
            pageEndY = g2.getClipBounds().getHeight();
        }

        // After this translation the clip starts at 0,0, and shifting the allocation up by
        // pageStartY brings the current slice into it.
        g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());
        Rectangle allocation = new Rectangle(0, (int) -pageStartY,
                (int) printPane.getMinimumSize().getWidth(),
                (int) printPane.getPreferredSize().getHeight());

        if (printView(g2, allocation, rootView))
            return Printable.PAGE_EXISTS;
        else
        {
            // Reset so a later job starts again from page 0.
            pageStartY = 0;
            pageEndY = 0;
            currentPage = -1;
            return Printable.NO_SUCH_PAGE;
        }
    }

    /** Method to set what JEditorPane to print and to start printing. */
    public void print(JTextPane printPane)
    {
        this.printPane = printPane;
        printDialog();
    }

    /** Method to set what JEditorPane to print and to start printing. */
    public void print(JEditorPane printPane)
    {
        this.printPane = printPane;
        printDialog();
    }

    private void printDialog()
    {
        if (pJob.printDialog())
        {
            pJob.setPrintable(this);

            try
            {
                pJob.print();
            }
            catch (PrinterException exception)
            {
                pageStartY = 0;
                pageEndY = 0;
                currentPage = -1;
                System.out.println("Error Printing Document");
            }
        }
    }

	/** Method that actually (recursively) traverses and prints the document. */
    private boolean printView (Graphics2D g2, Shape allocation, View view)
    {
        boolean pageExists = false;
        Rectangle clipRect = g2.getClipBounds();

        if (view.getViewCount() > 0)
        {
            for (int i = 0; i < view.getViewCount(); i++)
            {
                Shape childAllocation = view.getChildAllocation(i, allocation);

                if (childAllocation != null)
                {
                    if (printView(g2, childAllocation, view.getView(i)))
                        pageExists = true;
                }
            }
        }
        else
        {
            // Leaves that end above the clip top were printed on earlier pages.
            if (allocation.getBounds().getMaxY() >= clipRect.getY())
            {
                pageExists = true;

                // A leaf taller than a page can never fit whole, so it is painted clipped wherever
                // it overlaps.
                if ((allocation.getBounds().getHeight() > clipRect.getHeight()) && (allocation.intersects(clipRect)))
                    view.paint(g2, allocation);
                else
                {
                    if (allocation.getBounds().getY() >= clipRect.getY())
                    {
                        if (allocation.getBounds().getMaxY() <= clipRect.getMaxY())
                            view.paint(g2, allocation);
                        else
                        {
                            // The leaf crosses the bottom edge, so it is not painted and the page
                            // ends at its top, keeping the smallest such top.
                            if (allocation.getBounds().getY() < pageEndY)
                                pageEndY = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }
        return pageExists;
    }
}
