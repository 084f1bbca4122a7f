/*
 * Presents a file as one byte stream: a fixed header, then its data fork, then its resource fork.
 * The constructor reads the fork sizes, creator and type, Finder flags and a 10-byte metadata
 * block and packs them into the header. Whenever the current piece is exhausted, read calls next,
 * which moves through HEADER, DATA, RESOURCE and DONE, so callers receive the pieces back to back.
 * MacBackupOutputStream parses the same layout when restoring.
 */
package com.jalvelio.backup5.os.mac;

import com.renterex.fileutils.LinuxFileNatives;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.renterex.lbp.SizeLimitedInputStream;

public class MacBackupInputStream extends InputStream {
	static final byte VERSION = 1;
	static final int MAGIC = 0xFADBAD;
	private InputStream currentInputStream;
	private long rfSize;
	private long dfSize;
	private FSRef fsRef;
	private int state;

	static final int HEADER = 0;
	static final int DATA = 1;
	static final int RESOURCE = 2;
	static final int DONE = 3;

	/**
	 * The header is 4 bytes of magic, 1 version byte, three 8-byte longs, two 4-byte ints and 10
	 * metadata bytes, which makes 47.
	 */
	static final int HEADERLEN = 47;

	public MacBackupInputStream(File file) throws IOException {
		// A MacFile supplies its cached fork sizes and shares its reference, while any other File
		// gets a new reference.
		if(file instanceof MacFile){
			fsRef = ((MacFile)file).fsRef;
			rfSize = ((MacFile)file).getResourceForkSize();
			dfSize = ((MacFile)file).getDataForkSize();
		}
		else{
			fsRef = new FSRef(file.getAbsolutePath());
			rfSize = MacFileSystem.FSGetForkSize(fsRef.getRef(), false);
			dfSize = MacFileSystem.FSGetForkSize(fsRef.getRef(), true);
		}
		// the metadata block is 10 bytes long
		byte[] metabuf = new byte[10];
		if(LinuxFileNatives.readMetadata(fsRef.getPath(), metabuf, 10) != 10)
			throw new IOException("Unexpected meta data length returned");
		ByteBuffer bb = ByteBuffer.allocate(HEADERLEN);
		bb.putInt(MAGIC);
		bb.put(VERSION);
		bb.putLong(rfSize); // size of the resource fork
		bb.putLong(dfSize); // size of the data fork
		bb.putLong(MacFileSystem.getFileCreatorAndType(fsRef.getRef())); // the creator and type
		bb.putInt(MacFileSystem.getFinderFlags(fsRef.getRef()));
		bb.putInt(10);
		bb.put(metabuf, 0, 10);
		currentInputStream = new ByteArrayInputStream(bb.array(), 0, bb.position());
		state = HEADER;
	}

	public int available() throws IOException {
		if(currentInputStream == null) return 0;
		return currentInputStream.available();
	}

	public int read() throws IOException {
		if(currentInputStream == null) return -1; // EOF
		int b = currentInputStream.read();
		if(b == -1){
			next();
			return read();
		}
		return b;
	}

	private void next() throws IOException {
		if(state == HEADER) {
			state = DATA;
			// An empty data fork is skipped by recursing straight into the resource-fork step.
			if(dfSize == 0) next();
			else currentInputStream = new SizeLimitedInputStream(new FileInputStream(fsRef.getPath()), dfSize);
		} else if(state == DATA) {
			state = RESOURCE;
			// If bytes are still available when the size-limited stream ends, the data fork is
			// treated as changed since its size was recorded.
			if(currentInputStream.available() > 0) throw new IOException("data fork size changed while reading");
			currentInputStream.close();
			if(rfSize == 0){
				currentInputStream = null;
				state = DONE;
			}
			else
				currentInputStream = new SizeLimitedInputStream(new ResourceForkInputStream(fsRef), rfSize);
		} else {
			if(currentInputStream.available() > 0) throw new IOException("resource fork size changed while reading");
			currentInputStream.close();
			currentInputStream = null;
			state = DONE;
		}
	}

	public int read(byte[] buf, int start, int len) throws IOException {
		if(currentInputStream == null) return -1; // EOF
		if(len == 0) return 0;
		int r = currentInputStream.read(buf, start, len);
		// A result of zero or -1 moves to the next piece and retries, so a single call never
		// returns bytes from two pieces.
		if(r <= 0){
			next();
			return read(buf, start, len);
		}
		return r;
	}

	public void close() throws IOException {
		if(currentInputStream != null) currentInputStream.close();
	}
}
