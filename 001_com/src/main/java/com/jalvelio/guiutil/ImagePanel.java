package com.jalvelio.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Draws the image anchored to the bottom-left corner and fills the area above it with the color of
 * the image's top-left pixel.
 */
public class ImagePanel extends JPanel
{
  private Image image;
  private int imHeight, imWidth;
  private Color bgcolor;

  public ImagePanel(ImageIcon ii)
  {
    image = ii.getImage();
    imHeight = ii.getIconHeight();
    imWidth = ii.getIconWidth();

    // get the background color from the top-left pixel of the image
    int pixels[] = new int[1];
    PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, pixels, 0, 1);
    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException e)
    {
      System.err.println("INTERRUPTED image loading.");
    }

    // If the grab is interrupted or aborted, pixels[0] stays 0 and the background is black.
    bgcolor = new Color(pixels[0]);
    if ((pg.getStatus() & ImageObserver.ABORT) != 0)
    {
      System.err.println("image fetch aborted or errored");
    }
  }

  // draw the image
  protected void paintComponent(Graphics g)
  {
    g.setColor(bgcolor);

    // The image is anchored to the bottom of the component.
    int y = getHeight() - imHeight;
    // For example, a panel 200 tall with an image 150 tall gives a 50-pixel band. An image taller
    // than the panel is drawn from the top, and its lower part is cut off.
    if (y < 0)
    {
      y = 0;
    }
    // clear the background of the part not covered by the image.
    g.fillRect(0, 0, imWidth, y);

    g.drawImage(image, 0, y, imWidth, imHeight, this);
  }

  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    // override the width
    d.width = imWidth;
    return d;
  }
}
