package com.jalvelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A help dialog that sits to the right of its owner and has the owner's height.
 */
public class HelpFrame extends JDialog
{
  protected HelpPanel hpanel;
  private Component owner;

  public HelpFrame(JFrame owner, ResourceBundle messages)
  {
    super(owner, messages.getString("Help"));
    this.owner = owner;
    initDialog();
    // getLocationOnScreen throws when the owner is not showing, so the owner must be visible
    // before this runs.
    setNewLocation(owner.getLocationOnScreen(), owner.getSize());
  }

  public HelpFrame(JDialog owner, ResourceBundle messages)
  {
    super(owner, messages.getString("Help"));
    this.owner = owner;
    initDialog();
    setNewLocation(owner.getLocationOnScreen(), owner.getSize());
  }

  // position us adjacent to the other window, on its right; if we
  // don't fit, the other window is moved left and we are shrunk.
  void setNewLocation(Point other, Dimension otherSize)
  {
    int x = other.x + otherSize.width;

    // get the size of the screen at this location
    Dimension ssize = Toolkit.getDefaultToolkit().getScreenSize();
    int startx = 0;
    int endx = ssize.width;

    if (other.x > ssize.width)
    {
      // Need to determine which monitor whe're on.
      int curMonitor = other.x / ssize.width;
      startx = curMonitor * ssize.width;
      endx = startx + ssize.width;
    }

    Dimension mySize = getSize();
    if (x + mySize.width >= endx)
    {
      // Help won't fit on this monitor, so move the owner and shrink
      int overflow = x + mySize.width - endx;
      if (other.x - startx > overflow)
      {
        other.x -= overflow;
      }
      else
      {
        other.x = startx;
      }

      owner.setLocation(other);
      x = other.x + otherSize.width;

      // The help dialog takes whatever width is left up to the screen edge.
      setSize(endx - x, mySize.height);
    }

    setLocation(other.x + otherSize.width, other.y);
  }

  protected void initDialog()
  {
    hpanel = new HelpPanel();
    getContentPane().add(hpanel, BorderLayout.CENTER);
    // match the height of the owner
    setSize(300, owner.getHeight());
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we)
      {
        dispose();
      }
    });
  }

  public void setLink(String doc)
  {
    hpanel.setLink(doc);
  }
}
