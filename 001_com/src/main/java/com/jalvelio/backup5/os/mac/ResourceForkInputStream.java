/*
 * Reads a file's resource fork through the native fork calls, opening it for reading in the
 * constructor. A nonzero fork number marks the stream as open. close releases both the fork and
 * the FSRef reference, after which reads throw instead of returning data.
 */
package com.jalvelio.backup5.os.mac;

import java.io.IOException;
import java.io.InputStream;

public class ResourceForkInputStream extends InputStream {
	private FSRef ref;
	private int refNum;
	private byte[] oneByte = new byte[1];

	public ResourceForkInputStream(String path) throws IOException{
		this(new FSRef(path));
	}

	public ResourceForkInputStream(FSRef fsRef) throws IOException{
		ref = fsRef;
		refNum = MacFileSystem.FSpOpenRF(ref.getRef(), MacFileSystem.FS_RD_PERM);
	}

	public int read() throws IOException {
		if(!isOpen()) throw new IOException("Stream closed");
		// The single byte is masked to the range 0 to 255 so that it cannot be confused with -1.
		if(MacFileSystem.FSReadFork(refNum, oneByte, 0, 1) == -1) return -1;
		return oneByte[0] & 0xff;
	}

	public int read(byte b[], int off, int len) throws IOException{
		if(!isOpen()) throw new IOException("Stream closed");
		return MacFileSystem.FSReadFork(refNum, b, off, len);
	}

	public void close() throws IOException{
		if(!isOpen()) return;
		MacFileSystem.FSCloseFork(refNum);
		refNum = 0;
		ref.Destroy();
	}

	private boolean isOpen(){
		return refNum != 0;
	}

	public int available() throws IOException {
		// Reports 1 while open, whatever the number of remaining bytes, and throws once closed.
		if(isOpen()) return 1;
		throw new IOException("stream closed");
	}

	protected void finalize() throws IOException {
		close();
	}

}
