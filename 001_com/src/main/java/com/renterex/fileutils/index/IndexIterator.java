/*
 * Iterator over index results that adds a close step which may throw IndexingException.
 */
package com.renterex.fileutils.index;

import java.util.Iterator;

public interface IndexIterator extends Iterator {
	public void close() throws IndexingException;
}
