/*
 * Reads and writes a binary list of hash entries. The layout is a 4-byte magic number, a one-byte
 * version, then fixed-size records, ended by a record whose position is -1. Each record holds a
 * 16-byte hash, a long position, a long date in seconds and, in version 2 only, a long size. load
 * reads the header first so that readEntry knows whether records carry a size, then collects
 * entries until it reaches the end record. save always writes version 1.
 */
package com.renterex.fileutils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class HashFile {
	static final int MAGIC = 800111100;
	static final int VER = 1;
	private int hashFileVersion;
	private ArrayList entryList;

	public HashFile() {
		entryList = new ArrayList();
	}

	public void load(InputStream is, boolean closeStream) throws IOException {
		try {
			DataInputStream dis = new DataInputStream(is);
			readHeader(dis);
			while (true) {
				HashFileEntry hfe = readEntry(dis);
				if (hfe == null)
					break;
				this.entryList.add(hfe);
			}
		} finally {
			if (closeStream)
				is.close();
		}
	}

	public void readHeader(DataInputStream dis) throws IOException {
		if (dis.readInt() != MAGIC)
			throw new IOException("hash file list magic byte not found");
		hashFileVersion = dis.read();
		if (hashFileVersion > 2)
			throw new IOException("hash file list version not supported");
	}

	public HashFileEntry readEntry(DataInputStream dis) throws IOException {
		byte[] hash = new byte[16];
		dis.readFully(hash, 0, 16);
		long pos = dis.readLong();
		// Dates are stored in seconds but kept in milliseconds, so any sub-second part is dropped
		// on save.
		long date = dis.readLong() * 1000L;
		long size = -1;
		if (hashFileVersion == 2) {
			size = dis.readLong();
		}
		if (pos == -1)
			return null;
		else
			return new HashFileEntry(hash, pos, date, size);
	}

	public void save(OutputStream os, boolean closeStream) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(MAGIC);
		os.write(VER);
		for (HashFileEntry hfe : (ArrayList<HashFileEntry>) entryList) {
			os.write(hfe.getHash(), 0, 16);
			dos.writeLong(hfe.getPos());
			dos.writeLong(hfe.getDate() / 1000L);
		}
		// The end record is two zero longs filling the 16 hash bytes, then position -1, then date
		// 0.
		dos.writeLong(0L);
		dos.writeLong(0L);
		dos.writeLong(-1L);
		dos.writeLong(0L);
		if (closeStream) {
			os.close();
		}
	}

	public Iterator iterator() {
		return entryList.iterator();
	}

	public void addEntry(HashFileEntry hfe) {
		entryList.add(hfe);
	}

	public int size() {
		return entryList.size();
	}

	public int getByteSize() {
		// TODO this is only valid for file format version 1
		return (entryList.size() << 5) + 5;
	}
}
