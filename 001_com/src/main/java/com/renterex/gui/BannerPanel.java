/*
 * Shows an HTML page from a URL in a read-only editor pane, with a small "x" close button to its
 * right. setLink parses the link and starts a PageLoader thread. The thread tries to open the
 * page, following HTTP redirects by hand, and switches to a local fallback page if that fails. It
 * then sets the page on the Swing event thread. The editor's "page" property change marks the
 * panel as loaded, and activated links open in the external browser.
 */
package com.renterex.gui;

import com.jalvelio.util.LaunchUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * This provides the ad banner for the button bar.
 * 
 */
public
class BannerPanel
extends JPanel
implements HyperlinkListener, PropertyChangeListener, Serializable
{
  private static Logger log = Logger.getLogger(BannerPanel.class);

  private JEditorPane editorPane;
  private JButton closeBt;

  private URL url;
  
  /**
   * Cleared by setLink and set by propertyChange, so it is false from a new link until the editor
   * reports a page. It is transient, so it is not serialized.
   */
  private transient boolean loaded;
  
  private ActionListener listener;
  
  public static final String CLOSE_ACTION = "closeadd";

  
  public BannerPanel(ActionListener listener) {
    super(new BorderLayout());
    this.listener = listener;
    initBanner();
  }
  

  private void initBanner() {
    editorPane = new JEditorPane();
    editorPane.setEditable(false);
    editorPane.addHyperlinkListener(this);
    // Listening only to "page" means propertyChange fires when setPage changes the document, not
    // on other edits.
    editorPane.addPropertyChangeListener("page", this);
    JScrollPane editorScrollPane = new JScrollPane(editorPane);
    editorScrollPane.setPreferredSize(new Dimension(488, 80));
    add(editorScrollPane, BorderLayout.CENTER);
    editorPane.setEditorKit(new HTMLEditorKit());

    closeBt = new JButton("x");
    closeBt.setMargin(new Insets(0, 0, 0, 0));
    closeBt.setFont(closeBt.getFont().deriveFont(Font.BOLD, 12.0F));
    closeBt.setActionCommand(CLOSE_ACTION);
    // The close button fires CLOSE_ACTION to the constructor's listener; the panel itself does not
    // react to it.
    closeBt.addActionListener(listener);
    add(closeBt, BorderLayout.EAST);
  }
  
  
  public void setDocument(Document newDoc) {
    editorPane.setDocument(newDoc);
  }

  
  public Document getDocument() {
    return editorPane.getDocument();
  }
  
  
  /**
   * A malformed link is only logged. loaded stays false and the previous page stays on screen.
   */
  public void setLink(String newLink) {
    loaded = false;
    try {
      url = new URL(newLink);
    }
    catch (Exception ex) {
      log.error("Couldn't create URL: " + newLink);
      return;
    }
    new PageLoader(url).start();
  }
  
  
  public boolean isLoaded() {
    return loaded;
  }
  
  
  public void propertyChange(PropertyChangeEvent pce) {
    loaded = true;
  }

  
  public void hyperlinkUpdate(HyperlinkEvent evt) {
    if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // The clicked link overwrites the url field. A running PageLoader keeps its own copy and is
      // not affected.
      url = evt.getURL();
      LaunchUtils.launchBrowser(url.toString());
    }
    else if(evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    else if(evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  
  public void removeActionListener(ActionListener listener) {
    closeBt.removeActionListener(listener);
  }
  
  
  
  //-----------
  //  PRIVATE INNER CLASSES
  
  private class  PageLoader
  extends Thread
  {
    private URL url;

    public PageLoader(URL url) {
      this.url = url;
    }

    private InputStream getStream(URL url) throws IOException {
      URLConnection conn = url.openConnection();
      if (conn instanceof HttpURLConnection) {
        HttpURLConnection hConn = (HttpURLConnection) conn;
        // With automatic redirects off, getResponseCode returns the 3xx status itself, so the
        // Location header can be read below.
        hConn.setInstanceFollowRedirects(false);
        int resp = hConn.getResponseCode();
        // Any 3xx response is followed by hand
        boolean redirect = (resp >= 300 && resp <= 399);
        if (redirect) {
          String loc = conn.getHeaderField("Location");
          URL nurl;
          if (loc.startsWith("http", 0)) {
            nurl = new URL(loc);
          } else {
            nurl = new URL(url, loc);
          }
          return getStream(nurl);
        }
      }

      // Content type and encoding are requested before the body stream is opened; their values are
      // not kept.
      conn.getContentType();
      conn.getContentEncoding();
      return conn.getInputStream();
    }

    public void run() {
      InputStream in = null;
      try {
        in = getStream(url);
        in.close();
      }
      catch (IOException ex) {
        try {
          // Any IOException while opening the page replaces this thread's URL with a relative file
          // URL to the local fallback page.
          url = new URL("file:backpage.html");
        }
        catch (MalformedURLException nex) {
          log.error(nex);
        }
      }
      // setPage and revalidate touch Swing components, so they run on the event thread, not on
      // this loader thread.
      SwingUtilities.invokeLater(new Runnable() {public void run() {
        try {
          editorPane.setPage(url);
        }
        catch (IOException e) {
          log.error("Attempted to read a bad URL: " + url);
        }
        BannerPanel.this.editorPane.revalidate();
      }});
    }
  }  
}
