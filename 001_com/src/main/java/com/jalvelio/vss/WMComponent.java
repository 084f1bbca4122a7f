package com.jalvelio.vss;

/**
 * VSS meta data component
 *
 */
public class WMComponent extends VssBase {

    /**
     * Undefined container for other components.
     */
    public final static int UNDEFINED = 0;
    /*
     * Database.
     */
    public final static int DATABASE = 1;
    /*
     * File group.
     */
    public final static int FILEGROUP = 2;

    /*
     * Indicates that the component will recover the system by using only the data that the writer backs up and restores.
     */
    public final static int BACKUP_RECOVERY = 1;
    /*
     * The writer recovers application-specific data that rolls back the state of data to before the last successful backup.
     */
    public final static int APP_ROLLBACK_RECOVERY = 2;
    /*
     * The writer cannot be involved in a recovery to a state that is different from the state present when the last successful backup occurred.
     */
    public final static int NOT_SYSTEM_STATE = 3;

    /**
     * These fields are never assigned in Java; getInfo fills them natively, so renaming them can
     * break that.
     */
    private int fileCount;
    private String caption;
    private String componentName;
    private String logicalPath;
    /**
     * The recovery constants reuse the values 1 to 3, so a type of 1 equals both DATABASE and
     * BACKUP_RECOVERY. Compare the type only with UNDEFINED, DATABASE and FILEGROUP.
     */
    private int type;
    private boolean restoreMetadata;
    private boolean selectable;
    private boolean selectableForRestore;
    private int flags;
    private int logfileCount;
    private int databaseCount;

    private int dependencyCount;
	
	private WMComponent(long ptr) {
		super(ptr);
		// All scalar properties are read once here; the getters below return this snapshot and
		// make no native calls.
		getInfo(ptr);
	}

    /**
     * IVSSWMComponent#GetFile
     *
     * @param index index of file
     * @return file descriptor of indexed file
     */
	public FileDescriptor GetFile(int index) {
		// Valid indexes run from 0 to GetFileCount() - 1; nothing is checked in Java.
		return getFile(ptr,index);
	}
	private native static FileDescriptor getFile(long ptr,int index);

    /**
     * IVSSWMComponent#GetDatabaseLogFile
     *
     * @param index index of log file
     * @return file descriptor of indexed logfile
     */
	public FileDescriptor GetDatabaseLogFile(int index) {
		// Valid indexes run from 0 to getLogfileCount() - 1; nothing is checked in Java.
		return getDatabaseLogFile(ptr,index);
	}
    private native static FileDescriptor getDatabaseLogFile(long ptr,int index);

    /**
     * IVSSWMComponent#GetDatabaseFile
     *
     * @param index index of database file
     * @return file descriptor of indexed component
     */
	public FileDescriptor GetDatabaseFile(int index)  {
		// Valid indexes run from 0 to GetDatabaseCount() - 1; nothing is checked in Java.
		return getDatabaseFile(ptr,index);
	}
	private native static FileDescriptor getDatabaseFile(long ptr,int index);

	/**
	 * Package-private, so other wrappers in this package can pass the pointer to native calls.
	 */
	long getPtr() {
		return ptr;
	}
	private native void getInfo(long ptr);
	
	/**
	 * IVSSWMComponent#GetFileCount
	 * 
	 * @return number of files
	 */
    public int GetFileCount() {return fileCount;}

    /**
     * IVSSWMComponent#GetCaption
     *
     * @return component caption
     */
    public String GetCaption() {return caption;}

    /**
     * IVSSWMComponent#Getname
     * 
     * @return component name
     */
    public String GetComponentName() {return componentName;}

    /**
     * IVSSWMComponent#GetLogicalPath
     *
     * @return logical path
     */
    public String GetLogicalPath() {return logicalPath;}

    /**
     * IVSSWMComponent#GetType
     *
     * @return type of component
     */
    public int GetType() {return type;}

    /**
     * IVSSWMComponent#IsRestoreMetadataPresent
     *
     * @return true if present
     */
    public boolean hasRestoreMetadata() {return restoreMetadata;}

    /**
     * IVSSWMComponent#IsSelectable
     *
     * @return true if selectable
     */
    public boolean isSelectable() {return selectable;}

    /**
     * IVSSWMComponent#IsSelectableForRestore
     * 
     * @return true if selectable for restore
     */
    public boolean isSelectableForRestore() {return selectableForRestore;}

    /**
     * IVSSWMComponent#GetComponentFlags
     *
     * @return flags
     */
    public int getFlags() {return flags;}

    /**
     * IVSSWMComponent#GetLogFileCount
     *
     * @return number of log files
     */
    public int getLogfileCount() {return logfileCount;}

    /**
     * IVSSWMComponent#GetDependencyCount
     *
     * @return number of dependencies
     */
    public int GetDependencyCount() {return dependencyCount;}

    /**
     * IVSSWMComponent#GetDatabaseCount
     *
     * @return number of databases
     */
    public int GetDatabaseCount() {return databaseCount;}

    /**
     * String representaion of this wrapper
     *
     * @return string representaion
     */
	public String toString()	{
		// Uses only cached fields, so it still works after Destroy.
		return "name=" + componentName + " caption=" + caption + " type=" + type + " flags=" + flags + " fileCount=" + fileCount + " logFiles=" + logfileCount + " dataBaseCount=" + databaseCount + " logicalPath=" + logicalPath + " selectable=" + selectable + " selectableForRestore=" + selectableForRestore + " hasRestoreMetadata=" + restoreMetadata + " dependencyCnt=" + dependencyCount;
	}

}
