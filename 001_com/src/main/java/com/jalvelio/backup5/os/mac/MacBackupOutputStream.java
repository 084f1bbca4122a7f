/*
 * Restores a file from the stream that MacBackupInputStream produces. The first 47 bytes are
 * buffered and parsed as the header. Later bytes go to the data fork through a FileOutputStream,
 * and then to a ResourceForkOutputStream when the header gives a resource fork size. Once both
 * forks are complete, writeAttribs sets the creator and type and the Finder flags, closes the
 * stream and writes the metadata block. A write call that crosses a piece boundary is split by
 * recursing with the remaining offset and length.
 */
package com.jalvelio.backup5.os.mac;

import com.renterex.fileutils.LinuxFileNatives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MacBackupOutputStream extends OutputStream {
	static final int HEADER = 0;
	static final int DATA = 1;
	static final int RESOURCE = 2;
	static final int DONE = 3;

	private int state;
	private FSRef fsRef;
	private ByteBuffer headerBuf;
	private byte oneByte[] = new byte[1];
	private byte[] metaBuf;
	private long written; 	// written so far
	private long dfSize; 	// data fork size
	private long rfSize; 	// resource fork size
	private long creatorAndType;
	private int fdFlags;
	private int headerVer;

	private OutputStream currentOut;
	private File file;
	private boolean closed = false;

	public MacBackupOutputStream(File file) {
		super();
		fsRef = new FSRef(file.getAbsolutePath());
		state = HEADER;
		headerBuf = ByteBuffer.allocate(MacBackupInputStream.HEADERLEN);
		this.file = file;
	}

	public void write(int b) throws IOException {
		oneByte[0] = (byte)b;
		write(oneByte, 0, 1);
	}

	public void write(byte[] b, int offset, int len) throws IOException {
		if(len == 0) return;
		if(closed) throw new IOException("Stream closed");
		switch(state){
			case HEADER:
			{
				// Takes only what the header still lacks. For example, a first write of 100 bytes
				// puts 47 here and passes the other 53 on to DATA.
				int l = Math.min(len, headerBuf.remaining());
				headerBuf.put(b, offset, l);
				written += l;
				if(headerBuf.remaining() == 0){
					headerBuf.flip();
					if(headerBuf.getInt() != MacBackupInputStream.MAGIC) throw new IOException("invalid header magic");
					headerVer = headerBuf.get();
					// Versions up to the current one are accepted, and the metadata block is read
					// only for version 1.
					if(headerVer > MacBackupInputStream.VERSION) throw new IOException("invalid header version");
					rfSize = headerBuf.getLong();
					dfSize = headerBuf.getLong();
					creatorAndType = headerBuf.getLong();
					fdFlags = headerBuf.getInt();
					if(headerVer == 1){
						int metasize = headerBuf.getInt();
						metaBuf = new byte[metasize];
						headerBuf.get(metaBuf, 0, metasize);
					}
					currentOut = new FileOutputStream(file);
					state = DATA;
					written = 0;
					if(len-l>0) this.write(b, offset+l, len-l);
					else if(dfSize == 0 && rfSize == 0) writeAttribs();
				}
				break;
			}
			case DATA:
			{
				// Capped at the bytes the data fork still needs, so the rest of the buffer falls
				// through to the resource fork.
				int l = (int)Math.min(len, dfSize-written);
				currentOut.write(b, offset, l);
				written += l;
				if(written == dfSize){
					if(rfSize == 0){
						writeAttribs();
					}
					else if(len-l >0){
						currentOut.close();
						currentOut = new ResourceForkOutputStream(fsRef);
						state = RESOURCE;
						written = 0;
						this.write(b, offset + l, len-l);
					}
				}
				break;
			}
			case RESOURCE:
			{
				int l = (int)Math.min(len, rfSize-written);
				currentOut.write(b, offset, l);
				written += l;
				if(written == rfSize && len-l>=0){
					writeAttribs();
					// Bytes beyond the resource fork are reported only after the attributes are
					// written and the stream is closed.
					if(len-l > 0) throw new IOException("extra data received ("+(len-l)+")");
				}
				break;
			}
			case DONE:
			{
				throw new IOException("extra data received");
			}
		}
	}

	private void writeAttribs() throws IOException {
		MacFileSystem.setFileCreatorAndType(fsRef.getRef(), creatorAndType);
		MacFileSystem.setFinderFlags(fsRef.getRef(), fdFlags);
		// close also sets closed, so any write after this point fails.
		close();
		if(headerVer == 1) LinuxFileNatives.writeMetadata(fsRef.getPath(), metaBuf, 0, metaBuf.length);
	}

	public void close() throws IOException {
		if(currentOut != null){
			currentOut.close();
			closed = true;
			currentOut = null;
		}
	}
}
