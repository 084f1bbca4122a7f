/*
 * Writes a file's resource fork through the native fork calls, opening it for writing in the
 * constructor. A zero fork number marks the stream closed. close releases the fork and the FSRef
 * reference, and finalization calls close.
 */
package com.jalvelio.backup5.os.mac;

import java.io.IOException;
import java.io.OutputStream;

public class ResourceForkOutputStream extends OutputStream {
	private byte[] oneByte = new byte[1];
	private FSRef ref;
	private int refNum;

	public ResourceForkOutputStream(String path) throws IOException{
		this(new FSRef(path));
	}

	public ResourceForkOutputStream(FSRef fsRef) throws IOException{
		ref = fsRef;
		refNum = MacFileSystem.FSpOpenRF(ref.getRef(), MacFileSystem.FS_WR_PERM);
	}

	public void write(int b) throws IOException {
		oneByte[0] = (byte)b;
		write(oneByte, 0, 1);
	}

	public void write(byte[] buf, int offset, int len) throws IOException {
		if(!isOpen()) throw new IOException("Stream closed");
		MacFileSystem.FSWriteFork(refNum, buf, offset, len);
	}

	private boolean isOpen(){
		return refNum != 0;
	}

	public void close() throws IOException{
		if(!isOpen()) return;
		MacFileSystem.FSCloseFork(refNum);
		// Zeroing the fork number makes a second close, including one from finalize, do nothing.
		refNum = 0;
		ref.Destroy();
	}

	protected void finalize() throws IOException {
		close();
	}
}
