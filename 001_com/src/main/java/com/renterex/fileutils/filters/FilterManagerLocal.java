/*
 * Concrete filter manager that takes its volume-based flag from the host OS and ignores name and
 * definition change notices.
 */
package com.renterex.fileutils.filters;

import com.renterex.shared.BackupUtils;

/**
 * Filter manager local to this shell
 */
public class FilterManagerLocal extends FilterManager {

   // *********************************************************************
   // **** Compulsory idioms
   // *********************************************************************

   /**
    * No-parameter constructor
    */
   public FilterManagerLocal() {
      super(BackupUtils.isVolumeBasedOS());
      // Runs after the base constructor, so the denied filter and exclusion date are loaded before
      // the constructor returns.
      loadExclusionsFilter();
   }


   public void nameChanged(Filter f, String oldName) {}


   public void definitionChanged(Filter f) {}
}
