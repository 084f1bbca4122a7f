package com.renterex.fileutils.filters;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * Serializable snapshot of a filter manager's data
 */
public class FilterData implements Serializable {
   /**
    * Maps filter name to definition. Filters without a definition are left out.
    */
   Properties allFilters;
   String deniedFilterDefinition;
   Date exclusionDate;
   boolean isHostOSVolumeBased;
}
