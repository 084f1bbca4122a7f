/*
 * A PropertiesWrapper over a fresh empty HashMap, with the constants as its key names; each
 * instance starts empty.
 */
package com.renterex.fileutils;

import java.util.HashMap;

public class BackupContext extends PropertiesWrapper{

    public static final String LOGGER                   = "logger";
    public static final String PROCESSING_STATS         = "stats";
    public static final String INDEX_MODEL              = "model";
    public static final String VSS_SNAPSHOT_OK          = "vss.snapshot.ok";
    /**
     * VSS_COMPS and VSS_VOL_MAP lack final, so unlike the keys above they can be reassigned.
     */
    public static       String VSS_COMPS                = "vss.comps";
    public static       String VSS_VOL_MAP              = "vss.volmap";

    public BackupContext(){
        super( new HashMap() );
    }
}
