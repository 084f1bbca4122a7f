package com.renterex.fileutils;

/**
 * Hash entry that also carries the SearchData record of its file, returned by getFdata.
 */
public class ExtHashEntry extends HashFileEntry
	{
	private SearchData fd;

	public ExtHashEntry(SearchData _fd, byte[] hash, long f_index, long b_index)
		{
		super(hash, f_index, b_index);
		fd = _fd;
		}

	public Fdata getFdata()
		{
		return fd;
		}
	}
