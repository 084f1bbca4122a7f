/*
 * Decides, from user settings read at construction, how long cache entries stay relevant and which
 * of two diff algorithms handles a file. inCacheRule compares a timestamp against a window of
 * cacheTime days back from the construction time. getAlgorithmForFile picks the no-cache algorithm
 * by file size, by extension filter, or by both, depending on the flags.
 */
package com.renterex.fileutils;

import com.jalvelio.diff.DiffAlgorithm;
import com.renterex.fileutils.filters.Filter;

import java.util.Date;

/**
 * This class implements the strategy that is used for
 * determining which files are kept in the cache and which
 * diff algorithm is used for a file.
 */
public class DiffStrategy {

    private DiffAlgorithm largeFileAlgo;
    private DiffAlgorithm smallFileAlgo;    
    private int cacheTime = -1;
    private long cwindow;
    /**
     * Fixed at construction, so every inCacheRule call measures age from this one instant.
     */
    private long now = (new Date()).getTime();
    private static final long DAY_CONST = 24*60*60*1000;
    private static final int MB = 1024*1024;
    
    
    private int noCacheAlgoStart;
    private boolean enableDelta;
    private boolean useFileSize;
    private boolean useFilter;
    private boolean orLogic;
    private Filter extFilter;
    
    public DiffStrategy() {
        largeFileAlgo = DiffAlgorithm.getNoCacheInstance();
        smallFileAlgo = DiffAlgorithm.getCacheInstance();
        
        UserSettings us = BackupCoreFactory.getUserSettings();
        setCacheTime(us.getInt("backup.cache_time", 14));
        
        /* check if nocache algo should be used for certain files in some way*/
        
        noCacheAlgoStart = us.getInt("patch.nocache_algo_start",
                1000);
        
        int blocksize = us.getInt("patch.nocache_algo.blocksize", 32768) ;
        largeFileAlgo.setBlocklen(blocksize);
        
        enableDelta = us.getBoolean("patch.enable.delta.blocking",
                false);
        useFileSize = us.getBoolean("patch.delta.file.size.on", 
                false);
        orLogic = us.getBoolean("patch.delta.cond.or", false);
        useFilter = us.getBoolean("patch.delta.file.ext.on", false);   
        String filterStr = us.getString("patch.delta.file.ext.str", null);
        extFilter = new Filter("delta", filterStr, null);
    }
    
    /* 
     * Chooses the large file algorithm by file size (in MB) and/or file extension filter
     */
    public DiffAlgorithm getAlgorithmForFile(String nativeName, long fileSize) {
        if(!enableDelta) {
            return smallFileAlgo;
        }
        // The threshold is in MB: the default of 1000 gives 1,048,576,000 bytes. The long cast
        // keeps the product from overflowing int for large settings.
        if(useFileSize && fileSize > (noCacheAlgoStart * (long) MB)) {
            // With OR logic, size alone is enough. With AND logic and the filter enabled, the
            // extension must also match; with the filter off, size decides.
            if(orLogic) {
                return largeFileAlgo;
            }
            if(useFilter) {
                if(extFilter.allowsThrough(nativeName)) {
                    return largeFileAlgo;
                } else {
                    return smallFileAlgo;
                }
            } else {
                return largeFileAlgo;
            }
        }
        // Reached for files under the size limit or when size checking is off. Only OR logic lets
        // the filter alone choose the large-file algorithm.
        if(orLogic && useFilter) {
            if(extFilter.allowsThrough(nativeName)) {
                return largeFileAlgo;
            } else {
                return smallFileAlgo;
            }
        }
        
        return smallFileAlgo;
    }
    
    public void setCacheTime(int time) {
        cacheTime = time;
        // The default of 14 days gives 14 × 86,400,000 = 1,209,600,000 ms.
        cwindow = DAY_CONST*cacheTime;
    }
    
    public boolean inCacheRule(long time) {
        // A cache time of -1 disables the window, so every timestamp counts as inside it.
        if(cacheTime == -1) {
            return true;
        }
        // The comparison is strict: an entry exactly cwindow old falls outside. A future time
        // gives a negative age and counts as inside.
        return ((now - time) < cwindow);
    }
}
