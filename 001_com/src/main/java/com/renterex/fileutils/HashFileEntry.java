/*
 * Holds one hash record: a 16-byte hash with a position, a date in milliseconds and a size, where
 * -1 means the size is unknown. Ordering and equality look only at the hash bytes, so two entries
 * with the same hash but different positions count as equal.
 */
package com.renterex.fileutils;

import com.jalvelio.util.HexConvert;

import java.io.Serializable;

public class HashFileEntry implements Serializable, Comparable {
	byte[] hash;
	long pos;
	long date;
	private long size;
	int hashCode;

	public HashFileEntry(byte[] hash, long pos, long date) {
		this(hash, pos, date, -1);
	}

	public HashFileEntry(byte[] hash, long pos, long date, long size) {
		this.hash = hash;
		this.pos = pos;
		this.date = date;
		this.size = size;
		this.hashCode = -1;
	}

	public char[] getHexHash() {
		char[] cbuf = new char[hash.length * 2];
		HexConvert.BinToHex(hash, cbuf);
		return cbuf;
	}

	public byte[] getHash() {
		return hash;
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object c) {
		if (c == null)
			return false;
		int res = this.compareTo(c);
		return (res == 0);
	}

	@Override
	public int compareTo(Object arg0) {
		for (int i = 0, size = hash.length; i < size; i++) {
			// Bytes are masked with 255 to compare them unsigned, so 0x80 ranks above 0x7F even
			// though it is negative as a signed byte.
			if ((hash[i] & 255) > (((HashFileEntry) arg0).hash[i] & 255)) {
				return 1;
			} else if ((hash[i] & 255) < (((HashFileEntry) arg0).hash[i] & 255)) {
				return -1;
			}
		}
		return 0;
	}

	@Override
	public int hashCode() {
		return hash[0] + (hash[1] << 8) + (hash[2] << 16) + (hash[4] << 24);
	}

	/**
	 * @return Returns the size.
	 */
	public long getSize() {
		return size;
	}
}
