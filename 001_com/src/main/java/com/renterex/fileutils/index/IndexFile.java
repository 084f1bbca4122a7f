/*
 * Keeps a list of IndexRowEntry records in memory and reads or writes it in a binary index format:
 * a four-byte magic number and one version byte, then the entry records, then a terminator record
 * of type TYPE_EOF. Loading appends records to the list. Saving first sorts the list by name hash,
 * so a saved file is always in hash order. Lookups binary-search the list and re-sort it by name
 * or by name hash when needed; nameSorted and hashSorted record which order currently holds. The
 * static header, entry and terminator writers are shared with the streaming IndexFileWriter.
 */
package com.renterex.fileutils.index;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class IndexFile {
	/**
	 * Written by writeHeader and checked first on load; a mismatch rejects the whole stream.
	 */
	private static final int MAGIC=8828222;
	/**
	 * Highest version load accepts: version 2 stores the extra-data length as an unsigned short,
	 * and lower versions store it as one byte.
	 */
	private static final int VER=2;
	static final int HASHLEN=16;
	/**
	 * A larger name length read from a stream is treated as corruption, and the exception is
	 * thrown before any buffer is allocated.
	 */
	private static final int MAX_PATH_LEN=0x4000;
	
	/**
	 * Used only as a binary-search key. Lookups set its name or name hash inside a block
	 * synchronized on it, so concurrent lookups cannot overwrite each other's key between the set
	 * and the search.
	 */
	private static final IndexRowEntry dummyEntry=new IndexRowEntry((byte) 3);
	private static final NameComparator nameComp=new NameComparator();
	private static final HashComparator hashComp=new HashComparator();
	private ArrayList entryList;
	
	/**
	 * At most one of these flags is true at a time; each one says the list can be binary-searched
	 * with the matching comparator.
	 */
	private boolean nameSorted=false;
	private boolean hashSorted=false;
	public IndexFile() {
		entryList=new ArrayList();
	}
	public void load(File f,boolean sort) throws IOException,FileNotFoundException {
		InputStream is = new BufferedInputStream(new FileInputStream(f));
		try {
			load(is,true,sort);
		} finally {
			is.close();
		}
	}
	public void load(String fileName,boolean sort) throws IOException,FileNotFoundException {
		load(new File(fileName),sort);
	}
	/**
	 * Appends to the current entries rather than replacing them. A list that was empty and is
	 * filled from a file written by save is already in hash order, which is why hashSorted is set
	 * from emptiness.
	 */
	public synchronized void load(InputStream is,boolean closeStream,boolean sort) throws IOException {
		DataInputStream di=new DataInputStream(is); 
		int magic=di.readInt();
		if(magic!=MAGIC) throw new IOException("not a valid index file, or currupted file");
		// Read through the raw stream; the position stays in step because DataInputStream reads
		// straight through to the stream it wraps.
		int version=is.read();
		if(version>VER) throw new IOException("index file version not supported");
		nameSorted=false;
		hashSorted=entryList.isEmpty();
		// A stream that ends before the terminator record ends this loop with an EOFException from
		// the data stream.
		while(true) {
			IndexRowEntry entry=readEntryFromStream(version, is, di);
			// TYPE_EOF marks the terminator entry
			if(entry.type==IndexRowEntry.TYPE_EOF) break;
			entryList.add(entry);
		}
		if(closeStream) is.close();
		if(sort) sortByName();
	}
	private void readFully(DataInputStream is,char b[],int len) throws IOException,EOFException {
		int i=0;
		while(i<len) {
			b[i++]=is.readChar(); 
		}
	}
	public void save(File f) throws IOException {
		OutputStream out=new BufferedOutputStream(new FileOutputStream(f));
		try {
			save(out);
		} finally {
			out.close();
		}
	}
	public void save(String fileName) throws IOException {
		save(new File(fileName));
	}
	public void save(OutputStream out) throws IOException {
		save(out,true);
	}
	
	/**
	 * A second call with no change in between does nothing; sorting by name loses hash order, so
	 * hashSorted is cleared.
	 */
	public synchronized void sortByName() {
		if(!nameSorted) {
			Collections.sort(entryList,nameComp);
			nameSorted=true;
			hashSorted=false;
		}
	}
	/**
	 * Sorts by name hash on every call, even if the list is already hash-sorted, so the file order
	 * matches what load assumes for an empty list.
	 */
	public synchronized void save(OutputStream out,boolean closeStream) throws IOException {
		Collections.sort(entryList, hashComp);
		nameSorted=false;
		hashSorted=true;
		DataOutputStream d=new DataOutputStream(out);
		writeHeader(d);
		Iterator i=entryList.iterator();
		while(i.hasNext()) {
			IndexRowEntry entry=(IndexRowEntry) i.next();
			writeEntryToStream(entry,d,out);
		}
		writeTerminator(out);
		if(closeStream) out.close();
	}
	public static void writeHeader(DataOutputStream d) throws IOException {
		d.writeInt(MAGIC);
		d.write(VER);
	}
	/**
	 * Record layout: name hash 16, type 1, CRC 4, content hash 16, compressed, uncompressed and
	 * date longs 24, extra length 2, name length 2 (65 fixed bytes), then the name, then the extra
	 * bytes, and for TYPE_PATCH an old hash of 16 and a result size of 8. Writes alternate between
	 * d and out, so d must wrap out, as it does in save and in IndexFileWriter.
	 */
	public static void writeEntryToStream(IndexRowEntry entry,DataOutputStream d,OutputStream out) throws IOException {
		out.write(entry.getNameHash(),0,HASHLEN);
		out.write(entry.getType());
		d.writeInt(entry.getCRC());
		out.write(entry.hash,0,HASHLEN);
		d.writeLong(entry.compSize);
		d.writeLong(entry.uncompSize);
		// Stored in seconds, so milliseconds are lost: 1234567 ms is written as 1234 and read back
		// as 1234000.
		d.writeLong(entry.date/1000);
		byte[] tmpExtra=entry.getExtra();
		if(tmpExtra!=null) {
			d.writeShort(tmpExtra.length);
		}
		else d.writeShort(0);
		// The length counts UTF-8 bytes, not chars; "é" counts as 2.
		byte[] nameUTF8=entry.getName().getBytes("UTF-8");
		d.writeShort(nameUTF8.length);
		out.write(nameUTF8,0,nameUTF8.length);
		if(tmpExtra!=null) {
			out.write(tmpExtra,0,tmpExtra.length);
		}
		if(entry.getType()==IndexRowEntry.TYPE_PATCH) {
			out.write(entry.oldHash,0,HASHLEN);
			d.writeLong(entry.resultSize);
		}
	}
	/**
	 * Mirrors writeEntryToStream field by field; the only version-dependent field is the width of
	 * the extra-data length.
	 */
	public static IndexRowEntry readEntryFromStream(int version,InputStream is,DataInputStream di) throws IOException {
		byte[] tmpHash=new byte[HASHLEN];
		di.readFully(tmpHash,0,HASHLEN);
		byte type=(byte) (is.read() & 0xff);
		IndexRowEntry entry=new IndexRowEntry(type);
		entry.setCRC(di.readInt());
		entry.setNameHash(tmpHash);
		byte[] hash = new byte[HASHLEN];
		di.readFully(hash, 0, HASHLEN);
		entry.hash=hash;
		entry.compSize=di.readLong();
		entry.uncompSize=di.readLong();
		entry.date=di.readLong()*1000;
		int extraLen;
		if(version==2) {
			extraLen=(di.readUnsignedShort());
		}
		else {
			extraLen=(is.read());
		}
		int nameLen=(di.readUnsignedShort());
		if(nameLen>MAX_PATH_LEN) {
			throw new IOException("invalid name length ( > max path len)"+nameLen);
		}
		byte[] tmpName=new byte[nameLen];
		di.readFully(tmpName,0,nameLen);
		entry.setName(new String(tmpName,0,nameLen,"UTF-8"));
		if(extraLen>0) {
			byte[] tmpBuf = new byte[extraLen];
			di.readFully(tmpBuf,0,extraLen);
			entry.extra=tmpBuf;
		}
		// Only TYPE_PATCH carries trailing fields; any type byte that is not listed is reported as
		// corruption.
		switch(type) {
		case IndexRowEntry.TYPE_EOF:
			break;
		case IndexRowEntry.TYPE_PATCH:
			entry.oldHash=new byte[HASHLEN];
			di.readFully(entry.oldHash, 0, HASHLEN);
			entry.resultSize=di.readLong();
			break;
		case IndexRowEntry.TYPE_FULL:
			break;
		case IndexRowEntry.TYPE_REST:
			break;
		case IndexRowEntry.TYPE_DIR:
			break;
		default:
			throw new IOException("corrupt entry type:"+type);
		}
		return entry;
	}
	/**
	 * 16 + 1 + 48 = 65 bytes, the fixed size of an entry: the 48 zeros fill CRC 4, hash 16, three
	 * longs 24, and both lengths 2 + 2. A version 2 reader therefore decodes it as an entry of
	 * type TYPE_EOF with an empty name and no extra data.
	 */
	public static void writeTerminator(OutputStream out) throws IOException {
		for(int i=0;i<HASHLEN;i++) out.write(0);
		out.write(IndexRowEntry.TYPE_EOF);
		for(int i=0;i<48;i++) out.write(0);
	}
	/**
	 * Order is whichever sort ran last, and a later lookup of the other kind re-sorts the list
	 * underneath.
	 */
	public Iterator iterator() {
		return entryList.iterator();
	}
	public void clear() {
		entryList.clear();
		entryList.trimToSize();
	}
	public void addEntry(IndexRowEntry i) {
		entryList.add(i);
		nameSorted=false;
		hashSorted=false;
	}
	/**
	 * Sorts by name if needed, then searches; returns null unless a name matches exactly.
	 */
	public IndexRowEntry getEntry(String name) {
		sortByName();
		int idx;
		synchronized(dummyEntry) {
			dummyEntry.setName(name);
			idx=Collections.binarySearch(entryList,dummyEntry,nameComp);
		}
		if(idx<0) return null;
		return (IndexRowEntry) entryList.get(idx);
	}
	/**
	 * Removing from a sorted list keeps it sorted, so the flags stay valid.
	 */
	public IndexRowEntry removeEntry(byte[] nameHash) {
		if(!hashSorted) {
			Collections.sort(entryList, hashComp);
			hashSorted=true;
			nameSorted=false;
		}
		int idx;
		synchronized(dummyEntry) {
			dummyEntry.setNameHash(nameHash);
			idx=Collections.binarySearch(entryList, dummyEntry, hashComp);
		}
		if(idx<0) return null;
		return (IndexRowEntry) entryList.remove(idx);
	}
	public IndexRowEntry getEntry(byte[] nameHash) {
		if(!hashSorted) {
			Collections.sort(entryList, hashComp);
			hashSorted=true;
			nameSorted=false;
		}
		int idx;
		synchronized(dummyEntry) {
			dummyEntry.setNameHash(nameHash);
			idx=Collections.binarySearch(entryList, dummyEntry, hashComp);
		}
		if(idx<0) return null;
		return (IndexRowEntry) entryList.get(idx);
	}
	public int getNumEntries() {
		return entryList.size();
	}
	public int size() {
		Iterator i=entryList.iterator();
		int size=0;
		while(i.hasNext()) {
			IndexRowEntry entry=(IndexRowEntry) i.next();
			size+=entry.size();
		}
		// Adds the 5 header bytes: 4 for the magic number and 1 for the version.
		size+=5;
		return size;
	}
	final static class NameComparator implements Comparator {
		public final int compare(Object o1,Object o2) {
			// String.compareTo orders by UTF-16 code units and is case-sensitive, matching the
			// order getEntry(String) searches in.
			return ((IndexRowEntry) o1).name.compareTo(((IndexRowEntry) o2).name);
		}
	}
	/**
	 * Compares name hashes byte by byte as unsigned values, so 0x80 sorts after 0x7F; a signed
	 * comparison would reverse them.
	 */
	final static class HashComparator implements Comparator {
		public final int compare(Object o1,Object o2)
		{
			for(int i=0;i<HASHLEN;i++) {
				if((((IndexRowEntry)o1).nameHash[i]&0xff)>(((IndexRowEntry)o2).nameHash[i]&0xff)) {
					return 1;
				}
				else if((((IndexRowEntry)o1).nameHash[i]&0xff)<(((IndexRowEntry)o2).nameHash[i]&0xff)) {
					return -1;
				}
			}
			return 0;
		}
	}
}
