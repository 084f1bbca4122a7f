package com.jalvelio.vss;

/**Wrapper arround the IVSSExamineWriterMetaData
 *
 */
public class WriterMetaData extends VssBase {

    /**
     * Values returned by GetUsageType; getUsageTypeString maps 0 to 4 to names, and anything else
     * to a fallback text.
     */
    public final static int UT_UNDEFINED = 0;
    /*
     * The writer backs up data that can be used to restore a system state, including all files required to start the operating system.
     */
    public final static int UT_BOOTABLESYSTEMSTATE = 1;
    /*
     * The writer backs up application data that can be used to restart a system service.
     */
    public final static int UT_SYSTEMSERVICE = 2;
    /*
     * The writer backs up application-specific user data.
     */
    public final static int UT_USERDATA = 3;
    /*
     * The writer backs up data that does not fit into the other usage type categories.
     */
    public final static int UT_OTHER = 4;


    /*
     * Undefined; not used.
     */
    public final static int ST_UNDEFINED = 0;
    /*
     * Transacted database. Changes to the state of the data are logged before they are applied.
     */
    public final static int ST_TRANSACTEDDB = 1;
    /*
     * Non-transacted database. Changes to the state of the data cannot be rolled back, and changes to the data are not logged.
     */
    public final static int ST_NONTRANSACTEDDB = 2;
    /*
     * Other data. The data is stored in a non-database format and might not provide logging services.
     */
    public final static int ST_OTHER = 3;

    

    
	private WriterMetaData(long ptr) {
		super(ptr);
		// A zero pointer from Create or from native code fails here at once with
		// NullPointerException.
		checkPtr();
	}

	private native static long Create(String xml) throws VssException;

    /**
     * Creates Writer metadata from an xml document
     *
     * @param xml xml describing metadata
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public static WriterMetaData CreateFromXml(String xml) throws VssException {
 		// The new wrapper owns its native interface; call Destroy when finished with it.
 		return new WriterMetaData(Create(xml));
	}

    /**
     * see IVSSExamineWriterMetadata#GetIdentity
     *
     * @return writer name
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public String GetName() throws VssException {
		// Every accessor checks first, so use after Destroy throws NullPointerException in Java
		// instead of passing 0 to native code.
		checkPtr();
		return getName(ptr);
	}
	private native static String getName(long ptr);

    /**
     * see IVSSExamineWriterMetadata#GetComponentInfo
     *
     * @return number of components
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public int GetComponentCount() throws VssException {
		checkPtr();
		return getComponentCount(ptr);
	}
	
	private native static int getComponentCount(long ptr);

    /**
     * see  IVSSExamineWriterMetadata#GetComponent
     *
     * @param index index of component
     * @return indexed component
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public WMComponent GetComponent(int index) throws VssException {
		checkPtr();
		return getComponent(ptr,index);
	}
	private native static WMComponent getComponent(long ptr,int index);

    /**
     * IVSSExamineWriterMetadata#GetUsageType
     *
     * @return writer's usage type
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public int GetUsageType() throws VssException {
		checkPtr();
		return getUsageType(ptr);
	}
	private native static int getUsageType(long ptr);

    /**
     * IVSSExamineWriterMetadata#GetSourceType
     *
     * @return writer's source type
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public int GetSourceType() throws VssException {
		checkPtr();
		return getSourceType(ptr);
	}
	private native static int getSourceType(long ptr);

    /**
     * IVSSWriterMetaData#saveAsXML
     *
     * @return xml represenation of this meta data
	 * @throws com.jalvelio.vss.VssException if call fails
     */
	public String ToXml() throws com.jalvelio.vss.VssException {
		checkPtr();
		return SaveAsXML(ptr);
	}

    /**
     * IVSSWriterMetaData#loadFromXML
     *
     * @param xml xml represenation of this meta data
     * @throws VssException
     */
	public void FromXml(String xml) throws VssException {
		// Loads into this existing interface rather than creating a new wrapper.
		checkPtr();
		LoadFromXML(ptr,xml);
	}

    /**
     * IVSSWriterMetaData#getIdentity
     *
     * @return Identifies the writer. The returned value is a stable unique identifier guaranteed to be unchanged across various builds from multiple vendors.
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public byte[] GetWriterId() throws VssException	{
		// The writer id identifies the writer class, and GetInstanceId identifies this instance;
		// AddComponent and SetBackupSucceeded need both.
		checkPtr();
		return GetWriterId(ptr);
	}
	private native static byte[] GetWriterId(long ptr);

    /**
     * IVSSWriterMetaData::GetIdentity
     *
     * @return  Identifies the writer. This value can be made stable at creation by the supplier. If the application to which the writer is attached is removed and later reinstalled, the same instance ID is used.
     * @throws com.jalvelio.vss.VssException if call fails
     */
	public byte[] GetInstanceId() throws VssException {
		checkPtr();
		return GetInstanceId(ptr);
	}
	private native static byte[] GetInstanceId(long ptr);

    /**
     * IVSSWriterMetaData#GetRestoreInfo
     *
     * @return instance of VssRestoreInfo
     */
	public VssRestoreInfo GetRestoreInfo() {
		// Unlike the other accessors this declares no VssException; only checkPtr can throw here
		// in Java.
		checkPtr();
		return getRestoreInfo(ptr);
	}
	private native static VssRestoreInfo getRestoreInfo(long ptr);
	
	private native static String SaveAsXML(long ptr) throws VssException;
	private native static void LoadFromXML(long ptr,String doc) throws VssException;
	
	/**
	 * Package-private, so other wrappers in this package can pass the pointer to native calls.
	 */
	long getPtr() {
		return ptr;
	}

    /**
     * String representaion of this meta data
     *
     * @return String representaion of this meta data
     */
	public String toString() {
		// This check is outside the try, so toString on a destroyed instance throws
		// NullPointerException instead of returning the failure text.
		checkPtr();
		try {
			return "name =" + GetName() + " components=" + GetComponentCount() + " usagetype=" + getUsageTypeString() + " sourcetype=" + getSourceTypeString();
		} catch (VssException e) {
			return "Failed to get properties:" + e.getMessage();
		}
	}
	
	/**
	 * returns a string representation of a WriterMetaData source type 
	 * @return string representation of GetSourceType 
	 * @throws VssException
	 */
	public String getSourceTypeString() throws VssException{
		
		// The cases match ST_UNDEFINED (0) to ST_OTHER (3).
		switch(GetSourceType()) {
		case ST_UNDEFINED: return "Undefined";
		case ST_TRANSACTEDDB: return "Transacted db";
		case ST_NONTRANSACTEDDB: return "Non transacted db";
		case ST_OTHER: return "Other";
		default: return "Invalid source type";
		}
		
	}
	
	/**
	 * returns a string representation of a WriterMetaData usage type 
	 * @return string representation of GetUsageType 
	 * @throws VssException
	 */
	public String getUsageTypeString() throws VssException{
		
		// The cases match UT_UNDEFINED (0) to UT_OTHER (4).
		switch(GetUsageType()) {
		case UT_UNDEFINED: return "Undefined";
		case UT_BOOTABLESYSTEMSTATE: return "Bootable system state";
		case UT_SYSTEMSERVICE: return "System service";
		case UT_USERDATA: return "User data";
		case UT_OTHER: return "Other"; 
		default: return "Invalid source type";
		}
		
	}
	
	
	
}
