/*
 * Reads a file or directory as a raw backup stream through the native BackupRead wrapper in
 * BackupApi. The constructor opens one handle with backup semantics, every read passes that handle
 * and the same one-element context array, and close ends the context before releasing the handle,
 * so all reads must come before close.
 */
package com.jalvelio.backup5.os.win32;

import com.renterex.dialup.JRas;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BackupInputStream extends InputStream {
	private long handle;
	private byte oneByte[] = new byte[1];
	/**
	 * Native read context shared by every BackupRead call; close checks whether its slot is
	 * nonzero to decide whether the context must be ended.
	 */
	private int context[] = new int[1];
	static {
		JRas.isAvailable();
		init();
	}

	public BackupInputStream(String name) throws FileNotFoundException{
	    this(new File(name));
	}//constructor
	
	public BackupInputStream(File file) throws FileNotFoundException{
		if(file==null) throw new NullPointerException();
		String name = file.getPath();
		if(name==null) throw new NullPointerException();
		try{
			// A bare drive name such as C: becomes C:\ so the handle is opened on the drive's root
			// rather than on the bare name.
			if(name.length()==2 && name.charAt(1)==':'){
				name+='\\';
			}
			handle = BackupApi.CreateFile(name,
								BackupApi.GENERIC_READ,
								0, 0, BackupApi.OPEN_EXISTING,
								BackupApi.FILE_FLAG_BACKUP_SEMANTICS, 0);
		}catch(java.io.IOException e){
			throw new FileNotFoundException(e.getMessage());
		}
	}
	/**
	 * The byte is masked to 0 to 255, so a data byte 0xFF reads as 255 and never collides with the
	 * -1 returned when the call yields anything but 1.
	 */
	public int read() throws java.io.IOException{		
		if(1==BackupApi.BackupRead(context, handle, oneByte, 0, 1, false,true)) 
			return 0xFF&oneByte[0];
		return -1;
	}

	public int read(byte[] buffer, int start, int length)
		throws java.io.IOException{
			
		int ret;
		
		ret=BackupApi.BackupRead(context, handle, 
								buffer, start, length, 
								false,true);
		// A zero-length request returns the native count unchanged, so the caller gets 0 and not
		// the -1 end-of-stream value.
		if(length==0) return ret;
		if(ret==0) return -1;  //EOF
		return ret;
	}
		
	public void close() throws java.io.IOException{
		if(handle==0) return;
		
		// Once any read has run, the stream is ended with an aborting BackupRead before
		// CloseHandle. Only a stream that was never read goes straight to CloseHandle.
		if(context[0]!=0)
		{
			BackupApi.BackupRead(context, handle, oneByte, 0, 1, true, true);
			context[0]=0;
			BackupApi.CloseHandle(handle);
			handle=0;
		}
		else
		{
			BackupApi.CloseHandle(handle);
			handle=0;
		}
	}

	public int available() throws java.io.IOException{
		// Reports 1 while the handle is open, without asking how many bytes remain.
		if(handle!=0) return 1;
		else throw new java.io.IOException("stream closed");
	}

	protected void finalize() throws java.io.IOException{
		close();
	}

	private static native void init();

}
