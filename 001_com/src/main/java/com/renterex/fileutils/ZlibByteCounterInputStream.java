/*
 * Wraps a stream and counts the bytes that reads return. It keeps a running long total and an int
 * count that resetBytesReadNow sets back to zero. All other calls are passed straight to the
 * wrapped stream.
 */
package com.renterex.fileutils;

import java.io.IOException;
import java.io.InputStream;

public class ZlibByteCounterInputStream extends InputStream {

	// the number of bytes read (counter)
	private long bytesRead = 0;

	// the number of bytes read since the
	// last counter reset
	private int bytesReadNow = 0;

	// the original stream
	private InputStream in;

	public ZlibByteCounterInputStream(InputStream in) {
		this.in=in;
	}
	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	/**
	 * End of stream (-1) is not counted.
	 */
	public int read() throws IOException {
		int c=in.read();
		if(c>=0){
			bytesRead+=1;
			bytesReadNow+=1;
		}
		return c;
	}

	/**
	 * Only positive results are added, so 0 and -1 leave both counters unchanged.
	 */
	public int read(byte[] b) throws IOException {
		int i=in.read(b);
		if(i>0){
			bytesRead+=i;
			bytesReadNow+=i;
		}
		return i;
	}

	public int read(byte[] b,int off,int len) throws IOException {
		int i=in.read(b,off,len);
		if(i>0){
			bytesRead+=i;
			bytesReadNow+=i;
		}
		return i;
	}

	/**
	 * The counters are not rewound, so bytes read again after reset are counted again; skipped
	 * bytes are never counted.
	 */
	public synchronized void reset() throws IOException {
		in.reset();
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}
	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * Held in an int, so it wraps past Integer.MAX_VALUE unless resetBytesReadNow is called before
	 * then.
	 */
	public int getBytesReadNow() {
		return bytesReadNow;
	}

	public void resetBytesReadNow() {
		bytesReadNow=0;
	}



}
