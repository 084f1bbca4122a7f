package com.renterex.gui;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
	 * Carries the file data of a directory. Since localData is transient, the
	 * getters return the data only on a deserialized copy of this object.
	 */

	public final class FileTableData implements Serializable
	{
	private List data = null;
	private Vector subdirs = null;
	private transient boolean localData = false;

		public FileTableData(Vector subdirs, List data)
			{
			localData = true;
			this.data = data;
			this.subdirs = subdirs;
			// Every element must be a FileCheckData or the cast throws; an empty list skips the
			// loop.
			for (int i = 0; i < data.size(); i++)
				{
				FileCheckData fcd = (FileCheckData)data.get(i);
				fcd.cacheDate(); // force a date calculation
				}
			}

		/**
		 * On the constructing instance this returns null; only a deserialized copy sees the list.
		 */
		public final List getFileData()
			{
			return localData ? null : data;
			}


		public final Vector getSubdirs()
			{
			return localData ? null : subdirs;
			}

	}
