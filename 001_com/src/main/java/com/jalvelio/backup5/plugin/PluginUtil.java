/*
 * Builds and splits plugin paths of the form PLUGIN:, separator, hex UID, separator, inner path.
 */
package com.jalvelio.backup5.plugin;

import java.io.File;

/**
 * A utility class to work with paths using the syntax
 * PLUGIN:/HEXUID/path
 *
 */
public class PluginUtil
{
  public final static String PLUGIN_PREP = "PLUGIN:";

  public static final String makePluginPath(String path_, Plugin plg)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(PLUGIN_PREP);
    sb.append(File.separatorChar);
    sb.append(plg.getHexUID());
    sb.append(File.separatorChar);
    sb.append(path_);
    return sb.toString();
  }

  public static final boolean isPluginPath(String path_)
  {
    return path_.startsWith(PLUGIN_PREP);
  }

  public static final String[] splitPluginPath(String path_)
  {
    // The two separators before and after the UID must both be present. Example with '/': for
    // "PLUGIN:/AB12/docs/a.txt" the positions are 7 and 12, giving "AB12" and "docs/a.txt". With
    // fewer than two separators, substring throws.
    int position = path_.indexOf(File.separatorChar);
    int position2 = path_.indexOf(File.separatorChar, position + 1);

    String pluginUID = path_.substring(position + 1, position2);
    String pathInsidePlugin = path_.substring(position2 + 1);

    String[] spp = new String[2];
    spp[0] = pluginUID;
    spp[1] = pathInsidePlugin;
    return spp;
  }
}
