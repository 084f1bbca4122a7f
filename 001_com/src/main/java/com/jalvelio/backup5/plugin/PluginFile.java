package com.jalvelio.backup5.plugin;

import java.io.File;

/**
 * A file that also keeps its original path.
 */

public class PluginFile extends File
{
  /**
   * Kept apart from the File path; File methods never look at it.
   */
  private String originalPath;

  public PluginFile(String path, String origPath)
  {
    super(path);
    originalPath = origPath;
  }

  public String getOriginalPath()
  {
    return originalPath;
  }

}
