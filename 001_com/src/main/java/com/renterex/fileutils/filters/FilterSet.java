/*
 * Groups filters handed out by a filter manager so a path can be tested against all of them at
 * once, through a union of each filter's passages. Filters added by name come from the manager, so
 * a set shares the manager's existing filter of that name and merges any new definition into it.
 * loadFilters builds the manager's first set from the saved filters file, writing a default file
 * first when that file cannot be read.
 */
package com.renterex.fileutils.filters;

import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Set of filters whose passages are combined.
 */
public class FilterSet implements Serializable {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 2091253654570206210L;

   /**
    * Transient, so it is not written when the set is serialized, unlike the filters themselves.
    */
   private transient FilterManager filterManager;

   /**
    * Filter declares no equals or hashCode, so duplicates here are judged by object identity.
    */
   private HashSet filters = new HashSet();

   // *********************************************************************
   // **** Compulsory idioms
   // *********************************************************************

   /**
    * Sets are created through FilterManager.newSet()
    */
   protected FilterSet(FilterManager fm) {
      filterManager = fm;
   }

   public boolean add(Filter f) {
      return filters.add(f);
   }

   // Safety check prevents self-adding
   public void addAll(FilterSet s) {
      if (s == null || s == this) return;
      // Works from a snapshot array of the other set rather than iterating its HashSet directly.
      Filter[] t = s.toArray();
      for (int i = 0; i < t.length; i++) {
         add(t[i]);
      }
   }

   public int size() {
      return filters.size();
   }

   public Filter[] toArray() {
      Filter[] f = new Filter[filters.size()];
      filters.toArray(f);
      return f;
   }

   public Filter add(String name) {
      return add(name, null);
   }

   public Filter add(String name, String def) {
      // The manager returns its existing filter of that name with def merged in, or creates and
      // registers a new one, so the same Filter object can sit in several sets.
      Filter f = filterManager.getFilter(name, def);
      add(f);
      return f;
   }

   public boolean remove(Filter f) {
      return filters.remove(f);
   }

   /**
    * @param path path to check
    * @return Returns true if any filter of the set lets the path pass
    */
   public boolean allowsThrough(String path) {
      return getPassages().canPass(path);
   }

   /**
    * Gets the set of filters which allow path to pass through. Consequently, if none of
    * the filters allow the file to pass it isn't here either.
    */
   public Filter[] getFiltersMatching(String path) {
      Filter curr;
      // Tests each filter on its own, unlike allowsThrough, which tests the union; the result
      // order follows the HashSet.
      List l = new ArrayList();
      for (Iterator i = filters.iterator(); i.hasNext();) {
         curr = (Filter)i.next();
         if (curr.allowsThrough(path)) {
            l.add(curr);
         }
      }

      Filter[] f = (Filter[])l.toArray(new Filter[l.size()]);
      return f;
   }

   public Passages getPassages() {
      // The union is rebuilt on every call, while each filter caches its own Passages. An empty
      // set gives a no-pass union, so allowsThrough then returns false.
      Passages[] sets = new Passages[filters.size()];
      Iterator i = filters.iterator();
      int c = 0;
      while (i.hasNext()) {
         sets[c++] = ((Filter)i.next()).getPassages();
      }
      return Passages.union(sets);
   }

   public boolean contains(Filter f) {
      return filters.contains(f);
   }

   public static FilterSet loadFilters(FilterManagerLocal fm) {

      // Registered with the manager first, so the manager's removeFilter also reaches this set.
      FilterSet fs = fm.newSet();

      Properties p = null;
      try {
         p = BackupUtils.loadProperties(Files.getFile(Files.FILTERS_FILE));
      } catch (IOException ex) {
         // When the filters cannot be loaded, the default ones are used and saved
         p = new Properties();
         p.setProperty("Documents", "*.doc;*.txt");
         p.setProperty("MS Office documents", "*.xls;*.doc;*.ppt");
         p.setProperty("Graphics", "*.jpg;*.gif;*.bmp;*.tiff");
         p.setProperty("Web pages", "*.htm;*.html;*.jsp");
         p.setProperty("Source code", "*.cpp;*.c;*.h;*.pas;*.java;*.a51");

         FileOutputStream fos = null;
         try {
            // If the default file cannot be opened or written, loading stops with a
            // RuntimeException instead of going on with the in-memory defaults.
            fos = new FileOutputStream(Files.getFile(Files.FILTERS_FILE));
         } catch (IOException exc) {
            exc.printStackTrace();
            throw new RuntimeException("Failed to save filters");
         }
         try {
            p.store(fos, "File filters");
         } catch (IOException exc) {
            exc.printStackTrace();
            throw new RuntimeException("Failed to save filters");
         } finally {
            try {
               // fos is non-null here, because a failed open has already thrown.
               fos.close();
            } catch (IOException exc) {
               exc.printStackTrace();
               throw new RuntimeException("Failed to save filters");
            }
         }
      }

      // Each property goes through getFilter, so a name already held by the manager gets merged.
      // For example, an existing "*.doc" plus a saved "*.doc;*.txt" gives each entry once, in no
      // fixed order, with a trailing semicolon.
      Enumeration e = p.propertyNames();
      String name;
      while (e.hasMoreElements()) {
         name = (String)e.nextElement();
         fs.add(fm.getFilter(name, p.getProperty(name)));
      }

      return fs;
   }

   public FilterManager getFilterManager() {

      return filterManager;

   }


}
