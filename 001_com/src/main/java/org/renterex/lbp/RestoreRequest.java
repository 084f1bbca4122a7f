/*
 * Holds the state of a restore request: the target directory, extract options, a stream observable
 * and an optional output stream. It also collects the entries retrieved and the entries that
 * failed while the restore runs. Callers add entries, read them back through iterators and counts,
 * and can clear either collection so the request can be reused. Concrete subclasses supply the
 * request group.
 */
package org.renterex.lbp;

import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.stream.StreamObservable;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A request to restore a file.
 */
public abstract class RestoreRequest extends LbpRequest {
	protected File restoreDir;
	protected boolean hotDecompress=false;	
	protected ExtractOptions eoptions;
	/**
	 * Retrieved entries keep insertion order and may repeat.
	 */
	protected List retrievedEntries;
	/**
	 * A TreeSet keeps error entries sorted and merges duplicates, so every added entry must be
	 * comparable with the others.
	 */
	protected Set errorEntries;
	protected StreamObservable observable=new StreamObservable();
	protected OutputStream out;
	

	/**
	 * Constructs a restore request object.
	 * @param restoreDir The restore directory
	 */
	public RestoreRequest(File restoreDir, PasswordRequestor pwRequestor) {
		super(pwRequestor);
		this.retrievedEntries=new ArrayList();
		this.errorEntries=new TreeSet();
		this.restoreDir = restoreDir;
	}

	/**
	 * Gets the restore directory
	 * @return Returns the restoreDir.
	 */
	public File getRestoreDir() {
		return restoreDir;
	}

	public boolean isHotDecompress() {
		return hotDecompress;
	}

	public void setHotDecompress(boolean hotDecompress) {
		this.hotDecompress = hotDecompress;
	}

	public void addRetrievedEntry(Serializable entry){
		retrievedEntries.add(entry);
	}
	public void addErrorEntry(Serializable entry){
		errorEntries.add(entry);
	}
	
	public Iterator getErrorFilesIterator(){
		return errorEntries.iterator();
	}
	public int getNumErrorEntries(){
		return errorEntries.size();
	}
	public Iterator getRetrievedFilesIterator(){
		return retrievedEntries.iterator();	
	}
	public int getNumRetrievedEntries(){
		return retrievedEntries.size();
	}
	public void clearErrorEntries(){
		errorEntries.clear();
	}
	public void clearRetrievedEntries(){
		retrievedEntries.clear();
	}

	/**
	 * Without extract options, overwrite and original-location default to false, while restoring
	 * permissions defaults to true.
	 */
	public boolean getOverwrite(){
		return eoptions!=null?eoptions.overwrite:false;
	}
	public boolean isRestorePermissions(){
		return eoptions!=null?eoptions.restorePermissions:true;
	}

	public abstract int getRequestGroupID();
	
	public StreamObservable getStreamObservable(){
		return observable;
	}
	
	public OutputStream getOutputStream() {
		return out;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}
	
	/**
	 * Any non-null stream set through setOutputStream makes the restore count as streamed
	 * directly.
	 */
	public boolean isStreamedDirect(){
		return out!=null;
	}
	public boolean isToOriginalLocation(){
		return eoptions!=null?eoptions.original:false;
	}	
	public ExtractOptions getExtractOptions(){
		return this.eoptions;		
	}	
	public void setExtractOptions(ExtractOptions ops){
		this.eoptions=ops;
	}
}
