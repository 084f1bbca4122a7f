package com.renterex.fileutils.filters;

import com.renterex.fileutils.NodeChangeRegistrar;
import com.renterex.gui.LockDown;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Local filter manager
 */
public abstract class FilterManager {

   /**
    * Cache of all the filters in the shell
    */
   private HashMap allFilters;

   /**
    * Cache of all the filter sets in the shell
    */
   private java.util.Vector allSets = new Vector(1);

   /**
    * Filter for denied files
    */
   private Filter deniedFilter = null;
   /**
    * Read from "excludedate". It is null when that entry is absent or does not parse.
    */
   private Date exclusionDate = null;

   /**
    * If filters are host OS volume based
    */
   private boolean isHostOSVolumeBased;

   /**
    * Interface implemented by nodes interwined with this filtermanager to allow communication
    * between filter changes and the control nodes graphical attributes like empty/enabled/description.
    */
   public transient NodeChangeRegistrar changeRegistrar = null;

   // *********************************************************************
   // **** Compulsory idioms
   // *********************************************************************

   /**
    * Constructor
    */
   protected FilterManager(boolean hostOSVolumeBased) {
      this.allFilters = new HashMap();
      this.isHostOSVolumeBased = hostOSVolumeBased;
   }

   /**
    * Creates the filter manager of this shell with the saved filters (filters.properties) loaded.
    */
   public static FilterManagerLocal createLocal() {
      FilterManagerLocal fm = new FilterManagerLocal();
      FilterSet.loadFilters(fm);
      return fm;
   }

   public FilterData getData() {
      FilterData fd = new FilterData();
      fd.allFilters = getAsProperties();
      // Creates the denied filter with a null definition if none exists yet.
      fd.deniedFilterDefinition = getDeniedFilter().getDefinition();
      fd.exclusionDate = exclusionDate;
      fd.isHostOSVolumeBased = isHostOSVolumeBased;
      return fd;
   }

   // *********************************************************************
   // *** Basic contents management including export as properties
   // *********************************************************************

   public FilterSet newSet() {
      FilterSet fs = new FilterSet(this);
      allSets.add(fs);
      return fs;
   }

   public void setExclusionDate(Date d) {
      exclusionDate = d;
   }

   public Date getExclusionDate() {
      return exclusionDate;
   }

   public Filter getFilter(String name) {
      return getFilter(name, null);
   }

   public Filter getDeniedFilter() {
      return getDeniedFilter(null);
   }

   // Merges into the existing denied filter if there is one
   public Filter getDeniedFilter(String filterDef) {
      // Definitions are lowercased where file names are not case sensitive
      if (filterDef != null && ! BackupUtils.linux) {
         filterDef = filterDef.toLowerCase();
      }
      // Only the first call creates the filter. Later definitions are merged, and a null one
      // changes nothing.
      if (deniedFilter == null) {
         deniedFilter = new Filter("deniedFilter", filterDef, this);
      } else {
         deniedFilter.mergeDefinition(filterDef);
      }
      return deniedFilter;
   }

   // Merges into the existing filter of that name if there is one
   public Filter getFilter(String name, String filterDef) {
      // A new filter may start with a null definition. A later call with a definition merges into
      // it rather than replacing it.
      Filter filter = (Filter) allFilters.get(name);
      if (filter == null) {
         filter = new Filter(name, filterDef, this);
         allFilters.put(name, filter);
      } else {
         filter.mergeDefinition(filterDef);
      }
      return filter;
   }

   /**
    * No merging behaviour - for clients calling after re-establishing changed names/definitions
    */
   public void reAdd(Filter filter) {
      final String name = filter.getName();
      // Filters already stored under any key are skipped, and so is the denied filter, which never
      // enters allFilters.
      if (allFilters.containsValue(filter) || deniedFilter == filter) return;
      allFilters.put(name, filter);
   }

   /**
    * Removes the filter from every set made by newSet before dropping its name key.
    */
   public void removeFilter(Filter filter) {
      for (int i = 0; i < allSets.size(); i++) {
         ((FilterSet)allSets.get(i)).remove(filter);
      }
      allFilters.remove(filter.getName());
   }

   public Filter[] getAll() {
      Filter[] a = new Filter[allFilters.size()];
      allFilters.values().toArray(a);
      return a;
   }

   /**
    * With withDefinition, a filter that exists but has a null or empty definition counts as
    * absent.
    */
   public boolean containsFilterByName(String name, boolean withDefinition) {
      final boolean inMap = allFilters.containsKey(name);
      if (! inMap) return false;
      if (! withDefinition) return inMap;
      return getFilter(name).hasDefinition();
   }

   Properties getAsProperties() {
      Properties p = new Properties();
      Filter[] af = getAll();
      for (int i = 0; i < af.length; i++) {
         // Properties does not accept null values, so filters without a definition are skipped.
         if (af[i].getDefinition() == null) continue;
         p.put(af[i].getName(), af[i].getDefinition());
      }
      return p;
   }

   public void save() throws IOException {
      Properties p = getAsProperties();

      FileOutputStream fos = null;
      try {
         // This is the same file that FilterSet.loadFilters reads.
         fos = new FileOutputStream(Files.getFile(Files.FILTERS_FILE));
         p.store(fos, "[File filters]");
      } catch (IOException e) {
         throw e;
      } finally {
         try {
            fos.close();
         } catch (Exception ex) {
         }
      }
   }

   // *********************************************************************
   // *** Events & behaviours to support
   // *********************************************************************

   public abstract void nameChanged(Filter filter, String oldName);

   public abstract void definitionChanged(Filter filter);

   // Not interface
   public boolean isHostOSVolumeBased() {
      return isHostOSVolumeBased;
   }

   /**
    * Load up deny filters
    */
   protected void loadExclusionsFilter() {
      // Falls back to the second file, then to empty properties. Without a "filetypes" entry the
      // denied filter has a null definition and lets nothing through.
      Properties deniedFilterProperties = null;
      try {
         deniedFilterProperties = BackupUtils.loadProperties(Files.getFile(Files.LOCKDOWN_FILE));
      } catch (Exception ex) {
         try {
            deniedFilterProperties = BackupUtils.loadProperties(Files.getFile(Files.DENIED_FILE));
         } catch (Exception ex2) {
            deniedFilterProperties = new Properties();
         }
      }

      // Merges into any existing denied filter. reloadExclusionsFilter clears it first so a reload
      // replaces rather than accumulates.
      getDeniedFilter(deniedFilterProperties.getProperty("filetypes"));

      String dateExpression = deniedFilterProperties.getProperty("excludedate");
      if (dateExpression == null) {
         setExclusionDate(null);
      } else {
         parseExclusionDate(dateExpression);
      }
   }

   public void reloadExclusionsFilter() {
         // Cleared first so loadExclusionsFilter builds a fresh denied filter and date.
         deniedFilter = null;
         exclusionDate = null;
         loadExclusionsFilter();
   }

   private void parseExclusionDate(String dateExpression) {
      // Parsing starts at position 0. Text that does not begin with a yyyy-MM-dd date gives null,
      // and trailing text is ignored.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      setExclusionDate(sdf.parse(dateExpression, new ParsePosition(0)));
   }

   /**
    * Reloads the exclusion set when the lockdown settings have changed.
    */
   public void checkForUpdates() {
      // Exclusions are reloaded only when the lockdown settings report a change.
      if (LockDown.checkChange()) {
         reloadExclusionsFilter();
      }
   }


}
