package com.jalvelio.vss;

/**
 * Vss restore info
 *
 */
public class VssRestoreInfo {
	/**
	 * Set once in the constructor and never changed; no setters exist.
	 */
	private int restoreMethod;
    private int writerRestore;
    private String service;
    private String userProcedure;
    private boolean rebootRequired;
    private int alternateMappings;



    /*
        * Undefined; not used.
        */
        public final static int RME_UNDEFINED = 0;
    /*
        * The component can be restored if it is not there.
        */
        public final static int RME_RESTORE_IF_NOT_THERE = 1;
    /*
        * The component can be restored if it can be replaced. If it is not, the operation will fail.
        */
        public final static int RME_RESTORE_IF_CAN_REPLACE = 2;
    /*
        * The component cannot be overwritten by the restore operation.
        */
        public final static int RME_STOP_RESTORE_START = 3;
    /*
        * The component can be restored to an alternate location only.
        */
        public final static int RME_RESTORE_TO_ALTERNATE_LOCATION = 4;
    /*
        * The component can be restored when the computer is rebooted.
        */
        public final static int RME_RESTORE_AT_REBOOT = 5;
    /*
        * The component can be restored immediately, or when the computer is rebooted.
        */
        public final static int RME_RESTORE_AT_REBOOT_IF_CANNOT_REPLACE = 6;
    /*
        * The restore method supports a writer-defined method.
        */
        public final static int RME_CUSTOM = 7;
        
    /*
        * Undefined; not used.
        */
        public final static int WRE_UNDEFINED = 0;
    /*
        * During restore, the writer should recover files only when there is a file missing.
        */
        public final static int WRE_NEVER = 1;
    /*
        * During restore, the writer should recover files that are missing or cannot be completely replaced
        */
        public final static int WRE_IF_REPLACE_FAILS = 2;
    /*
        * During restore, the writer should recover all files unconditionally.
        */
        public final static int WRE_ALWAYS = 3;

	/**create instance, constructor private
	 */
	private VssRestoreInfo(int restoreMethod,String service,int writerRestore,boolean rebootRequired,String userProcedure,int alternateMappings)  {
		// Not called from Java. WriterMetaData.getRestoreInfo returns instances built natively, so
		// changing this parameter list can break that construction.
		this.rebootRequired = rebootRequired;
		this.restoreMethod = restoreMethod;
		this.writerRestore = writerRestore;
		this.service = service;
		this.userProcedure = userProcedure;
		this.alternateMappings = alternateMappings;
	}

    /**
     * IVSSWriterMetaData#GetRestoreMethod
     * 
     * @return restore info
     */
    public int getRestoreMethod() {
		// Compare with the RME_ constants above, for example RME_CUSTOM (7) for a writer-defined
		// method.
		return restoreMethod;
	}

    /**
     * see IVSSWriterMetaData#GetWriterRestoreCondition
     * 
     * @return info about general viability of using the backed up data for restore.
     */
    public int getWriterRestore() {
		// Compare with the WRE_ constants above, WRE_UNDEFINED (0) to WRE_ALWAYS (3).
		return writerRestore;
	}

    /**
     * IVSSWriterMetaData#GetService
     * 
     * @return a writer-defined custom (third party) restore method
     */
    public String getService() {
		return service;
	}

    /**
     * IVSSWriterMetaData#GetUserProcedure
     * 
     * @return the user procedure of the restore method
     */
    public String getUserProcedure() {
		return userProcedure;
	}

    /**
     * IVSSWriterMetaData#GetRebootRequired
     * 
     * @return describes whether system reboot must take place before the application can use the data that is restored.
     */
    public boolean isRebootRequired() {
		return rebootRequired;
	}

    /**
     * IVSSWriterMetaData#GetAlternateLocationMappingCount
     * 
     * @return number of descriptors available for processing
     */
    public int getAlternateMappings() {
		return alternateMappings;
	}

    /**
     * String representaion of this VssRestoreInfo
     */
	public String toString() {
		// A missing service or procedure prints as "null".
		return "Service:" + service + " Procedure:" + userProcedure + " Reboot required:" + rebootRequired + " alternate mappings:" + alternateMappings + " restoreMethod:" + restoreMethod + " writerRestore:" + writerRestore;
	}
}
