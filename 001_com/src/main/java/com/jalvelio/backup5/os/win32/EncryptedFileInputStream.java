/*
 * Exposes a file's raw encrypted form as an InputStream by running the native export on a
 * background thread and piping its output. The constructor opens the file for export, connects a
 * pipe and starts ReadThread. ReadEncryptedFileRaw hands each block to a callback that writes it
 * into the pipe, while read, available and close work on the pipe's reading end. The thread closes
 * the pipe only when the export returns 0, and that close is what lets readers see end of stream.
 */
package com.jalvelio.backup5.os.win32;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Win32 EncryptedFileInputStream, reads a file in its raw encrypted form.
 */
public class EncryptedFileInputStream extends InputStream {
	private PipedInputStream pin;

	public EncryptedFileInputStream(String name) throws FileNotFoundException {
		this(new File(name));
	}//constructor

	public EncryptedFileInputStream(File file) throws FileNotFoundException {

		if(file==null) throw new NullPointerException();

		String name = file.getPath();

		if(name==null) throw new NullPointerException();

		pin = new PipedInputStream();

		try {
			PipedOutputStream pout = new PipedOutputStream(pin);

			// ReadThread's constructor opens the file, so an open failure surfaces here as
			// FileNotFoundException before any thread starts.
			new ReadThread(pout, name).start();

		} catch(java.io.IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}
	public int read() throws java.io.IOException{	
		return pin.read();
	}

	public int read(byte[] buffer, int start, int length)
		throws java.io.IOException{
		return pin.read(buffer, start, length);
	}

	public int available() throws java.io.IOException{
		return pin.available();
	}

	public void close() throws java.io.IOException{
		pin.close();
	}
	private static class ReadThread extends Thread {
		private static boolean DEBUG=false;
		private OutputStream out;
		private String filename;
		private long context;

		public ReadThread(PipedOutputStream out, String filename) throws java.io.IOException {
			this.out = out;
			this.filename = filename;
			this.context=BackupApi.OpenEncryptedFileRaw(filename,BackupApi.CREATE_FOR_EXPORT);
		}

		public void run() {
			try {
				byte[] buf = new byte[4096];
				int ret=BackupApi.ReadEncryptedFileRaw(new EncryptedFileCallback(){
					@Override
					public int nextBlock(byte buf[], int size) {
						try {
							out.write(buf,0,size);
							// Returning 0 lets the export go on; 1 reports that writing to the
							// pipe failed, as it does once the reading end has been closed.
							return 0;
						}
						catch(IOException e) {
							if(DEBUG) {
								System.out.println("Caught exception while writing to pipe: "+e.getMessage());
							}
							return 1;
						}
					}
				}, this.context,buf);
				if(ret==0) {
					try {
						out.close();
					} catch(java.io.IOException e) {
						if(DEBUG) {
							System.out.println("Caught exception while closing pipe: "+e.getMessage());
						}
					}
				}
			} catch(Exception e) {
				if(DEBUG) e.printStackTrace();
			} finally {
				// The export context is released whether the export returned or threw; setting it
				// to 0 keeps finalize from releasing it a second time.
				BackupApi.CloseEncryptedFileRaw(this.context);
				this.context=0;
			}
		}
		@Override
		protected void finalize() throws Throwable{
			if(this.context!=0) {
				BackupApi.CloseEncryptedFileRaw(this.context);
			}
			super.finalize();
		}
	}//ReadThread
}//class EncryptedFileInputStream extends InputStream
