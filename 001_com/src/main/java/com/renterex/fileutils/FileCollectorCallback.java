/*
 * Progress hooks called by FileCollector before it scans each accepted directory.
 */
package com.renterex.fileutils;

import java.io.File;

public interface FileCollectorCallback {
	public void currentDir(File file);
	public void currentFileCount(int count);
}
