/*
 * Reads an index stream one entry at a time instead of loading it whole. The first read checks the
 * magic number and version; each call then decodes the next record in the layout IndexFile writes.
 * Once the TYPE_EOF terminator is reached, that call and every later call return null. The inner
 * iterator wraps read with one entry of look-ahead. The name and extra-data buffers are reused
 * across calls, while each entry gets freshly allocated hash arrays.
 */
package com.renterex.fileutils.index;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class IndexFileInputStream {
	private static final int MAGIC=8828222;
	private static final int VER=2;
	private static final int MAX_PATH_LEN=0x4000;
	private static final int HASHLEN=16;
	private InputStream in;
	private DataInputStream din;
	private boolean initialised = false;
	private boolean eof=false;
	private int ver,namelen,extralen;
	private byte type;
	/**
	 * Sized at MAX_PATH_LEN so any name length that passes the check fits without reallocating.
	 */
	private byte[] nameBytes=new byte[MAX_PATH_LEN],nameHash;
	private byte[] hashBuf;
	/**
	 * Starts at 1024 bytes and is replaced by a larger array only when an entry's extra data does
	 * not fit; the same array is passed to setExtra for every entry.
	 */
	private byte[] extra=new byte[1024];
	private IndexRowEntry entry;
	
	public IndexFileInputStream(InputStream in) {
		this.in=in;
	}
	public IndexRowEntry read() throws IOException {
		int version;
		// The header is read only on the first call; the version is kept to size the extra-length
		// field of each record.
		if(!initialised) {
			initialised=true;
			din=new DataInputStream(this.in); 
			if(din.readInt()!=MAGIC) throw new IOException("not a valid index file, or currupted file");
			version=in.read();
			if(version>VER) throw new IOException("index file version not supported");
			ver=version;
		}
		if(!eof) {
			nameHash = new byte[HASHLEN];
			din.readFully(nameHash,0,HASHLEN);
			type=(byte) (in.read() & 0xff);
			entry=new IndexRowEntry(type);
			entry.setCRC(din.readInt());
			entry.setNameHash(nameHash);
			hashBuf=new byte[HASHLEN];
			din.readFully(hashBuf,0,HASHLEN);
			entry.hash=hashBuf;
			entry.compSize=din.readLong();
			entry.uncompSize=din.readLong();
			entry.date=din.readLong()*1000;
			if(ver==2) {
				extralen=(din.readUnsignedShort());
			}
			else {
				extralen=(in.read());
			}
			namelen=(din.readUnsignedShort());
			if(namelen>MAX_PATH_LEN) {
				throw new IOException("invalid name length ( > max path len)"+namelen);
			}
			din.readFully(nameBytes,0,namelen);
			entry.setName(new String(nameBytes,0,namelen,"UTF-8"));
			if(extralen>0) {
				if(extra.length<extralen) extra=new byte[extralen];
				din.readFully(extra,0,extralen);
				entry.setExtra(extra, extralen);
			}
			switch(type) {
			case IndexRowEntry.TYPE_EOF:
				// Clearing entry makes this call and every later one return null, because eof
				// skips decoding.
				eof=true;
				entry=null;
				break;
			case IndexRowEntry.TYPE_PATCH:
				entry.oldHash=new byte[HASHLEN];
				din.readFully(entry.oldHash, 0, HASHLEN);
				entry.resultSize=din.readLong();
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
		}
		return entry;
	}
	public void close() throws IOException {
		in.close();
	}
	/**
	 * The constructor reads one entry ahead; buffered means currentEntry has not yet been handed
	 * out. Read failures are rethrown as IllegalStateException because Iterator methods cannot
	 * throw checked exceptions.
	 */
	class IndexFileIterator implements Iterator {
		private IndexFileInputStream xis;
		private IndexRowEntry currentEntry;
		private boolean buffered =true;
		public IndexFileIterator(IndexFileInputStream xis) throws IOException {
			this.xis=xis;
			currentEntry=xis.read();
			buffered=true;
		}
		public boolean hasNext() {
			if(buffered) return !(currentEntry==null);
			try {
				currentEntry=xis.read();
				buffered=true;
			} catch (IOException e) {
				throw new IllegalStateException("Could not determine hasNext() state: "+e.getMessage());
			}
			return !(currentEntry==null);
		}
		/**
		 * A buffered entry is returned first; otherwise a new entry is read directly, so calling
		 * next without hasNext still advances, and returns null once the terminator has been read.
		 */
		public Object next() {
			if(buffered) {
				buffered=false;
				return currentEntry;
			}
			try {
				currentEntry=xis.read();
			} catch (IOException e) {
				throw new IllegalStateException("Could not retrieve next(): "+e.getMessage());
			}
			return currentEntry;
		}
		public void remove() {
			throw new IllegalStateException("Remove is not supported for this iterator");
		}
		
	}
	public Iterator iterator() throws IOException {
		return new IndexFileIterator(this);
	}
}
