/*
 * Declares operations on an index of entries: load, save, name sort, iteration, clearing, adding,
 * removal by byte key and counting.
 */
package com.renterex.fileutils.index;

import java.util.Iterator;

public interface Index {

    public void load();

    public void sortByName();

    public void save();

    public Iterator iterator();

    public void clear();
    
    public void addEntry();
    
    public IndexRowEntry removeEntry(byte[] obj);

    public IndexRowEntry getEntry();

    public int getEntryCount();
}
