/*
 * Contract for algorithms that diff a new file against stored footprints of the base rather than
 * against the base itself. Footprints are created from the base or loaded, can be saved, and diff
 * then writes the patch from them. It sets requireCache to false.
 */
package com.jalvelio.diff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public abstract class NoCacheAlgorithm extends DiffAlgorithm {
		
	public NoCacheAlgorithm() {
		requireCache = false;
	}
	
	public abstract void diff(File newfile, File patchfile) throws IOException, InterruptedException;

	public abstract void diff(FileInputStream instream, OutputStream blocksStream) throws IOException, InterruptedException;
	
	public abstract void createOldFootprints(FileInputStream base) throws IOException, InterruptedException;

	/**
	 * Besides footprinting, this variant receives a stream and a digest for the base's bytes
	 * during the same pass.
	 */
	public abstract void createOldFootprints(FileInputStream base, OutputStream blocksStream, MessageDigest digest) throws IOException, InterruptedException;
	
	public abstract void saveNewFootprints(OutputStream out) throws IOException;
	
	public abstract void saveOldFootprints(OutputStream out) throws IOException;
	
	public abstract void loadFootprints(InputStream in) throws IOException;
}
