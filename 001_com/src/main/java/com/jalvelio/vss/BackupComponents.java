package com.jalvelio.vss;

/**
 * IVssBackupcomponents interface wrapper
 *
 */
public class BackupComponents extends VssBase {

    /** Undefined, not used */
    public final static int VSS_BT_UNDEFINED = 0;
    /** Usually triggered by a user-initiated manual or scheduled SQL Server backup.*/
    public final static int VSS_BT_FULL = 1;
    /** The backup consists of incremental database log backups or file backups taken after a VSS_BT_FULL backup. */
    public final static int VSS_BT_INCREMENTAL = 2;
    /** The backup consists of database differential backups or file backups taken after a VSS_BT_FULL backup. */
    public final static int VSS_BT_DIFFERENTIAL = 3;
    /** The backup consists of backups that do not affect the database log sequence numbers. */
    public final static int VSS_BT_OTHER = 6;
    /** The backup consists of database full copy backups or file backups taken independent of any other backup. */
    public final static int VSS_BT_COPY = 5;
    /** The backup consists of backups of database logs accruing between full database log backups.  */
    public final static int VSS_BT_LOG = 4;

    /** Undefined, not used



    */
    public final static int VSS_RS_UNDEFINED = 0;
    /** No restore, not used



    */
    public final static int VSS_RS_NONE = 1;
    /** All components are restored, including those components that were not specifically selected for restore. For example, selecting a specific log fileor file group will also cause all transacted log files to be included in the restore.



    */
    public final static int VSS_RS_ALL = 2;
    /** All selected components for which backups were successfully restored are reported as a success. The restore process continues, even if one or more components were not successfully restored.



    */
    public final static int VSS_RS_FAILED = 3;
	
	/**
	 * Not called from Java; instances come from the native getBackupComponents0 in VSSFactory,
	 * which supplies the pointer.
	 */
	private BackupComponents(long ptr) {
		super(ptr);
	}

    /**
     * Creates a new shadow copy set.
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void StartSnapshotSet() throws VssException {
		// Starts a new snapshot set; volumes are then added with AddToSnapshotSet.
		startSnapshotSet(ptr);
	}
	private native void startSnapshotSet(long ptr);

    /**
     * Instructs all VSS-aware service to abort the process
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void AbortBackup() throws VssException {
        // Use after a failure partway through the sequence, so writers can undo their preparation.
        abortBackup(ptr);
	}
	private native void abortBackup(long ptr);

    /**
     * Defines what kind of components should be backup up.
     *
     * The default settings should be just fine. If you think you know what you are doing
     * see SetState(boolean, boolean, int)
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void SetState() throws VssException {
		// Defaults: all components (selectComponents false), bootable system state included, full
		// backup.
		setState(false,true,VSS_BT_FULL,ptr);
	}
	private native void setState(boolean selectComponents, boolean bootableSystemState, int backupType, long ptr);

    /**
     * Defines what kind of components should be backup up.
     *
     * The default settings should be just fine.
     *
     * @param selectComponents For writers that support specification of individual components, should only those components IsSelectedForBackup be included in the backup (true) or all components (false)
     * @param bootableSystemState  Should the bootable system state be included in the backup (true) or excluded (false)
     * @param backupType Type of backup to perform
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void SetState(boolean selectComponents, boolean bootableSystemState, int backupType) throws VssException {
	    // backupType is passed through unchecked; use one of the VSS_BT_ constants above.
	    setState(selectComponents,bootableSystemState,backupType,ptr);
	}

    /**
     * Call the PrepareForBackup method of each writer to set up metadata collection
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void PrepareForBackup() throws VssException {
        prepareForBackup(ptr);
	}
	private native void prepareForBackup(long ptr);


    /**
     * Adds a volume to the shadow copy set
     *
     * Requires admin privileges
     *
     * @param volumeName name of the volume
     * @return id of the shadow copy
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public byte[] AddToSnapshotSet(String volumeName) throws VssException{
		// Rejected here so a null volume name never reaches the native call.
		if(volumeName == null)
			throw new NullPointerException();
		return addToSnapshotSet(volumeName,ptr);
	}
	/**
	 * The returned bytes are the id to pass later to GetSnapshotDevice.
	 */
	private native byte[] addToSnapshotSet(String volumeName,long ptr);

