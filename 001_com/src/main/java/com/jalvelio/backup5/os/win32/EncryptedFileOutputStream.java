package com.jalvelio.backup5.os.win32;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Win32 EncryptedFileOutputStream, writes a file from its raw encrypted form.
 */
public class EncryptedFileOutputStream extends OutputStream{
	/**
	 * Write end of a pipe that WriteThread drains into WriteEncryptedFileRaw.
	 */
	private PipedOutputStream pout=null;
	/**
	 * Thread that performs the native write; close waits for it and reports its error.
	 */
	private WriteThread thread=null;

	public EncryptedFileOutputStream(String name) throws java.io.IOException {
		this(new File(name));
	}

	public EncryptedFileOutputStream(File file) throws java.io.IOException {

		if(file==null) throw new NullPointerException();

		String name = file.getPath();

		if(name==null) throw new NullPointerException();

		// The target is opened with mode 1 in the WriteThread constructor, so open errors are
		// thrown from this constructor.
		pout = new PipedOutputStream();

		PipedInputStream pin = new PipedInputStream(pout);			

		WriteThread t = new WriteThread(pin, name);
		this.thread = t;

		t.start();
	}
	// write one byte to buffer
	public void write(int b) throws java.io.IOException {
		pout.write(b);					
	}
	// write len bytes from buffer data starting at offset off
	public void write(byte[] data, int off, int len) throws java.io.IOException {
		pout.write(data, off, len);
	}
	public void close() throws java.io.IOException {
		// close waits for WriteThread so the native write has finished when it returns.
		// Closing the pipe makes the thread's pipe read return -1.
		flush();
		pout.close();	 
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		if(thread.error!=null) {
			throw new IOException("Failed to write encrypted file", thread.error);
		}
	}
	public void flush() throws java.io.IOException {
		pout.flush();
	}	

	private static class WriteThread extends Thread{
        private InputStream in;
        private String filename;
		private long context;
		private volatile Exception error=null;
        private static boolean DEBUG=false;
       
        public WriteThread(PipedInputStream in, String filename) throws java.io.IOException {
        	
   	        this.in = in;
	        this.filename = filename;
	        this.context=BackupApi.OpenEncryptedFileRaw(filename,BackupApi.CREATE_FOR_IMPORT);
        }
		@Override
		public void run() {
	          try {
	        	  byte[] buf = new byte[4096];
	        	  int ret=BackupApi.WriteEncryptedFileRaw(new EncryptedFileCallback(){
						@Override
						public int nextBlock(byte[] buf, int size) {
			                 try {
			                   // Reads at most size bytes and never more than buf.length; for
			                   // example, size 8192 with a 4096-byte buf reads up to 4096. The
			                   // count is returned to the native side, or -1 at end of pipe or on
			                   // a read error.
			                   return in.read(buf,0,Math.min(size,buf.length));
			                 }catch (IOException e) {
			                   if(DEBUG)e.printStackTrace(); 
			                   return -1;
			                 }
						}
	        	  }, this.context,buf);
	        	  if(ret!=0) this.error=new IOException("WriteEncryptedFileRaw failed with error "+ret);
	        	   
	          }
	          catch(Exception e) {
	              this.error=e;
	              if(DEBUG) e.printStackTrace();
	          } finally {
	        	 // Closes the native context once, then zeroes it so finalize skips it.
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
	}// end of class        
}// class  EncryptedFileOutputStream extends OutputStream
