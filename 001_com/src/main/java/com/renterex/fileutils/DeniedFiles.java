/*
 * Holds the denied-file filter and an optional exclusion date. They are loaded from the lockdown
 * properties file or, failing that, the denied-file properties file, with an empty property set as
 * the last resort.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class DeniedFiles implements Serializable {

    private Filter deniedFilter;
    private Date exclusionDate;

    public static DeniedFiles load(FilterManager fm) {
        Properties properties = new Properties();

        try {
            properties = BackupUtils.loadProperties(Files.getFile(Files.LOCKDOWN_FILE));
        } catch (Exception e) {
            // Setting null sends the load to the fallback file below.
            properties = null;
        }

        /* fall back to the options file */
        if (properties == null) {
            // Reached when loadProperties returned null or threw. If this load throws, an empty
            // set is used.
            try {
                properties = BackupUtils.loadProperties(Files.getFile(Files.DENIED_FILE));
            } catch (Exception e) {
                properties = new Properties();
            }
        }
        return new DeniedFiles(properties, fm);
    }

    public DeniedFiles(Properties props, FilterManager fm) {
        // A missing "filetypes" key passes null to getDeniedFilter.
        String deniedFileString = props.getProperty("filetypes");

        deniedFilter = fm.getDeniedFilter(deniedFileString);

        /* see if an exclude date exist */
        String dateStr = props.getProperty("excludedate");

        if (dateStr != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // This form of parse returns null instead of throwing on bad text, so an unparsable
            // value leaves exclusionDate null. Any text after a valid date is ignored.
            exclusionDate = df.parse(dateStr, new ParsePosition(0));
        }

    }


    public Filter getDeniedFilter() {
        return deniedFilter;
    }

    public Date getExclusionDate() {
        return exclusionDate;
    }
}
