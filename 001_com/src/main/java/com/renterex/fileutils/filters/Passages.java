package com.renterex.fileutils.filters;

import com.renterex.shared.BackupUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class representing a certain simplified class of filter, a filter tails or snippets.
 * It is any combination of file extensions and star expressions.
 */
public class Passages {

   /**
    * Empty set of strings
    */
   private static final String[] EMPTY_LIST = new String[0];

   /**
    * Cached flag indicating typ of matching (case or not)
    */
   private boolean caseSensitive;

   /**
    * Flag indicating all files can pass
    */
   private boolean allPass; // flag indicating star expression
   /**
    * allPass and noPass are never both true. When neither is set, the tails, snips and star-dot
    * flag decide.
    */
   private boolean noPass; // flag indicating no filter expression

   /**
    * Flag indicating the "*." expression, which lets names without a dot pass.
    */
   private boolean hasExpressionStarDot = false;

   /**
    * Suffixes a file name may end with to pass - NO WILD CARDS
    */
   private String[] passingTails;

   /**
    * Snippets a file name may contain to pass
    */
   private String[] passingSnips;


   // *********************************************************************
   // **** Static methods for producing unions
   // *********************************************************************

   /**
    * Returns a passage set which applies to any file passing any of the others.
    * This is "or" logic vertically.
    */
   public static Passages union(Passages[] passages) {

      Set set = new HashSet(10);

      Passages p = new Passages();
      // Uses the platform case rule, matching how each member was built.
      p.caseSensitive = BackupUtils.linux;;
      p.allPass = false;
      // Any member with a lone "*" makes the union pass everything.
      for (int i = 0; i < passages.length && ! p.allPass; i++) {
         if (passages[i].allPass) p.allPass = true;
      }
      if (p.allPass) {
         p.noPass = false;
         p.hasExpressionStarDot = false;
         p.passingSnips = EMPTY_LIST;
         p.passingTails = EMPTY_LIST;
         return p;
      }

      p.noPass = true;
      // The union passes nothing only if every member does. An empty array therefore passes
      // nothing.
      for (int i = 0; i < passages.length && p.noPass; i++) {
         if (! passages[i].noPass) p.noPass = false;
      }
      if (p.noPass) {
         p.allPass = false;
         p.hasExpressionStarDot = false;
         p.passingSnips = EMPTY_LIST;
         p.passingTails = EMPTY_LIST;
         return p;
      }

      p.hasExpressionStarDot = false;
      for (int i = 0; i < passages.length && ! p.hasExpressionStarDot; i++) {
         if (passages[i].hasExpressionStarDot) p.hasExpressionStarDot = true;
      }

      // Optimise the snips
      set.clear();
      // Duplicates collapse through the set, and the result order is unspecified.
      for (int j = 0; j < passages.length; j++) {
         for (int i = 0; i < passages[j].passingSnips.length; i++) {
            set.add(passages[j].passingSnips[i]);
         }
      }
      p.passingSnips = new String[set.size()];
      set.toArray(p.passingSnips);

      // Optimise the tails
      set.clear();
      for (int j = 0; j < passages.length; j++) {
         for (int i = 0; i < passages[j].passingTails.length; i++) {
            set.add(passages[j].passingTails[i]);
         }
      }
      p.passingTails = new String[set.size()];
      set.toArray(p.passingTails);

      return p;
   }

   // *********************************************************************
   // **** Data methods for getting and evaluating filter expressions
   // *********************************************************************

   public boolean isAllPass() {
      return allPass;
   }

   public boolean isNoPass() {
      return noPass;
   }

   public boolean hasExpressionStarDot() {
      return hasExpressionStarDot;
   }

   /**
    * Gets the set of constituent passing expressions which are file name tails.
    * This method should not be used for matching.
    */
   public String[] getPassingTails() {
      return passingTails;
   }

   public String[] getPassingSnips() {
      return passingSnips;
   }

   private Passages() {
   }

   Passages(String definition) {
      // A null definition passes nothing. caseSensitive stays false here, which is unused because
      // canPass returns first.
      if (definition == null) {
         this.allPass = false;
         this.noPass = true;
         this.passingTails = EMPTY_LIST;
         this.passingSnips = EMPTY_LIST;
         return;
      }

      this.caseSensitive = BackupUtils.linux;
      // Lowercased unless on Linux. canPass lowercases the path by the same rule.
      String workingDefinition = caseSensitive ? definition : definition.toLowerCase();
      StringTokenizer st = new StringTokenizer(workingDefinition, ";,", false);
      Vector holder = new Vector(st.countTokens());
      Vector snipHolder = new Vector(holder.capacity());
      int star;
      String curr;

      while (st.hasMoreTokens()) {
         curr = st.nextToken();

         // A lone "*" anywhere makes everything pass and discards entries already read.
         if (curr.equals("*")) {
            allPass = true;
            noPass = false;
            passingTails = EMPTY_LIST;
            passingSnips = EMPTY_LIST;
            return;
         }

         // "*." lets through names with no dot, such as "README".
         if (curr.equals("*.")) {
            hasExpressionStarDot = true;
            continue;
         }

         // star is the index just after the first '*', or 0 when there is none. For example,
         // "*.jpg" gives tail ".jpg" and "*tmp*" gives snip "tmp".
         star = curr.indexOf('*') + 1;
         int lastChar = curr.length() - 1;

         if (star > 0 && star <= lastChar) {
            // ends with asterisk
            if (curr.charAt(lastChar) == '*') {
               snipHolder.add(curr.substring(star, lastChar));
            }
            // ends with a proper char
            else {
               holder.add(curr.substring(star, lastChar + 1));
            }
         }
      }

      // A definition holding only "*." still counts as a filter.
      if (snipHolder.size() == 0 && holder.size() == 0 && ! hasExpressionStarDot) {
         allPass = false;
         noPass = true;
         passingTails = EMPTY_LIST;
         passingSnips = EMPTY_LIST;
      } else {
         allPass = false;
         noPass = false;
         if (holder.size() == 0) {
            passingTails = EMPTY_LIST;
         } else {
            passingTails = new String[holder.size()];
            passingTails = (String[]) holder.toArray(passingTails);
         }
         if (snipHolder.size() == 0) {
            passingSnips = EMPTY_LIST;
         } else {
            passingSnips = new String[snipHolder.size()];
            passingSnips = (String[]) snipHolder.toArray(passingSnips);
         }
      }
   }

   /**
    * Determines if the given name passes these passages
    */
   public boolean canPass(String path) {
      if (allPass) {
         return true;
      }

      if (noPass) {
         return false;
      }

      // Checked before lowercasing, since case does not affect the dot test.
      if (hasExpressionStarDot) {
         if (path.indexOf(".") == -1) {
            return true;
         }
      }

      if (! caseSensitive) {
         path = path.toLowerCase();
      }

      for (int i = 0; i < passingTails.length; i++) {
         if (path.endsWith(passingTails[i]))  {
            return true;
         }
         // On Windows ".htm" also matches ".html", so "index.html" passes "*.htm".
         if (passingTails[i].equals(".htm") && BackupUtils.win32) {
            if (path.endsWith(".html")) return true;
         }
      }

      for (int i = 0; i < passingSnips.length; i++) {
         // The match must start after position 0: "tmpfile" does not pass "*tmp*", but "a/tmpfile"
         // does.
         if (path.indexOf(passingSnips[i]) > 0) {
            return true;
         }
      }
      return false;
   }
}
