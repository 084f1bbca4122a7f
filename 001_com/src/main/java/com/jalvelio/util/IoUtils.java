package com.jalvelio.util;

import com.jalvelio.backup5.service.client.ClientComms;
import com.renterex.shared.BackupUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class IoUtils {

    public static interface FileCallback {
        public boolean handleFile(File file);
    }
    
    public static class FileDeletionCallback implements FileCallback {
        protected File deletedFile;
        
        public boolean handleFile(File file) {
            deletedFile = file;
            return file.delete();
        }
    }

    
    public static void forceDirectoryDelete(File dir) throws IOException {
        if(!dir.isDirectory()) throw new IOException("Indicated directory is not a directory");
        if(!dir.exists()) throw new FileNotFoundException("Indicated directory does not exist");
        FileDeletionCallback deletionCallback = new FileDeletionCallback();
        
        if(!eachFile(dir, deletionCallback)) throw new IOException("Could not delete " + deletionCallback.deletedFile);
        if(!dir.delete()) throw new IOException("Could not delete " + dir.getAbsolutePath());
    }
    
    public static StringBuffer readTextFile(File file) {
        //may not be longer than integer.Max_VALUE
        StringBuffer sb = new StringBuffer(file.length() <= Integer.MAX_VALUE ? (int)file.length() : Integer.MAX_VALUE);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            
            while((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        catch(IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
        finally {
            if(reader != null) {
                try { reader.close(); } catch(IOException e) { e.printStackTrace(); }
            }
        }
        
        return sb;
    }
    
    public static void writeTextFile(File file, String content) {
        PrintWriter writer = null;
        
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.print(content);
        }
        catch(IOException e) {
            throw new RuntimeException("Could not write " + file, e);
        }
        finally {
            if(writer != null) {
                writer.close();
            }
        }
    }
    
    public static void close(ClientComms client) {
        if(client != null) {
            client.disconnect();
        }
    }
    
    public static void close(BufferedReader reader) {
        if(reader != null) {
        	try {
        		reader.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    public static void close(InputStream is) {
        if(is != null) {
            try { is.close(); } catch(IOException e) {}
        }
    }
    
    public static void close(OutputStream os) {
        if(os != null) {
            try { os.close(); } catch(IOException e) {}
        }
    }
    
    public static void close(Socket socket) {
        if(socket != null) {
            try { socket.close(); } catch(IOException e) {}
        }
    }
    
	public static boolean eachFile(File d, FileCallback callback) {
		return eachFile(d, callback, true, null);
	}
	
	/**
	 * Calls back for each file in the directory, recurses into subdirectories
	 * @param d Directory to recurse on
	 * @param callback Callback interface that will called with each file or directory
	 * @notice If a callback returns <code>false</code>, the recursion is aborted!
	 * @return <code>true</code> if the recursion was completely processed. <code>false</code>
	 * if a callback returned <code>false</code>
	 */
	public final static boolean eachFile(File d, FileCallback callback, boolean recursive, FileFilter filter) {
		File[] files = null;
		
		// Get the file listing
		if (filter != null)
			files = d.listFiles(filter);
		else
			files = d.listFiles();

		// Error - no files in this dir
		if (files == null)
			return true;

		// Recurse for all the top level files and dirs
		for (int i = 0; i < files.length; i++) {
			// Recurse into sub directory
			if (recursive && files[i].isDirectory()) {
				if (!eachFile(files[i], callback, recursive, filter))
					return false;
			}

			// Make sure the inspected directory gets back in cause the filter refuses it
			if (files[i].isDirectory() && filter == null) {
				if (!callback.handleFile(files[i])) {
					return false;
				}
			} else {
				// Process the actual directory
				if (!callback.handleFile(files[i])) {
					return false;
				}
			}
		}

		return true;

	}

	/**
	 * Copies a directory to the destination. It works recursively and
	 * also calls back.
	 * It calles back with the source directory itself first, then followed by each file
	 * @param src
	 * @param dest
	 * @param filter
	 * @param recursive
	 * @param callback
	 * @throws IOException
	 */
	public static void copyDirectory(File src, File dest, FileFilter filter, boolean recursive,
			FileCallback callback) throws IOException {
		File[] arrContent = null;
		byte[] buffer = null;
		
		// Notify the callback
		callback.handleFile(src);
		
		// Create the destination directory
		if (!dest.exists())
			dest.mkdir();

		// Copy all the directory entries
		if (filter == null)
			arrContent = src.listFiles();
		else
			arrContent = src.listFiles(filter);

		// Return if no more entries in the directory
		if (arrContent == null)
			return;

		// For performance allocate only once the buffer
		buffer = new byte[4096];

		// Copy all files and subdirectories
		for (int i = 0; i < arrContent.length; i++) {
			String strFilename = arrContent[i].getName();
			File fileNew = new File(dest, strFilename);

			if (arrContent[i].isDirectory()) {
				if (recursive)
					copyDirectory(arrContent[i], fileNew, filter, recursive, callback);
			} else {
				copyFile(arrContent[i], fileNew, callback, buffer);
			}
		}
	}
	
	/**
	 * Copies a file
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public final static void copyFile(File src, File dest) throws IOException {
		copyFile(src, dest, null, null);
	}
	
	/**
	 * Copies a file and if a callback is passed, also passes the 
	 * copied file to the function. In addition if the buffer is given
	 * uses that to copy, so the gc would not be loaded with possible massive copies
	 * @param src
	 * @param dest
	 * @param buffer May be null
	 * @throws IOException
	 */
	public final static void copyFile(File src, File dest, 
			FileCallback callback, byte[] buffer) throws IOException {
		
		// Notify the callback about a processed file
		if (callback != null) {
			callback.handleFile(src);
		}

		InputStream is = new FileInputStream(src);

		try {
			OutputStream os = new FileOutputStream(dest);

			try {
				copyStream(is, os, buffer);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Cpies a stream
	 * @param is
	 * @param os
	 * @param buffer May be null
	 * @throws IOException
	 */
	public final static void copyStream(InputStream is, OutputStream os, byte[] buffer) throws IOException {
		int bytesRead = 0;

		if (buffer == null)
			buffer = new byte[4096];

		while ((bytesRead = is.read(buffer)) > -1) {
			os.write(buffer, 0, bytesRead);
		}
	}

	public static boolean onDifferentDrives(String pathA, String pathB){
		return (BackupUtils.win32 && !BackupUtils.getVolume(pathA).equals(BackupUtils.getVolume(pathB)));
	}
	
	/**
	 * Checks if the directory is writable
	 * @param f
	 * @return
	 */
	public static boolean checkWriteAccessForDir(File f){
		try {
			File.createTempFile("a5bp", "tmp", f).delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
    
}
