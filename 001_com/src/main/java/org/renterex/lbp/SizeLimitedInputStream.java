package org.renterex.lbp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SizeLimitedInputStream extends FilterInputStream {
	private long size;
	private long readSize=0;
	
	public SizeLimitedInputStream(InputStream in, long size) {
		super(in);
		this.size=size;
	}
	public long getReadSize(){
		return readSize;
	}
	
	public int available() throws IOException {
		int avail=super.available();
		if(avail>0){
			return (int)(size-readSize);
		}else{
			return avail;
		}
	}
	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if(readSize>=size) {
			return -1;
		}
		int readbytes=super.read(buffer, offset, (int)Math.min(length, size-readSize));
		if(readbytes>0){
			readSize+=readbytes;
		}
		return readbytes;
	}
	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	/**
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if(readSize>=size) {
			return -1;
		}
		int readed=in.read();
		if(readed!=-1){
			readSize++;
		}
		return readed;
		
	}

}
