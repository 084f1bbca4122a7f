package com.renterex.fileutils;

/** Simple wrapper class for extract options */
public class ExtractOptions
	{
	public String extractpath;
	public boolean recurse;
	public boolean original;
	public boolean overwrite;
	/**
	 * Permissions and empty folders are restored unless turned off. The other flags default to
	 * false.
	 */
	public boolean restorePermissions = true;
	public boolean restoreEmptyFolders = true;
	}
