/*
 * Reads a line-oriented listing whose fields are split by a separator (tab by default) and parses
 * each line into an Fdata or SearchData. readLine collects bytes up to a carriage return.
 * readFdata splits the line into name, a skipped field, size and modification time. readSearchData
 * continues from where readFdata stopped to read a backup time. The parse position lives in the
 * shared fields line, idx and offs, so readSearchData depends on the state readFdata leaves, and
 * calls must not interleave.
 */
package com.renterex.fileutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DosInputStream extends FilterInputStream
	{
	ByteArrayOutputStream bout;
	private char separator;
	private String fname;
	private String field;
	private Date date;
	private byte[] line;
	private int idx, offs;
	/**
	 * Timestamps are 14 digits from year through second, parsed in the default time zone.
	 */
	protected SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final char ListSeparator = '\t';
	static final boolean DEBUG = false;

	public DosInputStream(InputStream in)
		{
		this(in, ListSeparator);
		}

	public DosInputStream(InputStream in, char aSeparator)
		{
		super(in);
		separator = aSeparator;
		bout = new ByteArrayOutputStream();
		}

	public SearchData readSearchData(SearchData sd) throws IOException, java.text.ParseException
		{
		if (readFdata(sd) != null)
			{
			// offs still points at the separator that ended the time field; it is moved past it to
			// read the backup time field.
			idx = getNextFieldIndex(line, ++offs);
			field = new String(line, offs, idx - offs);
			date = formatter.parse(field);
			sd.setBackupDate(date);
			return sd;
			}
		else
			return null;
		}

	public Fdata readFdata(Fdata fd) throws IOException, java.text.ParseException
		{
		line = readLine();
		if (line == null)
			return null;

		idx = getNextFieldIndex(line, 0);
		try
			{
			// The name is decoded as UTF-8 first; bytes that fail that check fall back to the
			// platform default charset.
			fname = getUTF8String(line, 0, idx);
			}
		catch (IllegalArgumentException e)
			{
			fname = new String(line, 0, idx);
			}
		/** convert to internal representation */
		fname = fname.replace('/', File.separatorChar);
		fd.f = fname;

		// Skips the second field, leaving offs on the separator after it. A line holding only the
		// name and this field returns with size and time untouched. For example, with fields name,
		// x, 42 and a timestamp, offs ends on the tab before 42.
		offs = getNextFieldIndex(line, idx + 1);
		if (offs == line.length)
			return fd;

		idx = getNextFieldIndex(line, ++offs);
		field = new String(line, offs, idx - offs);
		fd.size = Long.parseLong(field);
		if (idx == line.length)
			return fd;

		offs = getNextFieldIndex(line, ++idx);
		field = new String(line, idx, offs - idx);
		try
			{
			date = formatter.parse(field);
			}
		catch (java.text.ParseException e)
			{
			// An unparsable time leaves fd.time as it was and still returns the record.
			return fd;
			}
		fd.time = date.getTime();
		return fd;
		}

	/**
	 * Returns the index of the next separator at or after off, or data.length when none follows.
	 */
	private int getNextFieldIndex(byte[] data, int off)
		{
		int i = off, len = data.length;
		while (i < len)
			{
			if (data[i] == separator)
				break;
			i++;
			}
		return i;
		}

	public byte[] readLine() throws IOException
		{
		byte[] br = null;
		int b;

		bout.reset();

		// Returns null when the stream reports no bytes available, which is treated as the end of
		// the listing.
		if (available() == 0)
			return null;

		while ((b = read()) > -1)
			{
			// A line ends at \r, and the next byte is consumed as the expected \n; a bare \n stays
			// part of the line.
			if (b == '\r')
				{
				read(); // swallow the \n
				break;
				}
			bout.write(b);
			}

		// An empty line returns null just like the end of the stream, so callers stop reading at
		// it.
		if (bout.size() > 0)
			br = bout.toByteArray();
		return br;
		}

	public String readString() throws IOException
		{
		byte[] data = readLine();
		if (data != null)
			return new String(data);
		else
			return null;
		}

	/**
	 * Decodes 1-, 2- and 3-byte UTF-8 sequences in two passes. The first pass checks the structure
	 * and counts characters; the second builds them. Any other lead byte or a truncated sequence
	 * throws IllegalArgumentException. For example, bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
	 */
	private static String getUTF8String(byte[] data, int off, int len)
		{
		// Count the characters and check the byte structure
		int count = 0;
		int max = off + len;
		int i = off;
		while (i < max)
			{
			int c = data[i++] & 0xff;
			switch (c >> 4)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 1 byte
					count++;
					break;
				case 12:
				case 13:
					// 2 bytes
					if (i >= max || (data[i++] & 0xc0) != 0x80)
						{
						throw new IllegalArgumentException();
						}
					count++;
					break;
				case 14:
					// 3 bytes
					if (i + 1 >= max || ((data[i++] & 0xc0) != 0x80) || ((data[i++] & 0xc0) != 0x80))
						{
						throw new IllegalArgumentException();
						}
					count++;
					break;
				default:
					// continuation bytes and 4 byte sequences are not supported
					throw new IllegalArgumentException();
				}
			}

		if (i != max)
			{
			// Bad structure
			throw new IllegalArgumentException();
			}

		// Create a new char array with the result
		char[] res = new char[count];
		int off2 = 0;
		i = off;
		while (i < max)
			{
			int c = data[i++] & 0xff;
			switch (c >> 4)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx -> the byte itself
					res[off2++] = (char) c;
					break;
				case 12:
				case 13:
					// 110xxxxx & 10xxxxxx -> bits 11-0
					res[off2++] = (char) (((c & 0x1f) << 6) | (data[i++] & 0x3f));
					break;
				case 14:
					{
					// 1110xxxx & 10xxxxxx & 10xxxxxx -> bits 15-0
					int c2 = (data[i++] & 0x3f) << 6;
					res[off2++] = (char) (((c & 0x0f) << 12) | c2 | (data[i++] & 0x3f));
					break;
					}
				default:
					// Cannot reach there
					throw new IllegalArgumentException();
				}
			}
		return new String(res, 0, count);
		}
	}
