package com.jalvelio.backup5.plugin;

import com.renterex.fileutils.index.IndexingException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds the context and plugin listener lists and the plugin list for one context, SERVICE_CONTEXT
 * or FOREGROUND_CONTEXT.
 */
public class FrameworkContext
{
  public final static int SERVICE_CONTEXT = 0;
  public final static int FOREGROUND_CONTEXT = 1;
  private ArrayList contextListeners = new ArrayList();
  private ArrayList pluginListeners = new ArrayList();
  private int context;
  private List pluginList;

  public FrameworkContext(int context_)
  {
    // The argument is stored as the context kind returned by getContext.
    context = context_;
  }

  /**
   * Returns a plugin by searching a plugin with a given hex UID.
   * @param hexuid_ the hex UID that should be searched for.
   * @return the plugin if found, otherwise <code>null</code>.
   */
  public Plugin getPluginById(String hexuid_)
  {
    // Throws NullPointerException before setPluginList has stored a list, or when a plugin's hex
    // UID is null. The first match wins.
    Iterator mPluginList = pluginList.iterator();
    while (mPluginList.hasNext()) {
      Plugin tmp = (Plugin) mPluginList.next();
      if (tmp.getHexUID().equals(hexuid_)) {
        return tmp;
      }
    }
    return null;
  }

  /**
   * Can only be set once. After it has been set to some value,
   * it is immutable.
   */
  public void setPluginList(List plugins_)
  {
    // A null argument leaves the field unset, so a later call can still set it. The list is kept
    // by reference.
    if (pluginList == null && plugins_ != null) {
      pluginList = plugins_;
    }
  }

  public List getPluginList()
  {
    return pluginList;
  }

  public int getContext()
  {
    return context;
  }

  /**
   * Adds a framework context listener.
   * @param listener_ Context listener that should be added.
   */
  public void addContextListener(FrameworkContextListener listener_)
  {
    synchronized (contextListeners) {
      contextListeners.add(listener_);
    }
  }

  /**
   * Removes a framework context listener.
   * @param listener_ Context listener that should be removed.
   */
  public void removeContextListener(FrameworkContextListener listener_)
  {
    synchronized (contextListeners) {
      contextListeners.remove(listener_);
    }
  }

  /**
   * Adds a listener that is notified of plugin events.
   */
  public void addPluginListener(PluginListener listener_)
  {
    synchronized (pluginListeners) {
      pluginListeners.add(listener_);
    }
  }

  public void removePluginListener(PluginListener listener_)
  {
    synchronized (pluginListeners) {
      pluginListeners.remove(listener_);
    }
  }

  public void fireContextEvent(ContextEvent evt_)
  {
    // FIXME: maybe the events should be a copy
    //        of the contextListeners array, otherwise
    //		    the contextListeners array might be out of sync
    //		    in this loop.
    synchronized (contextListeners) {
      Iterator it = contextListeners.iterator();
      while (it.hasNext()) {
        FrameworkContextListener l = (FrameworkContextListener) it.next();
        l.contextEvent(evt_);
      }
    }
  }

  public void firePluginEvent(PluginEvent pevt_)
  {
    // FIXME: see fireContextEvent
    synchronized (pluginListeners) {
      Iterator it = pluginListeners.iterator();
      while (it.hasNext()) {
        PluginListener pl = (PluginListener) it.next();
        pl.pluginEventOccurred(pevt_);
      }
    }
  }

  public void firePluginAddFilesEvent(ContextEvent evt_, PluginNode pl_) throws
      IndexingException
  {
    // An IndexingException from one listener ends the loop, so later listeners are skipped, and
    // the exception reaches the caller.
    synchronized (contextListeners) {
      Iterator it = contextListeners.iterator();
      while (it.hasNext()) {
        FrameworkContextListener l = (FrameworkContextListener) it.next();
        l.pluginAddFiles(evt_, pl_);
      }
    }
  }

  /**
   * Notifies the context listeners that a restore popup menu should be filled
   * for the given tree node.
   * @param node_ the selected tree node
   * @param popup_ the JPopupMenu to be filled with content
   */
  public void firePluginUpdateRestorePopupEvent(DefaultMutableTreeNode node_,
                                                JPopupMenu popup_)
  {
    // Each context listener, in registration order, receives the same popup and may add items to
    // it.
    synchronized (contextListeners) {
      Iterator it = contextListeners.iterator();
      while (it.hasNext()) {
        FrameworkContextListener l = (FrameworkContextListener) it.next();
        l.pluginUpdateRestorePopup(node_, popup_);
      }
    }
  }

}
