/*
 * Looks up a filter by name through the manager, then renames it or replaces its definition; each
 * call reports true.
 */
package com.renterex.fileutils.filters;

/**
 * Forwards filter operations to a filter manager
 */
public class FilterManagerLocalRpcAdapter {
   private FilterManager filterManager;

   public FilterManagerLocalRpcAdapter(FilterManager fm) {
      this.filterManager = fm;
   }

   public boolean setFilterName(String filterName, String name) {
      // An unknown name makes the manager create and register a filter with no definition, so this
      // lookup never yields null.
      Filter f = filterManager.getFilter(filterName);
      f.setName(name);
      return true;
   }

   public boolean setFilterDefinition(String filterName, String def) {
      Filter f = filterManager.getFilter(filterName);
      f.setDefinition(def);
      return true;
   }
}
