/*
 * Pairs a path with a native integer reference that is made on the first getRef and released by
 * Destroy, setPath or finalization.
 */
package com.jalvelio.backup5.os.mac;

import java.io.IOException;

public class FSRef {
	private int	ref;
	private String path;

	public FSRef(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		Destroy();
		this.path = path;
	}

	public int getRef() throws IOException {
		// Zero marks "no reference", so a new one is made after Destroy.
		if(ref == 0) ref = FSPathMakeRef(path);
		return ref;
	}

	public void Destroy() {
		if(ref!=0){
			freeRef(ref);
			ref = 0;
		}
	}

	protected void finalize() {
		Destroy();
	}

	private native void freeRef(int ref);
	private native int FSPathMakeRef(String path);

}
