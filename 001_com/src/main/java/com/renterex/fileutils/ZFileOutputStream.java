/*
 * Writes the format that ZFileInputStream reads: a 4-byte marker int, then zlib-deflated data,
 * using a 4096-byte buffer. totalin counts uncompressed bytes passed to write, and totalout counts
 * compressed bytes sent on. close finishes the stream and ends the Deflater that this class
 * created.
 */
package com.renterex.fileutils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ZFileOutputStream extends DeflaterOutputStream{
	private long totalout;
	private long totalin;

	public ZFileOutputStream(final OutputStream out) throws IOException{
		// -1 is Deflater.DEFAULT_COMPRESSION.
		this(out,-1);
	}
	public ZFileOutputStream(final OutputStream out,final int level) throws IOException{
		super(out,new Deflater(level),4096);
		// The marker goes straight to the underlying stream before any compressed bytes, so
		// totalout never includes these 4 bytes.
		DataOutputStream dos=new DataOutputStream(out);
		dos.writeInt(9483987);
	}

	public ZFileOutputStream(final File f) throws IOException{
		this(new FileOutputStream(f));
	}

	public ZFileOutputStream(final String s) throws IOException{
		this(new File(s));
	}

	/**
	 * Overrides the superclass step only to add each compressed chunk to totalout.
	 */
	protected  void deflate() throws IOException {
		int len=def.deflate(buf,0,buf.length);
		if(len > 0) {
			out.write(buf,0,len);
			totalout+=len;
		}
	}

	/**
	 * DeflaterOutputStream routes single-byte write through this method, so totalin counts those
	 * bytes too.
	 */
	public void write(final byte[] b,final int off,final int len) throws IOException{
		super.write(b,off,len);
		totalin+=len;
	}

	public long getTotalOut(){
		return totalout;
	}
	public long getTotalIn(){
		return totalin;
	}
	public void close() throws IOException {
		// super.close finishes compression through deflate, so totalout is final only after close.
		// The Deflater is ended afterwards because super does not end one it did not create.
		super.close();
		def.end();
	}
}
