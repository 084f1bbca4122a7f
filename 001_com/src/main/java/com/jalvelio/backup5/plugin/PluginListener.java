package com.jalvelio.backup5.plugin;

/**
 * Runs on the firing thread while FrameworkContext holds the plugin listener lock.
 */
public interface PluginListener
{
  /**
   * Called whenever a plugin event is fired.
   */
  public void pluginEventOccurred(PluginEvent evt_);

}
