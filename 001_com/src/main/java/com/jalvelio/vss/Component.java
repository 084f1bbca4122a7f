package com.jalvelio.vss;

/**
 * representaion of a VSS component.
 *
 */
public class Component extends VssBase{

    /**
     * Undefined, not used. 
     */
    public final static int UNDEFINED = 0;
    /**
     * The component is restored to the original location where it was created when the backup was made. 
     */
    public final static int ORIGINAL = 1;
    /**
     * The component is restored to an alternate location. 
     */

    public final static int ALTERNATE = 2;
    /**
     * The component is redirected using IVssWriterComponents and IVssWMFiledSet.
     * This method is supported only for file group components




     */
    public final static int DIRECTED = 3;
    /**
     * The component is restored to its original location on the computer from which the backup was made. 
     */
    public final static int ORIGINAL_LOCATION = 4;

    /**
     * Not called from Java; instances are returned by WriterComponents.GetComponent.
     */
    private Component(long ptr) {
		super(ptr);
	}

    /**
     * @see IVSSComponent#GetComponentName
     *
     * @return name of the component
     * @throws VssException
     */
	public String GetName()  throws VssException {
		return GetComponentName(ptr);
	}

    /**
     * @see IVSSComponent#GetLogicalPath
     *
     * @return logical path
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public String GetLogicalPath() throws VssException	{
		return GetLogicalPath(ptr);
	}

    /**
     * @see IVSSComponent#GetComponentType
     * 
     * @return type of the component
     * @throws VssException
     */
	public int GetType() throws VssException	{
		return GetComponentType(ptr);
	}

    /**
     * @see IVSSComponent#GetRestoreTarget
     *
     * @return returns the restore-target value for the current component object
     * @throws VssException
     */
	public int GetRestoreTarget() throws VssException {
		// Compare the result with the restore-target constants of this class, UNDEFINED to
		// ORIGINAL_LOCATION.
		return GetRestoreTarget(ptr);
	}

    /**
     * @see IVSSComponent#IsSelectedForRestore
     *
     * @return true if selected for restore
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public boolean IsSelectedForRestore() throws VssException {
		return IsSelectedForRestore(ptr);
	}

    /**
     * @see IVSSComponent#GetRestoreSubcomponentCount
     *
     * @return number of subcomponents to restore
     * @throws VssException
     */
	public int GetRestoreSubcomponentCnt() throws VssException {
		return GetRestoreSubcomponentCnt(ptr);
	}

    /**
     * @see IVSSComponent#GetNewTargetCount
     * 
     * @return number of new targets
     * @throws VssException
     */
	public int GetNewTargetCnt() throws VssException {
		return GetNewTargetCnt(ptr);
	}	
	
	/**
	 * @see IVSSComponent#GetPartialFileCount
	 * @return number of partial files
	 * @throws VssException
	 */
	public int GetPartialFileCnt() throws VssException {
		return GetPartialFileCnt(ptr);
	}	

    /**
     * @see IVSSComponent#GetDirectedTargetCount
     *
     * @return number of directed targets
     * @throws VssException
     */
	public int GetDirectedTargetCnt() throws VssException {
		return GetDirectedTargetCnt(ptr);
	}
	private static native int GetDirectedTargetCnt(long ptr) throws VssException;

    /**
     * @see IVSSComponent#GetDifferencedFilesCount
     *
     * @return number of changed files + removed files
     * @throws VssException
     */
	public int GetDifferencedFilesCnt() throws VssException {
		return GetDifferencedFilesCnt(ptr);
	}
	private static native int GetDifferencedFilesCnt(long ptr) throws VssException;

    /**
     * @see IVSSComponent#GetAlternateLocationMappingCount
     *
     * @return number of alternate location mappings
     * @throws VssException
     */
	public int GetAlternateLocationMappingCnt() throws VssException {
		return GetAlternateLocationMappingCnt(ptr);
	}
	private static native int GetAlternateLocationMappingCnt(long ptr) throws VssException;

	/**
	 * Package-private, so other wrappers in this package can pass the pointer to native calls.
	 */
	long getPtr() {
		return ptr;
	}
	
	private static native int GetRestoreTarget(long ptr) throws VssException;
	private static native int GetComponentType(long ptr)  throws VssException;
	private static native String GetComponentName(long ptr)  throws VssException;
	private static native String GetLogicalPath(long ptr) throws VssException;
	private static native String GetPreRestoreFailureMsg(long ptr) throws VssException;
	private static native boolean IsSelectedForRestore(long ptr) throws VssException;
	private static native int GetRestoreSubcomponentCnt(long ptr) throws VssException;
	private static native int GetNewTargetCnt(long ptr) throws VssException;
	private static native int GetPartialFileCnt(long ptr) throws VssException;
	
	/**
	 * Call this method to get a descriptive message from a component pre-restore event. 
	 * This method is context sensitive. If no message is available, this method returns null. 
	 * Calling this method when no message is available results in an error. 
	 *    
	 * @return the error message or null
	 * @throws VssException
	 */
	public String GetPreRestoreFailureMsg() throws VssException{
		// The javadoc allows a null result, so callers must handle null before using the message.
		return GetPreRestoreFailureMsg(ptr);
	}
	
	/**
	 * If a getter on the first line throws, none of that line is kept. If only GetRestoreTarget
	 * throws, the name, type and path are kept before the error text.
	 */
	public String toString() {
		String returnVal = "";
		try {
			returnVal ="name=" + GetName() + " type=" + GetType() + " logical path=" + GetLogicalPath();
			returnVal += " restoreTarget=" + GetRestoreTarget();
		} catch (VssException e) {
			returnVal += " --> Could not convert file to string: " + e.getMessage();
		}
		return returnVal;
	}
}
