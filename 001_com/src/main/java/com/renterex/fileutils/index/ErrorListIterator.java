/*
 * Extends IndexIterator with the current row's hash as a string.
 */
package com.renterex.fileutils.index;

public interface ErrorListIterator extends IndexIterator {
    public String getHash() throws IndexingException;
}
