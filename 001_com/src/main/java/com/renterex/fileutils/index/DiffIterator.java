/*
 * Extends IndexIterator with a cursor over directory and file rows: current names and ids, the
 * row's IndexRowEntry, column values by name, and the iterator's name.
 */
package com.renterex.fileutils.index;

public interface DiffIterator extends IndexIterator{
    public boolean hasCurrent() throws IndexingException;
    public String getCurrentDirName() throws IndexingException;
    public String getCurrentFileName() throws IndexingException;
    public int getCurrentDirId() throws IndexingException;
    public int getCurrentFileId() throws IndexingException;
    public IndexRowEntry getIndexRowEntry() throws IndexingException;
    public Object getValue(String columnName) throws  IndexingException;
    public String getIteratorName();
}
