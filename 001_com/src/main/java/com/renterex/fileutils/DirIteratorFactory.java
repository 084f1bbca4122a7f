package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DirIteratorFactory
	{
	/**
	 * On a volume-based OS the pattern is lower-cased. reuseItem reaches only the Java iterator;
	 * the Win32 and native Linux iterators do not receive it.
	 */
	public static DirIterator createIterator(String dirname, String filter, boolean reuseItem)
					throws FileNotFoundException, IOException
		{
		dirname = BackupUtils.getMouldedPath(dirname);
		if (BackupUtils.isVolumeBasedOS())
			filter = filter.toLowerCase();
		if (BackupUtils.win32)
			return new WinDirIterator(dirname, filter);
		else if (LinuxFileNatives.isAvailable())
			return new LinuxDirIterator(dirname, filter);
		else
			return new JavaDirIterator(dirname, filter, reuseItem);
		}

	public static DirIterator createIterator(String dirname) throws FileNotFoundException,
					IOException
		{
		return createIterator(dirname, "*", false);
		}

	/**
	 * Root listings always use the Java iterator, whatever the platform.
	 */
	public static DirIterator createRootIterator(boolean reuseItem) throws FileNotFoundException,
					IOException
		{
		return new JavaDirIterator(reuseItem);
		}

	public static DirIterator createRootIterator() throws FileNotFoundException, IOException
		{
		return createRootIterator(false);
		}
	}
