package com.jalvelio.vss;

/**
 * wrapper around VSS IVSSFileDescriptor interface
 *
 */
public class FileDescriptor extends VssBase {

    private String path;
    private String spec;
    private boolean recursive;

	private boolean recursivecalled = false;
	
	private FileDescriptor(long ptr) {
		super(ptr);
	}

    /**
     * @see IVSSFileDescriptor#GetPath
     *
     * @return path to file
     */
	public String getPath()throws VssException {
		// The path is cached after the first native call; a null result is not cached, so the next
		// call asks native code again.
		if(path == null)
			path = getPath(ptr);
		return path;
	}
	private native static String getPath(long ptr);

    /**
     * @see IVSSFileDescriptor#GetSpec
     *
     * @return logical file name, including wildcards.
     */
	public String getSpec() throws VssException{
		if(spec == null)
			spec = getSpec(ptr);
		return spec;
	}
	private native static String getSpec(long ptr);

    /**
     * @see IVSSFileDescriptor#GetRecursive
     *
     * @return directory is "deep to be backuped" or not
     */
	public boolean isRecursive(){
		// A separate flag is needed because false is both the field default and a valid cached
		// answer.
		if(!recursivecalled) {
			recursive = getRecursive(ptr);
			recursivecalled = true;
		}
		return recursive;
	}
	private native static boolean getRecursive(long ptr);
	
    /**
     * String representaion of this descriptor
     */
	public String toString() {
		try {
			return "path=" + getPath() + " spec=" + getSpec() + " recursive=" + isRecursive();
		} catch (VssException e) {
			return "Could not convert file to string: " + e.getMessage();
		}
	}
}
