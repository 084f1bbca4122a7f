/*
 * Base for diff algorithms that read both the old and the new file directly. It sets requireCache
 * to true, provides a PrimeKarpRabinHash for hashing blocks, and leaves both diff entry points to
 * subclasses.
 */
package com.jalvelio.diff;

import com.jalvelio.checksum.IncrementalHash;
import com.jalvelio.checksum.PrimeKarpRabinHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CacheAlgorithm extends DiffAlgorithm {
	protected IncrementalHash hash = new PrimeKarpRabinHash();	
	/**
	 * Defaults to true and is read and set through getVerifyMatches and setVerifyMatches.
	 */
	protected boolean verifyMatches = true;
	
	public CacheAlgorithm() {
		requireCache = true;
	}
	
	public boolean getVerifyMatches() {
		return verifyMatches;
	}
	
	public void setVerifyMatches(boolean v) {
		verifyMatches = v;
	}
	
	public abstract void diff(File oldFile, File newFile, File patchFile) throws IOException, InterruptedException;
	public abstract void diff(FileInputStream oldStream, FileInputStream newStream, OutputStream patchStream) throws IOException, InterruptedException;
}
