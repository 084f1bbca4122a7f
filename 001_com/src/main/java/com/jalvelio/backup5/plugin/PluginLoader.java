/*
 * Finds plugin jars in the plugin directory and reads each jar's manifest. When the manifest
 * declares spec version 1.0 and a plugin class, it builds a URLClassLoader over that jar and its
 * Class-Path entries. It then creates the class with its no-argument constructor and adds it to
 * pluginList. A jar or class that fails is skipped, and its error is printed for most failure
 * types. The results are exposed read-only through getLoadedPlugins and getPluginList.
 */
package com.jalvelio.backup5.plugin;

import com.jalvelio.util.ExtensionFileFilter;
import com.renterex.shared.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads plugins from the jar files in the plugin directory, together with
 * the jars listed in their Class-Path.
 */
public class PluginLoader
{
  private List pluginList = new ArrayList();
  private final static boolean DEBUG = false;

  public PluginLoader()
  {
  }

  public void loadPlugins()
  {
    File pDir = Files.getFile(Files.PLUGIN_DIR);
    File[] pFiles = pDir.listFiles(new ExtensionFileFilter(".jar", "Jar Files"));
    // listFiles returns null when the directory does not exist or cannot be read, which leaves
    // nothing to load.
    if (pFiles == null) {
      return;
    }
    ClassLoader classLoader = null;
    JarFile jar = null;
    for (int i = 0; i < pFiles.length; i++) {
      try {
        jar = new JarFile(pFiles[i]);
        Manifest m = jar.getManifest();
        if (m == null) {
          continue;
        }
        Attributes attr = m.getMainAttributes();
        String clsAttr = getPluginClassName(attr);
        if (clsAttr != null) {
          String extraClassPath = attr.getValue("Class-Path");
          URL urls[] = getURLs(pFiles[i], extraClassPath, pDir);
          // Each plugin jar gets its own class loader, whose parent is the system class loader.
          classLoader = new URLClassLoader(urls);

          loadPlugin(classLoader, clsAttr);
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        try {
          jar.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

  // FIXME: normalize URL path, as it might contain things
  // like "plugin/../foo.jar"
  private URL[] getURLs(File f, String extraClassPath, File pDir) throws
      MalformedURLException
  {
    if (extraClassPath == null) {
      URL[] res = new URL[1];
      res[0] = new URL("file:" + f.getAbsolutePath());
      return res;
    }
    StringTokenizer tok = new StringTokenizer(extraClassPath, " ");
    // Class-Path entries are split on spaces and resolved against the plugin directory. Example:
    // "lib/a.jar lib/b.jar" gives three URLs, the plugin jar first and then pDir/lib/a.jar and
    // pDir/lib/b.jar.
    URL[] res = new URL[tok.countTokens() + 1];
    res[0] = new URL("file:" + f.getAbsolutePath());
    int p = 1;
    while (tok.hasMoreTokens()) {
      res[p++] = new URL("file:" +
                         new File(pDir, tok.nextToken()).getAbsolutePath());
    }
    return res;
  }

  /**
   * Get the plugin class name from the manifest attributes, if the plugin
   * spec version is supported.
   */
  public String getPluginClassName(Attributes attr) throws IOException
  {
    if (attr == null) {
      return null;
    }
    // Both manifest attributes are needed, and the version must equal "1.0" exactly; otherwise the
    // jar is not treated as a plugin.
    String specVersion = attr.getValue("Backup5-Plugin-Spec-Version");
    if (specVersion == null) {
      return null;
    }
    // only spec version 1.0 is supported
    if (!specVersion.equals("1.0")) {
      return null;
    }
    return attr.getValue("Backup5-Plugin-Class");
  }

  private void loadPlugin(ClassLoader classLoader, String clsAttr)
  {
    Class pluginClass = null;
    try {
      pluginClass = classLoader.loadClass(clsAttr);
      classLoader = null;
    }
    catch (ClassNotFoundException e) {
      // A class named in the manifest but not found is skipped without a message.
      return;
    }

    Plugin plugin = null;
    try {
      // A class that does not implement Plugin fails the cast and is printed rather than added.
      plugin = (Plugin) pluginClass.newInstance();
      pluginList.add(plugin);
    }
    catch (InstantiationException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    catch (ClassCastException e) {
      e.printStackTrace();
    }
    catch (NoClassDefFoundError e) {
      e.printStackTrace();
    }
  }

  public Iterator getLoadedPlugins()
  {
    return Collections.unmodifiableList(pluginList).iterator();
  }

  public List getPluginList()
  {
    // The list cannot be modified through this wrapper, but it is a view, so it shows plugins
    // added to pluginList later.
    return Collections.unmodifiableList(Collections.synchronizedList(pluginList));
  }
}
