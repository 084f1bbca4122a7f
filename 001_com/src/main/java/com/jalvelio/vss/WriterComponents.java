package com.jalvelio.vss;

/**
 * Wrapper around IVSSWriterComponents
 *
 */
public class WriterComponents extends VssBase {

	/**
	 * Not called from Java; instances are returned by BackupComponents.GetWriterComponents.
	 */
	private WriterComponents(long ptr) {
		super(ptr);
	}

    /**
     * Number of components in this writer
	 * @see IVSSWriterComponents#GetComponentCount
     *
     * @return number of components in this writer
     * @throws VssException
     */
	public int GetComponentCnt() throws VssException {
		return GetComponentCount(ptr);
    }
	private static native int GetComponentCount(long ptr) throws VssException;

    /**
     * see IVSSWriterComponents#GetComponent
     *
     * @param index index of the component
     * @return a single component
     * @throws VssException
     */
	public Component GetComponent(int index) throws VssException {
		// Valid indexes run from 0 to GetComponentCnt() - 1; nothing is checked in Java.
		return GetComponent(ptr,index);
	}
	private static native Component GetComponent(long ptr,int index) throws VssException;

    /**
     * IVSSWriterComponents#GetWriterId
     *
     * @return writer id
     * @throws VssException
     */
	public byte[] GetWriterId() throws VssException {
		// These bytes are what the restore-side BackupComponents methods take as writerId;
		// GUID2String turns them into text.
		return GetWriterId(ptr);
	}
	private static native byte[] GetWriterId(long ptr) throws VssException;
}
