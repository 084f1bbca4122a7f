/*
 * Writes a raw backup stream into a file through the native BackupWrite wrapper, as the output
 * counterpart of BackupInputStream. Every constructor ends in the File-and-append form, which
 * opens one handle with write, DACL and owner access and backup semantics; each write passes that
 * handle and the same one-element context array, and close ends the context before releasing the
 * handle. Only the OutputStream writes do anything; every DataOutput method throws IOException.
 */
package com.jalvelio.backup5.os.win32;

import com.renterex.dialup.JRas;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class BackupOutputStream extends OutputStream implements DataOutput{
	private long handle;
	/**
	 * Native write context shared by every BackupWrite call; a nonzero slot tells close to end it
	 * before closing the handle.
	 */
	private int context[]=new int[1];
	private byte oneByte[]=new byte[1];

	static {
		JRas.isAvailable();
		init();
	}

	public BackupOutputStream(String name) throws IOException {
		this(new File(name),false);
	}
	public BackupOutputStream(String name, boolean append) throws IOException {
		this(new File(name),append);
	}	
	public BackupOutputStream(File file) throws IOException {
		this(file,false);
	}
	public BackupOutputStream(File file, boolean append) throws IOException {
		if(file==null) throw new NullPointerException();
		String name = file.getPath();
		if(name==null) throw new NullPointerException();
		int access=(BackupApi.GENERIC_WRITE|BackupApi.WRITE_DAC|BackupApi.WRITE_OWNER);
		// Append opens with OPEN_EXISTING, so the file must already exist; otherwise CREATE_ALWAYS
		// creates the file or replaces an existing one.
		if(append) {
			handle = BackupApi.CreateFile(name,access,0, 0, 
				BackupApi.OPEN_EXISTING, BackupApi.FILE_FLAG_BACKUP_SEMANTICS, 0 );
		}
		else {
			handle = BackupApi.CreateFile(name,access,0,0, 
				BackupApi.CREATE_ALWAYS, BackupApi.FILE_FLAG_BACKUP_SEMANTICS, 0);
		}
	}
	// write one byte to buffer
	public void write(int b) throws IOException {
		oneByte[0]=(byte)b;
		int i= BackupApi.BackupWrite(context, handle, oneByte, 0, 1, false,true);
		// A single-byte write must report exactly one byte written; any other count becomes an
		// IOException.
		if(i!=1)
			throw new IOException("one byte could not be written");
	}
	// write len bytes from buffer data starting at offset off
	public void write(byte[] data, int off, int len) throws IOException {
		int numbytes=0;
		int i; 
		// Repeats BackupWrite on the unwritten tail until the reported counts add up to len; for
		// len 10 and a first call that writes 6, the second call asks for 4 bytes starting at
		// off+6.
		while(numbytes!=len) {
			i= BackupApi.BackupWrite(context, handle, data, off+numbytes, len-numbytes,false, true);
			numbytes+=i;
		}
	}
	public void close() throws IOException {
		if(handle==0) return;
		
		// Mirrors BackupInputStream.close. After any write, the context is ended with a
		// zero-length aborting BackupWrite before CloseHandle.
		if(context[0]!=0) {
			BackupApi.BackupWrite(context, handle, oneByte, 0, 0, true,true);
			context[0]=0;
			BackupApi.CloseHandle(handle);
			handle=0;
		}
		else {
			BackupApi.CloseHandle(handle);
			handle=0;
		}
	}
	protected void finalize() throws IOException {
		// Also runs on garbage collection; because close returns at once when the handle is 0, an
		// explicit close followed by finalize releases the handle only once.
		close();
	}
	
	private static native void init();
//DataOutput methods (not implemented)
	public void writeUTF(java.lang.String str) throws java.io.IOException {
		// Each DataOutput method below throws the same way, so callers can only use the
		// byte-oriented write methods.
		throw new IOException("not implemented");
	}
	public void writeDouble(double v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeChars(java.lang.String s) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeBytes(java.lang.String s) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeFloat(float v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeShort(int v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeInt(int v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeChar(int v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeByte(int v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeBoolean(boolean v) throws java.io.IOException {
		throw new IOException("not implemented");
	}
	public void writeLong(long v) throws java.io.IOException {
		throw new IOException("not implemented");
	}

}
