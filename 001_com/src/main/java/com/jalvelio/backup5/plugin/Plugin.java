package com.jalvelio.backup5.plugin;

import java.util.Map;

/**
 * Implementations are created by PluginLoader through a public no-argument constructor of the
 * class named in the jar manifest. getHexUID must not return null, because getPluginById calls
 * equals on it. It must also not contain the file separator, since splitPluginPath cuts the UID at
 * the next separator.
 */
public interface Plugin
{

  /** Load this plugin early, before the other priorities. */
  public final static int LOAD_EARLY = 0;
  /** Default priority  */
  public final static int LOAD_NORMAL = 1;
  /** Load this plugin after the other priorities. */
  public final static int LOAD_LATE = 2;

  /**
   * Initializes the plugin.
   * @throws PluginException if the method is unable to initialize the plugin.
   */
  public void init() throws PluginException;

  /**
   * Shuts down the plugin.
   */
  public void stop();

  /**
   * Returns the name of the Plugin.
   * @return the name of the Plugin.
   */
  public String getName();

  /**
   * Returns the plug-in description.
   * @return the plug-in description.
   */
  public String getDescription();

  /**
   * Returns the hex encoded UID of the plugin.
   * @return the hex encoded UID of the plugin.
   */
  public String getHexUID();


  /**
   * Version of the Plugin.
   */
  public int getVersion();

  /**
   * Minor version of the Plugin.
   */
  public int getMinorVersion();

  /**
   * Returns the dependencies of this plugin.
   * @return Map describing the dependencies of this plugin.
   */
  public Map dependencyMap();


  /**
   * Returns the stage at which the plugin is loaded.
   * @return LOAD_EARLY, LOAD_NORMAL, or LOAD_LATE
   */
  public int getLoadPriority();
}