    /**
     * Returns the number of writer properties stored in this writer meta data document.
     *
     * @return number of writer properties stored in this writer meta data document.
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public int GetWriterMetadataCount() throws VssException {
	    return getWriterMetadataCount(ptr);
	}
	private native int getWriterMetadataCount(long ptr);

    /**
     * Returns an indexed writer meta data document
     *
     * @param index index of the document
     * @return the document
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public WriterMetaData getWriterMetaData(int index) throws VssException {
		// Valid indexes run from 0 to GetWriterMetadataCount() - 1; nothing is checked here in
		// Java.
		return getWriterMetadata(ptr,index);
	}
    private native static WriterMetaData getWriterMetadata(long ptr,int index);


    /**
     * Gather writer meta data from all writers in the system
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void GatherWriterMetadata() throws VssException {
 		// VSS requires this before the writer metadata count and documents can be read.
 		gatherWriterMetadata(ptr);
	}
	private native void gatherWriterMetadata(long ptr);

    /**
     * Returns true or false, depending on whether the volume can be shadow copied by the VDS provider installed on the system, or not
     *
     * @param volumeName name of the volume
     * @return true if supported
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public boolean IsVolumeSupported(String volumeName) throws VssException {
		if(volumeName == null)
			throw new NullPointerException();
		return isVolumeSupported(volumeName,ptr);
	}
	private native boolean isVolumeSupported(String volumeName,long ptr);

    /**
     * Returns the shadow copy device name
     *
     * @param snapshotSetId snapshot set id returned in AddToSnapshotSet call
     * @return device name
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public String GetSnapshotDevice(byte[] snapshotSetId)  throws VssException{
		// Rejected here so a null id never reaches the native call.
		if(snapshotSetId == null)
			throw new NullPointerException();
		return getSnapshotDevice(snapshotSetId,ptr);
	}
	private native String getSnapshotDevice(byte[] snapshotSetId,long ptr);

    /**
     * Call this routine with the Originator execution context for the shadow copy operation.
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void InitializeForBackup() throws VssException {
		// In the VSS backup sequence this comes first, before SetState and GatherWriterMetadata.
		initializeForBackup(ptr);
	}
	private native void initializeForBackup(long ptr);	

    /**
     * Call this routine with the Originator execution context to notify all writers that shadow copies are frozen at this point in time
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void DoSnapshotSet() throws VssException {
		// AddToSnapshotSet and PrepareForBackup must already have been called for the volumes in
		// the set.
		doSnapshotSet(ptr);
	}
	private native void doSnapshotSet(long ptr);

    /**
     * Notifies all VSS-aware components that the backup operation has completed
     * successfully so that they can perform any cleanup needed.
     * If this method call is not made before the IVssBackupComponents interface
     * is released, it is called as part of the Release method for IVssBackupComponents.
     *
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public void BackupComplete() throws VssException {
		// Report each component's result with SetBackupSucceeded before calling this.
		backupComplete(ptr);
	}
	private native void backupComplete(long ptr);	
	
	/**
	 * IVssBackupComponents#AddComponent wrapper. 
	 * 
	 * @param metaData VSS metadata
	 * @param component VSS component
	 * @throws VssException
	 */
	public void AddComponent(WriterMetaData metaData,WMComponent component) throws VssException {
		// The native call takes instanceId before writerId, which is the reverse of the public
		// byte[] overload below.
		AddComponent(ptr,metaData.GetInstanceId(),metaData.GetWriterId(),component.GetType(),component.GetLogicalPath(),component.GetComponentName());
	}

