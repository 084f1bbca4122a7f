/*
 * Marker type for iterators over index rows, adding nothing to IndexIterator.
 */
package com.renterex.fileutils.index;

public interface IndexRowEntryIterator extends IndexIterator {}
