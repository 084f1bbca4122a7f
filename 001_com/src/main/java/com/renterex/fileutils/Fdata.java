/*
 * Holds a resource's absolute name, modification time and size. Equality, ordering and hash code
 * are based on the name alone. Serialization writes exactly these three fields in a fixed order,
 * and readObject reads them back in that order.
 */
package com.renterex.fileutils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Stores information about the metadata associated with a particular file system resource */

public class Fdata implements Serializable, Comparable
	{
	static final long serialVersionUID = 4780350156429605840L;

	public long time;
	public long size;
	public String f; // absolute filename identifying the resource

	public Fdata()
		{
		}

	public Fdata(String _f, long _time, long _size)
		{
		f = _f;
		time = _time;
		size = _size;
		}

	public long getSize()
		{
		return size;
		}

	public long getDate()
		{
		return time;
		}

	public String getName()
		{
		return f;
		}

	public String getAbsoluteFileName()
		{
		return f;
		}

	public String getFileName()
		{
		// Takes the text after the last platform separator; a name without one is returned whole.
		int i = f.lastIndexOf(File.separatorChar);
		if (i < 0)
			return f;
		return f.substring(i + 1);
		}

	public static String getFileName(String f)
		{
		int i = f.lastIndexOf(File.separatorChar);
		if (i < 0)
			return f;
		return f.substring(i + 1);
		}

	/**
	 * Both separator kinds count here. A separator at index 0, or none at all, gives "/". For
	 * example, "/a" gives "/", and "dir\sub\f" gives "dir\sub" with its original separators kept.
	 */
	public String getParent()
		{
		int x = f.replace('\\', '/').lastIndexOf('/');
		if (x < 1)
			return "/";
		else
			return f.substring(0, x);
		}

	public static String getParent(String p)
		{
		int x = p.replace('\\', '/').lastIndexOf('/');
		if (x < 1)
			return "/";
		else
			return p.substring(0, x);
		}

	/** Orders by file name. */
	public int compareTo(Object o)
		{
		return f.compareTo(((Fdata) o).f);
		}

	/**
	 * Records with equal names are equal even when time or size differ, which matches hashCode.
	 */
	public boolean equals(Object o)
		{
		return compareTo(o) == 0;
		}

	public int hashCode()
		{
		return f.hashCode();
		}

	/** serializes the file name, time and size */
	private void writeObject(ObjectOutputStream out) throws IOException
		{
		// The write order here must match the read order in readObject.
		out.writeObject(f);
		out.writeLong(time);
		out.writeLong(size);
		}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		f = (String) in.readObject();
		time = in.readLong();
		size = in.readLong();
		}
	}
