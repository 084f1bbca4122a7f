package com.renterex.fileutils.index;

import com.renterex.fileutils.UserSettings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Provides access to locally cached index database files, named by their timestamp.
 */
public class IndexCache {
    private File dir = null;
    /**
     * Fourteen digits from year down to second, so two indexes taken within the same second map to
     * one file name.
     */
    private static DateFormat dateToIndexSuffixMap = new SimpleDateFormat("yyyyMMddHHmmss");
    private Properties accountSettings;

    /**
     * Constructs an instance for accessing locally cached indexes below the configured backup directory.
     */
    public IndexCache(UserSettings userSettings) {
        dir = new File(userSettings.getString("backup.tobackup.dir"));
    }

    /**
     * Check to see if a locally cached index exists for a given timestamp.
     */
    public boolean isCached(Date date) {
        File file = new File(this.getFileName(date));
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private String getDirName() {
        
        // A separator is inserted before "accountSpecific", so the configured directory need not
        // end with one.
        return dir + File.separator + "accountSpecific" + File.separator;
    }

    /**
     * Get the full path of an index db file from this cache.
     */
    public String getFileName(Date date) {
        return this.getDirName() + dateToIndexSuffixMap.format(date) + ".db";
    }
}
