/*
 * A node in the plugin part of the backup selection tree, built on DirInfoAbs. It holds checked
 * and excluded flags, an optional filter set and child nodes kept in childArray. toXML writes a
 * node's flags, filter names, subclass items and then each child, recursively.
 * applySelectionFromXML reads the same layout back, applies it down the matching children and
 * drops the children the XML does not name. Subclasses supply itemsToXML and getXMLTagName.
 */
package com.jalvelio.backup5.plugin;

import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.gui.JFileSelectModel;
import com.renterex.gui.TableSorter;
import com.renterex.shared.ImageCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

import net.n3.nanoxml.IXMLElement;

public abstract class AbstractPluginNode extends DirInfoAbs implements PluginNode, TreeNode, Comparable
{
  /**
   * equals, hashCode, compareTo and findChildByName all go by this name, so it acts as the node's
   * identity among its siblings.
   */
  protected String name;

  public AbstractPluginNode(String name, DirInfoAbs dirInfoAbs, FilterManager filterManager)
  {
    super("pluginnode", dirInfoAbs, filterManager);
    this.name = name;
  }

  /* icon ids: excluded, checked, partly selected, unselected */
  public ImageIcon getIcon()
  {
    ImageIcon ii = null;
    // The order of the checks sets the priority: a node that is both excluded and checked shows
    // the excluded icon, and the partly selected icon appears only when the node itself is
    // unchecked.
    if (isExcluded())
      ii = ImageCache.getIcon(ImageCache.PLUGIN_EXCLUDED);
    else if (isChecked())
      ii = ImageCache.getIcon(ImageCache.PLUGIN_INCLUDED);
    else if (hasSome())
      ii = ImageCache.getIcon(ImageCache.PLUGIN_SELECTED);
    else
      ii = ImageCache.getIcon(ImageCache.PLUGIN_DESELECTED);
    return ii;
  }

  public JComponent getDetailPanel()
  {
    return null;
  }

  public void toXML(IXMLElement element)
  {
    element.setAttribute("name", getName());
    // Flags are written as "true" or "false", which applySelectionFromXML reads back with
    // Boolean.valueOf.
    element.setAttribute("checked", this.checked ? "true" : "false");
    element.setAttribute("excluded", this.excluded ? "true" : "false");

    // Only filter names are stored, and only when a filter set exists; on load each name is
    // resolved again through filterManager.
    if (this.filters != null) {
      IXMLElement filtersElement = element.createElement("filters");
      element.addChild(filtersElement);

      Filter mF[] = this.filters.toArray();
      for (int i = 0; i < mF.length; i++) {
        IXMLElement mFilter = filtersElement.createElement("filter");
        mFilter.setAttribute("name", mF[i].getName());
        filtersElement.addChild(mFilter);
      }
    }
    // Subclass items come before the child elements, and each child is tagged by its own
    // getXMLTagName.
    itemsToXML(element);
    /* add child nodes to the element */
    for (int i = 0; i < this.childArray.size(); i++) {
      AbstractPluginNode pn = (AbstractPluginNode) childArray.get(i);
      IXMLElement xn = element.createElement(pn.getXMLTagName());
      pn.toXML(xn);
      element.addChild(xn);
    }

  }

  @Override
  public void updateNode()
  {
  }

  public int compareTo(Object obj)
  {
    if(this == obj)
      return 0;
    return name.compareTo( ((AbstractPluginNode)obj).getName());
  }

