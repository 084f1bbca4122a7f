/*
 * A restore tree node for plugin content that is built from a name and provides no detail pane
 * renderer.
 */
package com.jalvelio.backup5.plugin;

import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.gui.NodeDetailPaneRenderer;

public class PluginRestoreNode extends RestoreNodeInfo
{
  public PluginRestoreNode(String name)
  {
    super(name);
  }

  public NodeDetailPaneRenderer getNodeDetailPaneRenderer()
  {
    return null;
  }


}
