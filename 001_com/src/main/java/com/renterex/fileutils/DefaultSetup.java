package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Applies default filters from a properties file. Keys are directory paths, optionally starting
 * with "*HOME"; values are "*" or a ";"-separated list of filter names.
 */
public class DefaultSetup {

    private final static String HOME_PREFIX = "*HOME";
    private final static boolean DEBUG = false;

    /**
     * Returns false only when the properties cannot be loaded.
     */
    public static boolean setDefaultFilters(SelectionFileSet selectionFileSet, FilterManager filterManager) {

        Properties dfs = new Properties();

        try {
            dfs = BackupUtils.loadProperties(Files.getFile(Files.FILTER_SETUP_FILE));
        } catch (Exception e) {
            return false;
        }

        Enumeration dirs = dfs.propertyNames();

        /* fill the filters for all entries */

        while (dirs.hasMoreElements()) {
            String dirName = (String) dirs.nextElement();

            String absPath = dirName;

            if (dirName.startsWith(HOME_PREFIX)) {
                // "*HOME/Documents" with home "/home/u" becomes "/home/u/Documents".
                absPath = resolveHomePath(dirName);
            }

            /* find the node for the path */
            DirInfoAbs dirNode = selectionFileSet.findNodeForPath(absPath, true);
            // Paths without a node in the selection set are skipped.
            if(dirNode==null) {
                continue;
            }
            
            String filtersToAdd = dfs.getProperty(dirName);
            
            // "*" selects the whole directory instead of adding filters.
            if(filtersToAdd.equals("*")) {
                dirNode.setChecked(true);
            } else {
                
                // StringTokenizer yields no empty tokens, so "a;;b" adds only a and b.
                StringTokenizer strt = new StringTokenizer(filtersToAdd, ";", false);
            
                while(strt.hasMoreElements()) {
                    String filterName = strt.nextToken();
                    dirNode.addFilter(filterManager.getFilter(filterName));
                }
            }


        }// end while more elements

        return true;
    }

    /**
     * Returns true whenever the defaults were applied; the result of setDefaultFilters is not
     * passed on.
     */
    public static boolean loadDefaultFiltersIfApplicable(SelectionFileSet selectionFileSet, FilterManager filterManager) {
        UserSettings us = BackupCoreFactory.getUserSettings();
        /** core setting to force reload of default filters - must default to false if setting is not found */
        boolean forceUpgrade = us.getBoolean("backup.filters.force_initial", false);

        /* if we force do it just do it and do not check existing selection files */
        if (!forceUpgrade) {
            /* only apply the defaults when neither selection file exists yet */
            if (Files.getFile(Files.CONNECTION_FILE).exists() || Files.getFile(Files.DEFAULT_SET_FILE).exists()) {
                // Defaults are applied only when neither selection file exists yet.
                return false;
            }
        }

        // This runs only when the force flag was set, or when neither selection file exists yet.
        setDefaultFilters(selectionFileSet, filterManager);

        /* update properties file so that we don't do the force default filters again */
        if (forceUpgrade) {
            us.setBoolean("backup.filters.force_initial", false);
            try {
                BackupCoreFactory.saveUserSettings();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        return true;

    }

    private static String resolveHomePath(String dirName) {
        String userHomeDir = null;
        // In context 0 the home directory comes from the profiling settings, and it falls back to
        // user.home only when there are no user settings.
        if (BackupCoreFactory.getContext().getContext() == FrameworkContext.SERVICE_CONTEXT) {
            /* Home dir is taken from profiling data */
            UserSettings us = BackupCoreFactory.getUserSettings();
            userHomeDir = us == null ? System.getProperty("user.home")
                    : us.getString("profiling.user.home");
        } else {
            userHomeDir = System.getProperty("user.home");
        }
        String remainder = dirName.substring(HOME_PREFIX.length());
        return userHomeDir + remainder;
    }
}