  public int hashCode()
  {
    return (name == null) ? 0 : name.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // Classes must match exactly, so nodes of different subclasses with the same name are never
    // equal.
    if (obj.getClass() != this.getClass())
      return false;
    final AbstractPluginNode other = (AbstractPluginNode) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    }
    else if (!name.equals(other.name))
      return false;
    return true;
  }

  public synchronized void addFilter(Filter filter)
  {
    // The filter set is created from filterManager on the first add.
    if (this.filters==null)
        this.filters = this.filterManager.newSet();
    this.filters.add(filter);
  }

  public void addProfilingFilter(Filter filter)
  {
  }

  public void clearSelection()
  {
    // Clears the flags across the whole subtree; filters and file lists stay as they are.
    this.checked = this.excluded = false;
    /* go through children	 */
    for (AbstractPluginNode pn : (Vector<AbstractPluginNode>)this.childArray) {
        pn.clearSelection();
      }
  }

  public synchronized DirInfoAbs[] getChildren(boolean expand)
  {
    DirInfoAbs dira[] = new DirInfoAbs[this.childArray.size()];
    this.childArray.toArray(dira);
    return dira;
  }

  public final DirInfoAbs[] getChildren(boolean expand, JFileSelectModel jFSM)
  {
    return null;
  }

  public String getDirAbsolutePath()
  {
    return "";
  }

  /* Return the name of the plugin node */
  public String getName()
  {
    return this.name;
  }

  public boolean hasAnyChildren()
  {
    // Also refreshes the hasChildren field as a side effect.
    this.hasChildren = !this.childArray.isEmpty();
    return this.hasChildren;
  }

  public boolean hasExcluded()
  {
    Enumeration e = this.childArray.elements();
    while (e.hasMoreElements()) {
      AbstractPluginNode pn = (AbstractPluginNode) e.nextElement();
      // A depth-first search that stops at the first excluded descendant; the node's own flag is
      // not counted.
      if (pn.excluded || pn.hasExcluded())
        return true;
    }
    return false;
  }

  public boolean hasSelected()
  {
    Enumeration e = this.childArray.elements();
    while (e.hasMoreElements()) {
      AbstractPluginNode pn = (AbstractPluginNode) e.nextElement();
      if (pn.checked || pn.hasSelected())
        return true;
    }
    return false;
  }

  public boolean hasSelectionInfo(boolean prof)
  {
    Enumeration e = this.childArray.elements();
    while (e.hasMoreElements()) {
      AbstractPluginNode pn = (AbstractPluginNode) e.nextElement();
      // True when any descendant, not this node itself, is checked, excluded or has a non-empty
      // filter set.
      if (pn.checked || pn.excluded ||
          (pn.filters!=null && pn.filters.size()!=0) ||
          pn.hasSelectionInfo(true))
        return true;
    }
    return false;
  }

  public boolean isDrive()
  {
    return false;
  }

  public boolean isUNCDrive()
  {
    return false;
  }

  protected DirInfoAbs newNode(String name)
  {
    return null;
  }

  protected Vector populateDetailTable(TableSorter tableSorter,
                                       boolean saveToArray)
  {
    // The assertion only runs when assertions are enabled; the table is cleared and no rows are
    // returned.
    assert tableSorter != null : "Table Sorter cannot be null";
    tableSorter.clear();
    return new Vector(0);
  }

  public synchronized void removeExcluded(String path)
  {
    if (this.excludedFiles==null)
        return;
    this.excludedFiles.remove(path);
  }

  public synchronized void removeFilter(Filter filter)
  {
    if (this.filters==null)
        return;
    this.filters.remove(filter);
  }

  public void removeProfilingFilter(Filter filter)
  {
  }

  public synchronized void removeSelection(String path)
  {
    if (this.selectedFiles==null)
        return;
    this.selectedFiles.remove(path);
  }

  public void setChecked(boolean checked)
  {
    // Unchecking is refused while the parent is checked, so a child under a checked parent stays
    // checked; checking is always accepted.
    if (!checked && (this.parent != null && parent.isChecked()))
      return;
    this.checked = checked;
  }

  public void setExcluded(boolean excluded)
  {
    // Same rule as setChecked, applied to the excluded flag.
    if (!excluded && (this.parent != null && parent.isExcluded()))
      return;
    this.excluded = excluded;
  }

  protected void updateVector(Vector files)
  {
  }

  // utility methods
  protected PluginNode findChildByName(String name)
  {
    // A linear scan with a case-sensitive exact match; it returns the first match, or null when no
    // child has that name.
    for (AbstractPluginNode pn : (Vector<AbstractPluginNode>) this.childArray) {
      if (pn.getName().equals(name))
        return pn;
    }
    return null;
  }

  // XML support
  public boolean hasSelectionInfo()
  {
    return this.hasSelectionInfo(true);
  }

  public abstract void itemsToXML(IXMLElement element);

  public abstract String getXMLTagName();

  public void applySelectionFromXML(IXMLElement element)
  {
    // A missing attribute gives false, as does any value other than "true" in any case.
    boolean checked = Boolean.valueOf(element.getAttribute("checked", "false")).
        booleanValue();
    boolean excluded = Boolean.valueOf(element.getAttribute("excluded", "false")).
        booleanValue();
    // The node's own flags are set before its children are visited, so a child's setChecked or
    // setExcluded sees the parent's new state.
    this.setChecked(checked);
    this.setExcluded(excluded);
    /* apply selection to found child nodes */
    Hashtable ht = new Hashtable();
    /* apply children selection */
    Vector children = element.getChildren();
    // An element with no children leaves the existing child nodes untouched; otherwise any child
    // not named in it is removed.
    if (children.size() > 0) {
      for (int i = 0; i < children.size(); i++) {
        IXMLElement ne = (IXMLElement) children.get(i);
        /* check if we have filters to add */
        if (ne.getName().equalsIgnoreCase("filters")) {
          for (int j = 0; j < ne.getChildrenCount(); j++) {
            // Each filter child's name is looked up through filterManager and added.
            String fname = ne.getChildAtIndex(j).getAttribute("name", null);
            this.addFilter(this.filterManager.getFilter(fname));
          }
        }
        else {
          String name = ne.getAttribute("name", null);
          // The outer element is passed as the parent, and the child's name is recorded in ht so
          // the child survives the pruning below.
          this.applyChildSelectionFromXML(element, ne);
          if (name != null)
            ht.put(name, name);
        }
      }
      /* delete any child not on list defined in xml */
      Vector toRemove = new Vector();
      for (AbstractPluginNode pn : (Vector<AbstractPluginNode>) this.childArray) {
        if (ht.containsKey(pn.getName()) == false)
          toRemove.add(pn);
      }
      for (AbstractPluginNode pn : (Vector<AbstractPluginNode>) toRemove) {
        this.removeChild(pn);
      }
    }
  }

  /**
   * Applies the selection of the given child element to the child node with the
   * same name, if there is one. Override this method to apply the selection differently.
   */
  public void applyChildSelectionFromXML(IXMLElement parent, IXMLElement child)
  {
    // A child element without a name is looked up as "noname".
    AbstractPluginNode pn = (AbstractPluginNode)this.findChildByName(child.
        getAttribute("name", "noname"));
    if (pn == null)
      return;
    pn.applySelectionFromXML(child);
  }

}
