/*
 * Callback for LBPEvent; implementers tell kinds apart with getId.
 */
package org.renterex.lbp.event;

public interface LBPEventListener
{
  public void statusEvent(LBPEvent evt);
}
