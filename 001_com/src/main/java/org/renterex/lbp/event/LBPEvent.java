/*
 * Carries a status notification from a source object to listeners, tagged with one of the six
 * integer kinds declared below and set once at construction.
 */
package org.renterex.lbp.event;

import java.util.EventObject;

public class LBPEvent extends EventObject
{
  public final static int ADD_URL_AVAILABLE = 0;
  public final static int USER_STATUS_CHANGED = 1;
  public final static int CONNECTING_EVENT = 2;
  public final static int CONNECTED_EVENT = 3;
  public final static int WATCHDOG_TIMEOUT = 4;
  public final static int GROUP_CHANGED = 5;

  protected int id;

  public LBPEvent(Object source, int id)
  {
    super(source);
    this.id = id;
  }

  public int getId()
  {
    return id;
  }
}
