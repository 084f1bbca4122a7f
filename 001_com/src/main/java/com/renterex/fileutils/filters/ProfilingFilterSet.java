package com.renterex.fileutils.filters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Local implementation of filter set.
 * Functionally not the same as shared filterset
 */
public class ProfilingFilterSet {

   /**
    * Membership is by identity, as in FilterSet. There is no manager, so filters enter only as
    * objects.
    */
   private HashSet filters = new HashSet();

   public boolean add(Filter f) {
      // Null is refused so getPassages never dereferences a missing filter.
      if (f == null) return false;
      return filters.add(f);
   }

   // Safety check prevents self-adding
   public void addAll(ProfilingFilterSet s) {
      if (s == null || s == this) return;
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

   public boolean remove(Filter f) {
      return filters.remove(f);
   }

   /**
    * @param path path to check
    * @return Returns true if any filter of the set lets the path pass
    */
   public boolean allowsThrough(String path) {
      // An empty set passes nothing. The union is rebuilt from each filter's cached passages on
      // every call.
      return getPassages().canPass(path);
   }

   /**
    * Gets the set of filters which allow path to pass through. Consequently, if none of
    * the filters allow the file to pass it isn't here either.
    */
   public Filter[] getFiltersMatching(String path) {

      List l = new ArrayList();
      for (Iterator i = filters.iterator(); i.hasNext();) {
         Filter currFil = (Filter)i.next();
         if (currFil.allowsThrough(path)) {
            l.add(currFil);
         }
      }

      Filter[] f = (Filter[])l.toArray(new Filter[l.size()]);
      return f;
   }

   public Passages getPassages() {
      Passages[] sets = new Passages[filters.size()];
      Iterator i = filters.iterator();
      int c = 0;
      while (i.hasNext()) {
         sets[c++] = ((Filter) i.next()).getPassages();
      }
      return Passages.union(sets);
   }

   public boolean contains(Filter f) {
      return filters.contains(f);
   }

   public void clear() {
      filters.clear();
   }
}
