/*
 * An event object that carries an integer id, one of the three SELECTION_MODEL constants, along
 * with the target it was created for.
 */
package com.jalvelio.backup5.plugin;

import java.util.EventObject;

public class ContextEvent extends EventObject
{
  public static final int SELECTION_MODEL_ROOT_CHILDREN = 0;
  public static final int SELECTION_MODEL_PLUGIN_NODE_LOADING = 1;
  public static final int SELECTION_MODEL_ADD_FILES = 2;

  protected int id;

  public ContextEvent(Object target_, int id_)
  {
    super(target_);
    id=id_;
  }

  /**
   * Returns the event's id.
   */
  public int getId()
  {
    return id;
  }
}
