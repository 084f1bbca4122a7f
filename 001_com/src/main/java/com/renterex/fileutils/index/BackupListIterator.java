/*
 * Extends NameIterator with getters for the current backup-list row's name, type, name hash, date,
 * result size and uncompressed size.
 */
package com.renterex.fileutils.index;

public interface BackupListIterator extends NameIterator{
    public String getName() throws IndexingException;
    public byte getType() throws IndexingException;
    public String getNameHash() throws IndexingException;
    public long getDate() throws IndexingException;
    public long getResultSize() throws IndexingException;
    public long getUncompressedSize() throws IndexingException;
}