    /**
     * IVssBackupComponents#AddComponent wrapper.
     *
     * @param componentType type of component
     * @param writerId id of the writer
     * @param instanceId instance of the writer
     * @param componentName name of the component
     * @param logicalPath logical path of the component
     * @throws VssException
     */
	public void AddComponent(byte[] writerId,byte[] instanceId, int componentType,String logicalPath, String componentName) throws VssException {
		// The public order is writerId then instanceId; the native order is instanceId then
		// writerId, so the swap here is required.
		AddComponent(ptr,instanceId,writerId,componentType,logicalPath,componentName);
	}
	private	static native void AddComponent(long ptr,byte[] instanceId,byte[] writerId,int type,String logicalPath,String componentName) throws VssException;

	
	/**
	 * call IVssBackupComponents#SetBackupSucceeded
	 * 
	 * @param writerId VSS Writer id
	 * @param instanceId VSS Component id
	 * @param componentType type of component
	 * @param logicalPath VSS Logical path
	 * @param componentName VSS component name
	 * @param status success or failure
	 * @throws VssException
	 */
	public void SetBackupSucceeded(byte[] writerId,byte[] instanceId, int componentType,String logicalPath, String componentName,boolean status) throws VssException {
		// Same swap as in AddComponent: instanceId goes first to the native call.
		SetBackupSucceeded(ptr,instanceId,writerId,componentType,logicalPath,componentName,status);
	}

    /**
     * call IVssBackupComponents#SetBackupSucceeded
     *
     * @param metaData VSS Metadata
     * @param component VSS component
     * @param succeeded true if succeeded, false otherwise 
     * @throws VssException
     */
	public void SetBackupSucceeded(WriterMetaData metaData, WMComponent component, boolean succeeded) throws VssException{
		// The ids and names come from metaData and component, so both must describe the same
		// writer.
		SetBackupSucceeded(ptr,metaData.GetInstanceId(),metaData.GetWriterId(),component.GetType(),component.GetLogicalPath(),component.GetComponentName(),succeeded);
		
	}
	private static native void SetBackupSucceeded(long ptr,byte[] instanceId,byte[] writerId,int type,String logicalPath,String componentName,boolean status) throws VssException;
	private native static java.lang.String SaveAsXml(long ptr) throws VssException;


    /**
     * returns the xml created my IVssBackupComponents#SaveAsXml
     *
     * @return XML 
     * @throws VssException
     */
	public String ToXml() throws VssException {
		// The document returned here is the one InitializeForRestore loads on the restore side.
		return SaveAsXml(ptr);
	}
	private static native void LoadFromXML(long ptr,String doc) throws VssException;

    /**
     * Initialize restore operation. 
     * IVssComponent interface is used for restore operations only and must not be used during backup or backup initialization
     *
     * @param xml backup components document
     * @throws VssException
     */
	public void InitializeForRestore(String xml) throws VssException {
		LoadFromXML(ptr,xml);
	}

    /**
     * Returns the number of writer components
     *
     * @return component count
     * @throws VssException
     */
	public int GetWriterComponentsCnt() throws VssException {
		// The long argument selects the static native overload; dropping ptr would make this
		// method call itself.
		return GetWriterComponentsCount(ptr);
	}
	private static native int GetWriterComponentsCount(long ptr) throws VssException;
	private static native WriterComponents GetWriterComponents(long ptr,int index) throws VssException;

    /**
     * Returns the indexed writer components
     *
     * @param index index of component
     * @return component
     * @throws VssException
     */
	public WriterComponents GetWriterComponents(int index) throws VssException {
		// Valid indexes run from 0 to GetWriterComponentsCnt() - 1; nothing is checked in Java.
		return GetWriterComponents(ptr,index);
	}


    /**
     * Gather status metadata from all writers in the system
     *
     * @throws VssException
     */
	public void GatherWriterStatus() throws VssException {
		// Call this before GetWriterStatusCnt and GetWriterStatus so that they report current
		// writer state.
		GatherWriterStatusN(ptr);
	}
	private static native void GatherWriterStatusN(long ptr) throws VssException;


