/*
 * Common state and a name-based factory for the diff algorithms. getInstance(String) maps a short
 * name to a class and builds it by reflection. The no-argument getters fix the name and, for the
 * cache and no-cache variants, cast the result to the expected base type. Subclasses share
 * blockLen, the progress sink and newFileHash, which a diff fills with the new file's digest.
 */
package com.jalvelio.diff;

import com.renterex.gui.ProgressIndicator;

import java.security.NoSuchAlgorithmException;

public abstract class DiffAlgorithm {
	/**
	 * -1 means no block length has been chosen yet, and subclasses pick one when they see it.
	 */
	protected int blockLen = -1;
	protected ProgressIndicator progress;
	protected byte[] newFileHash;
	protected boolean requireCache;

	public void setBlocklen(int bl) {
		blockLen = bl;
	}

	public boolean getRequireCache() {
		return requireCache;
	}

	public byte[] getNewFileHash() {
		return newFileHash;
	}

	public static DiffAlgorithm getInstance() {
		try {
			return DiffAlgorithm.getInstance("sdelta");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static NoCacheAlgorithm getNoCacheInstance() {
		try {
			return (NoCacheAlgorithm) DiffAlgorithm.getInstance("md5");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static CacheAlgorithm getCacheInstance() {
		try {
			return (CacheAlgorithm) DiffAlgorithm.getInstance("sdiff");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static DiffAlgorithm getInstance(String name) throws NoSuchAlgorithmException {
		DiffAlgorithm diff = null;
		
		try {
			if (name.equals("sdelta")) {
				diff = (DiffAlgorithm) Class.forName(
						"com.jalvelio.diff.SimpleDelta").newInstance();
			} else if (name.equals("ldelta")) {
				diff = (DiffAlgorithm) Class.forName(
						"com.jalvelio.diff.LinearDiff").newInstance();
			} else if (name.equals("sdiff")) {
				diff = (DiffAlgorithm) Class.forName(
						"com.jalvelio.diff.SmallDiff").newInstance();
			} else if (name.equals("md5")) {
				diff = (DiffAlgorithm) Class.forName(
						"com.jalvelio.diff.MD5Delta").newInstance();
			} else {
				throw new NoSuchAlgorithmException("No algorithm " + name);
			}
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("No algorithm " + name);
		}
		return diff;
	}

	public ProgressIndicator getProgress() {
		return progress;
	}

	public void setProgress(ProgressIndicator progress) {
		this.progress = progress;
	}
	
	public void releaseMemory() {
		
	}
}
