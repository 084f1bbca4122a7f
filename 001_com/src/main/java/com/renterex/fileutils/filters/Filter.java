package com.renterex.fileutils.filters;

import com.renterex.fileutils.DirInfoAbs;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Allows you define file filters
 */
public class Filter implements Comparable, Serializable {

   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 5001903272058312429L;

   public static final char[] INVALID_WIN_CHARS = {'\\', '/', ':', '*', '?', '"', '<', '>', '|',};
   public static final char[] INVALID_UNIX_CHARS = {'\\', '/'};
   public static final char[] INVALID_MAC_CHARS = {':'};

   /**
    * Name is display name aka label
    */
   private String name;
   private String definition;
   private transient Passages passages;
   private transient FilterManager filterManager;

   /**
    * Splits on ';' and ',', trims each entry and rejoins with ';' only, so " *.jpg , *.gif"
    * becomes "*.jpg;*.gif". The spec must not be null.
    */
   public static final String removeWhiteSpace(String spec) {
      StringTokenizer st = new StringTokenizer(spec, ";,", false);
      StringBuffer buf = new StringBuffer(spec.length());
      String s;
      while (st.hasMoreTokens()) {
         s = st.nextToken();
         s = s.trim();
         buf.append(s);
         buf.append(';');
      }
      // Drops the separator appended after the last entry. An input with no entries gives an empty
      // string.
      if (buf.length() > 0 && buf.charAt(buf.length() - 1) == ';')
         return buf.substring(0, buf.length() - 1);
      else
         return buf.toString();
   }

   /**
    * Null, empty, doubled and trailing separators are rejected here because the tokenizer below
    * silently skips the empty entries they produce.
    */
   public final static boolean isValidFilterSpec(String spec) {
      if (spec == null || spec.length() == 0) return false;
      if (spec.indexOf(",,") != -1 || spec.indexOf(";;") != -1) return false;
      char s = spec.charAt(spec.length() - 1);
      if (s == ',' || s == ';') return false;

      StringTokenizer st = new StringTokenizer(spec, ";,", false);
      while (st.hasMoreTokens()) {
         if (! isValidFilter(st.nextToken())) return false;
      }
      return true;
   }

   /**
    * These rules should be seen as a help for the user, no more.
    *
    * Valid cases include..
    * "*.jpg", "thenameofthefile", ".suffix"
    * Invalid cases include wild card misusage
    */
   public final static boolean isValidFilter(String s) {
      if (s == null) return false;
      s = s.trim();
      if (s.length() == 0) return false;

      // A star may only appear as the first character
      int i = s.lastIndexOf('*');
      // A star past the first character, as in "a*.jpg" or "**.jpg", is rejected.
      if (i > 0) return false;

      // If there's a star, it should have a . after it and then some more text
      if (i == 0) {
         // The star form needs "*." and then a non-dot character, so "*.jpg" passes while "*." and
         // "*..x" fail.
         if (s.length() < 3) return false;
         if (s.charAt(1) != '.') return false;
         if (s.charAt(2) == '.') return false;
      }

      // If there's no star and it starts with a dot, it needs more than just dots
      if (i == -1) {
         if (s.charAt(0) == '.') {
            // ".suffix" passes, while "." and "..x" do not.
            return (s.length() > 1 && s.charAt(1) != '.');
         } else
            return true;
      }

      return true;
   }

   /**
    * Creates a filter
    *
    * @param filterName display name of the filter
    * @param filterDef filter definition
    * @param fm manager notified of changes
    */
   public Filter(String filterName, String filterDef, FilterManager fm) {
      super();
      filterManager = fm;
      this.name = filterName;
      this.definition = filterDef;
   }

   /**
    * Allows filter names to be changed
    */
   public void setName(String filterName) {
      String oldName = name;
      this.name = filterName;

      // FilterManager keys its map by name, and renaming here does not update that key.
      if (filterManager != null) {
         filterManager.nameChanged(this, oldName);
      }
   }

   /**
    * Definition defines what tails/snippets act as filters
    */
   public synchronized void setDefinition(String definition) {
      // Drops the cached passages so the next getPassages rebuilds them from the new definition.
      // This shares its lock with getPassages.
      passages = null;
      this.definition = definition;

      if (filterManager != null) {
         filterManager.definitionChanged(this);
      }
   }

   /**
    * Gets the name
    */
   public String getName() {
      return name;
   }

   /**
    * Gets the definition
    */
   public String getDefinition() {
      return definition;
   }

   /**
    * Compares filters by name
    */
   public int compareTo(Object other) {
      // Throws if other is not a Filter or if this name is null.
      return name.compareTo(((Filter) other).getName());
   }

   /**
    * Merges the given definition into this one without duplicate entries
    */
   public void mergeDefinition(String filterDef) {
      // Null input changes nothing. Only ';' splits entries here, so "a,b" stays one entry. The
      // result follows HashSet order and ends with ';'.
      if (filterDef == null) return;
      if (definition == null) {
         setDefinition(filterDef);
      } else {
         // An identical definition returns without notifying the manager.
         if (filterDef.equals(definition)) return;

         StringTokenizer defStrTok = new StringTokenizer(definition, ";");
         StringTokenizer fdefStrTok = new StringTokenizer(filterDef, ";");
         HashSet t = new HashSet();
         while (defStrTok.hasMoreTokens()) {
            t.add(defStrTok.nextToken());
         }
         while (fdefStrTok.hasMoreTokens()) {
            t.add(fdefStrTok.nextToken());
         }

         Iterator i = t.iterator();

         StringBuffer newDef = new StringBuffer(filterDef.length() + definition.length());
         while (i.hasNext()) {
            newDef.append((String) i.next());
            newDef.append(';');
         }
         // Goes through setDefinition so the cached passages are cleared and the manager is
         // notified.
         setDefinition(newDef.toString());
      }
   }

   /**
    * Get the filter expression
    */
   public synchronized Passages getPassages() {
      // Built lazily under the same lock as setDefinition, so it is never cached for a replaced
      // definition.
      if (passages == null) {
         passages = new Passages(definition);
      }
      return passages;
   }

   public boolean allowsThrough(String s) {
      return getPassages().canPass(s);
   }

   // Merges the other filter's definition into this one
   public Filter mergeWith(Filter f) {
      // Merging with itself is skipped. f must not be null.
      if (f != this) mergeDefinition(f.getDefinition());
      return this;
   }

   public boolean hasDefinition() {
      return ! (definition == null || definition.equals(""));
   }

   /**
    * Queries whether the name passes the inherited and applied filters of the node.
    * @return boolean true if the name is allowed through.
    */
   public static boolean inFilter(String testName, DirInfoAbs node) {
      FilterSet fs = node.getInheritedFilters();
      fs.addAll(node.getAppliedFilters());
      return fs.allowsThrough(testName);
   }
}
