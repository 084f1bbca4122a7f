/*
 * Hash file entry that also keeps the SearchData record it describes.
 */
package com.renterex.fileutils;

public class ExtHashEntry extends HashFileEntry
	{
	private SearchData fd;

	public ExtHashEntry(SearchData _fd, byte[] hash, long pos, long date)
		{
		super(hash, pos, date);
		fd = _fd;
		}

	public Fdata getFdata()
		{
		return fd;
		}
	}
