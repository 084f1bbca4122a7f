/*
 * Writes an index file incrementally, without sorting, unlike IndexFile.save. open writes the
 * header into a buffered stream layered over ZFileOutputStream. writeEntry appends records in the
 * order given. close writes the terminator and closes the chain, so open must come before any
 * writeEntry.
 */
package com.renterex.fileutils.index;

import com.renterex.fileutils.ZFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IndexFileWriter {
	private ZFileOutputStream zout;
	private OutputStream indexOut;
	private DataOutputStream indexDout;
	
	public void open(File f) throws IOException {
		// Opening again first closes the current file, terminator included.
		if(indexDout!=null) close();
		zout = new ZFileOutputStream(new BufferedOutputStream(new FileOutputStream(f),8192));
		indexOut = new BufferedOutputStream(zout,65536);
		indexDout = new DataOutputStream(indexOut);
		IndexFile.writeHeader(indexDout);
	}
	public void close() throws IOException {
		// The fields are cleared before the terminator is written, so even if writing fails the
		// writer counts as closed and a second close does nothing.
		if(indexDout!=null) {
			OutputStream out=indexOut;
			DataOutputStream dout=indexDout;
			indexDout=null;
			indexOut=null;
			try {
				IndexFile.writeTerminator(out);
			} finally {
				dout.close();
			}
		}
	}
	public long getUncompressedIndexSize() {
		return zout.getTotalIn();
	}
	public void writeEntry(IndexRowEntry entry) throws IOException {
		IndexFile.writeEntryToStream(entry, indexDout, indexOut);
	}
}
