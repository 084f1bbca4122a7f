/*
 * Lists one directory through a native find handle, holding one entry ahead. The constructor opens
 * the handle and fetches the first entry. Each nextFile returns the held entry and fetches the
 * next one, and the listing ends when a fetch returns null. close, or finalize as a fallback,
 * releases the handle.
 */
package com.renterex.fileutils;

import java.io.FileNotFoundException;
import java.util.NoSuchElementException;

class WinDirIterator implements DirIterator{
	private String dd;
	private boolean closed;
	private long nativehandle;
	private NativeWin32File currentfile;
	private NativeWin32File nextfile;
	private NativeWin32File prevfile;
	private boolean morefiles;
	/**
	 * The directory string is joined directly to the pattern, so it must end with a separator,
	 * e.g. "C:\\data\\" + "*".
	 */
	public WinDirIterator(String dd) throws FileNotFoundException{
		this(dd,"*");
	}
	public WinDirIterator(String dd,String pattern) throws FileNotFoundException{
		this.dd=dd;
		NativeWin32File ff=new NativeWin32File(this.dd);
		morefiles=false;
		nativehandle=Win32FileNatives.nativeFindFirstFile(this.dd+pattern,ff);
		if(nativehandle==0L) throw new FileNotFoundException(this.dd+pattern+" not found");
		// When the first entry is ".", two more fetches follow: the first returns ".." and the
		// second returns the first real entry. If the directory holds nothing else, ff ends up
		// null and the iterator starts empty.
		if(ff.filename.equals(".")){
			// skip the "." and ".." entries
			NativeWin32File currentfile=Win32FileNatives.nativeFindNextFile(nativehandle,ff);
			ff=Win32FileNatives.nativeFindNextFile(nativehandle,currentfile);
		}
		if(ff!=null){
			nextfile=ff;
			morefiles=true;
		}
	}
	/**
	 * Returns the held entry and prefetches its successor into nextfile. When hasMoreFiles is
	 * false it throws NoSuchElementException.
	 */
	public FileInfo nextFile(){
		NativeWin32File result;
		prevfile=nextfile;
		if(morefiles){
			currentfile=new NativeWin32File(dd);
			currentfile=Win32FileNatives.nativeFindNextFile(nativehandle,currentfile);
			morefiles=(currentfile!=null);
			nextfile=currentfile;
			result=prevfile;
		}else{
			throw new NoSuchElementException();
		}
		return result;
	}
	/**
	 * Releases the find handle if close was never called.
	 */
	protected void finalize(){
		if(!closed){
			Win32FileNatives.nativeFindClose(nativehandle);
		}
		closed=true;
	}
	public boolean hasMoreFiles(){
		return morefiles;
	}
	public void close(){
		Win32FileNatives.nativeFindClose(nativehandle);
		closed=true;
	}
}