    /**
     * Returns the number of gathered writer status entries
     *
     * @return number of writer status entries
     * @throws VssException
     */
	public int GetWriterStatusCnt() throws VssException {
		// The long argument selects the static native overload; without ptr this would recurse.
		return GetWriterStatusCnt(ptr);
	}
	private static native int GetWriterStatusCnt(long ptr) throws VssException;
	private static native WriterStatus GetWriterStatus(long ptr,int index) throws VssException;

    /**
     * Returns an indexed writer status entry
     *
     * @param index index of the writer status
     * @return status of the writer
     * @throws VssException
     */
	public WriterStatus GetWriterStatus(int index) throws VssException {
		return GetWriterStatus(ptr,index);
	}
	/**
	 * Restore-side calls identify the writer by writerId only and take no instanceId.
	 */
	private static native void SetSelectedForRestore(long ptr,byte[] writerId, int componentType,String logicalPath, String componentName,boolean selectedForRestore) throws VssException;

    /**
     * call IVssBackupComponents#SetSelectedForRestore
     *
     * @param writerId VSS Writer id
     * @param componentType VSS component type 
     * @param logicalPath VSS component logical path
     * @param componentName VSS component name
     * @param selectedForRestore is this element to be restored or not
     * @throws VssException
     */
	public void SetSelectedForRestore(byte[] writerId, int componentType,String logicalPath, String componentName,boolean selectedForRestore)  throws VssException {
		// logicalPath is not checked and may be passed through as null.
		if(componentName == null || writerId == null)
			throw new NullPointerException();
		SetSelectedForRestore(ptr,writerId,componentType,logicalPath,componentName,selectedForRestore);
	}

    /**
     * call IVssBackupComponents#PreRestore
     *
     * @throws VssException
     */
	public void PreRestore() throws VssException {
		// Call before files are restored. Without ptr this line would recurse into the public
		// method.
		PreRestore(ptr);
	}

    /**
     * call IVssBackupComponents#PostRestore
     *
     * @throws VssException
     */
	public void PostRestore() throws VssException {
		// Call after files are restored. Without ptr this line would recurse into the public
		// method.
		PostRestore(ptr);
	}
	private static native void PreRestore(long ptr) throws VssException;
	private static native void PostRestore(long ptr) throws VssException;
	
	private static native void SetFileRestoreStatus(long ptr,byte[] writerId, int componentType,String logicalPath, String componentName,int status) throws VssException;
	
	/**
	 * call IVssBackupComponents#SetFileRestoreStatus
	 * 
	 * @param writerId VSS writer id
	 * @param componentType VSS component type 
	 * @param logicalPath VSS component logical path
	 * @param componentName VSS component name
	 * @param status status of the file
	 * @throws VssException
	 */
	public void SetFileRestoreStatus(byte[] writerId, int componentType,String logicalPath, String componentName,int status)  throws VssException{
		// logicalPath is not checked; status is passed to native code unchanged.
		if(componentName == null || writerId == null)
			throw new NullPointerException();
		SetFileRestoreStatus(ptr,writerId,componentType,logicalPath,componentName,status);
	}

    /**
     * call IVssBackupComponents#AddNewTarget
     *
     * @param writerId writer id
     * @param componentType type of component
     * @param logicalPath logical path of the component
     * @param componentName name of the component
     * @param sourcePath source path
     * @param destinationPath destination path
     * @param recursive process sub tree
     * @param alternatePath alternate path
     * @throws VssException
     */
	public void AddNewTarget(byte[] writerId, int componentType,String logicalPath, String componentName,String sourcePath,String destinationPath, boolean recursive,String alternatePath)  throws VssException{
		// Unlike SetSelectedForRestore, no argument is null-checked before the native call.
		AddNewTarget(ptr,writerId,componentType,logicalPath,componentName,sourcePath,destinationPath,
				recursive,alternatePath);
	}
	private static native void AddNewTarget(long ptr,byte[] writerId, int componentType,String logicalPath, String componentName,String sourcePath,String destinationPath, boolean recursive,String alternatePath)  throws VssException;

}
