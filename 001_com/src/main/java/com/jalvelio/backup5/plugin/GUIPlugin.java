/*
 * A plugin that also builds GUI parts into the given frame, toolbar and tabbed pane, and offers
 * toolbar actions.
 */
package com.jalvelio.backup5.plugin;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public interface GUIPlugin extends Plugin
{
  public void initGUI(JFrame frame_, JToolBar tb_, JTabbedPane tp_) throws PluginException;

  public List getToolBarActions();
}
