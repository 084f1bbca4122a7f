/*
 * A checked exception for plugin failures, with an optional message.
 */
package com.jalvelio.backup5.plugin;

public class PluginException extends Exception
{
  public PluginException()
  {
  }

  public PluginException(String msg_)
  {
    super(msg_);
  }
}
