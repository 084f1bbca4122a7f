package com.jalvelio.backup5.plugin;

import java.util.EventObject;

public class PluginEvent extends EventObject
{
  /** The source tree node was modified */
  public final static int BACKUPTREE_NODE_CHANGED = 1;
  /** The structure of the source tree node was modified */
  public final static int BACKUPTREE_NODE_STRUCTURE_CHANGED = 2;

  private static final long serialVersionUID = -430723593583194816L;


  /**
   * Transient, so after deserialization getSourcePlugin returns null.
   */
  protected transient Plugin sourcePlugin;
  protected int id;

  public PluginEvent(Object source_, Plugin splugin_, int id_)
  {
    super(source_);
    // A null source plugin is rejected here; EventObject itself rejects a null source with the
    // same exception type.
    if (splugin_ == null) {
      throw new IllegalArgumentException("Illegal source plugin");
    }
    sourcePlugin = splugin_;
    id = id_;
  }

  /**
   * Returns the plugin that fired the event.
   */
  public Plugin getSourcePlugin()
  {
    return sourcePlugin;
  }

  public String toString()
  {
    return getClass().getName()
        + "[source=" + source + "][source plugin="
        + sourcePlugin
        + "][id=" + id + "]";
  }

  /**
   * Returns the event's id.
   */
  public int getId()
  {
    return id;
  }
}
