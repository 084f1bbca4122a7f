/*
 * Reads the format that ZFileOutputStream writes: a 4-byte big-endian marker int followed by
 * zlib-deflated data. The constructor consumes and checks the marker before any inflating, and it
 * rejects a stream whose marker does not match. close ends the Inflater that this class created,
 * and a byte counter stream can be attached for callers to fetch later.
 */
package com.renterex.fileutils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZFileInputStream extends InflaterInputStream {

	private ZlibByteCounterInputStream counterStream;

	public ZFileInputStream(final InputStream in) throws IOException{
		this(in, false);
	}

	/**
	 * The path and File constructors pass ownsIn true, so the file they opened is closed when the
	 * marker check fails. A caller-supplied stream is left open.
	 */
	private ZFileInputStream(final InputStream in, final boolean ownsIn) throws IOException{
		super(in, new Inflater(), 4096);
		try {
			DataInputStream dis = new DataInputStream(in);
			// readInt consumes exactly the 4 marker bytes from the underlying stream before the
			// inflater reads anything; a stream shorter than 4 bytes throws EOFException, which
			// the catch also handles.
			int magicNumber = dis.readInt();
			if(magicNumber!=9483987) throw new IOException("not a valid ZFile or ZFile corrupted");
		} catch (IOException e) {
			if (ownsIn) in.close();
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// InflaterInputStream.close ends only an inflater it created itself, so the one passed
			// to super is ended here, even if super.close throws.
			inf.end();
		}
	}

	public ZFileInputStream(final String path) throws FileNotFoundException, IOException {
		this(new FileInputStream(path), true);
	}

	public ZFileInputStream(final File f) throws FileNotFoundException, IOException {
		this(new FileInputStream(f), true);
	}

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	public void setByteCounterStream(ZlibByteCounterInputStream counterStream) {
		this.counterStream = counterStream;
	}

	public ZlibByteCounterInputStream getByteCounterStream() {
		return counterStream;
	}
}
