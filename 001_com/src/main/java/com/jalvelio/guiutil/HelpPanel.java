/*
 * Shows HTML help pages in a read-only editor pane inside a scroll pane, and follows activated
 * links either in the pane or in an external browser, depending on the useExternal flag. setLink
 * turns a file path into a file URL, preferring the same path under the current locale's language
 * directory when that directory exists, and then loads it through updatePage. helpUrl holds the
 * last URL requested and is shared by setLink, link handling and the error message in updatePage.
 */
package com.jalvelio.guiutil;

import com.jalvelio.locale.AppLocale;
import com.jalvelio.util.LaunchUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class HelpPanel extends JPanel implements HyperlinkListener
{
  JEditorPane editorPane;
  URL helpUrl;

  private HTMLEditorKit kit;
  private boolean  useExternal = false;

  public HelpPanel()
  {
    initPanel();
  }

  public HelpPanel(String helpFile)
  {
    initPanel();
    setLink(helpFile);
  }

  public void hyperlinkUpdate(HyperlinkEvent e)
  {
    if (e.getEventType() ==
        HyperlinkEvent.EventType.ACTIVATED)
    {
      // helpUrl is updated even when the link opens externally.
      helpUrl = e.getURL();
      try
      {
        if (useExternal)
        {
          LaunchUtils.launchBrowser(e.getURL().toString());
        }
        else
        {
          editorPane.setPage(helpUrl);
        }
      }
      catch (IOException ioe)
      {
      }
    }
  }

  private void initPanel()
  {
    editorPane = new JEditorPane();
    // prevent the pane from recieving focus
    editorPane.setRequestFocusEnabled(false);
    editorPane.setEditable(false);
    editorPane.addHyperlinkListener(this);
    JScrollPane editorScrollPane = new JScrollPane(editorPane);
    editorScrollPane.setPreferredSize(new Dimension(200, 450));

    kit = new HTMLEditorKit();
    editorPane.setEditorKit(kit);

    setLayout(new BorderLayout());
    add(editorScrollPane, BorderLayout.CENTER);
  }

  public void setLink(File helpFile)
  {
    try {
      String filename = helpFile.getAbsolutePath();
      AppLocale loc = AppLocale.getCurrent();
      // The locale directory is used only when it exists; otherwise the path resolves against the
      // working directory.
      if (loc.getLangDir().isDirectory())
      {
        filename = new File(loc.getLangDir(), helpFile.getPath()).getAbsolutePath();
      }

      // URL paths need '/', so on Windows "C:\help\a.html" becomes "C:/help/a.html", and the next
      // step turns it into "/C:/help/a.html".
      if (File.separatorChar != '/')
      {
        filename = filename.replace(File.separatorChar, '/');
      }

      if (!filename.startsWith("/"))
      {
        filename = "/" + filename;
      }

      // A trailing slash on a directory makes relative links on that page resolve inside the
      // directory.
      if (!filename.endsWith("/") && helpFile.isDirectory())
      {
        filename = filename + "/";
      }

      helpUrl = new URL("file", "", filename);
    }
    catch (Exception e)
    {
      System.out.println("Couldn't create help URL: " + helpFile);
    }

    updatePage(helpUrl);
  }

  public void setLink(String doc)
  {
    setLink(new File(doc));
  }

  public void setText(String docString)
  {
    // The kit is reinstalled because setPage may swap the editor kit to match the loaded content
    // type, and the text must be parsed as HTML.
    editorPane.setEditorKit(kit);
    editorPane.setText(docString);
  }

  /**
   * Open links in an external browser instead of in the JEditorPane.
   */
  public void setUseExternal(boolean newVal)
  {
    useExternal = newVal;
  }

  protected void updatePage(URL url)
  {
    try
    {
      editorPane.setPage(url);
    }
    catch (IOException ioe)
    {
      System.out.println("Attempted to read a bad URL: " + helpUrl);
    }

    editorPane.revalidate();
  }
}
