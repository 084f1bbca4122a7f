/*
 * Loads a stream of dated index files into a map from Date to IndexFile. It checks a magic number
 * and a version byte first, then reads date and index pairs until it meets a date of -1.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DateIndexMap {

    /**
     *  Hash map with date as key and IndexFile as value
     * 
     */
    
    private Map dateMap = new HashMap();
    
    /* 
     * file format:
     * magic int
     * file ver
     * 
     * repeat n times:
     * date asEpochSeconds long
     * index file
     * 
     * terminated by date -1
     */
    private static final int MAGIC = 872146;
    private static final int VER = 0x1;
    private static final int EOF = -1;
    
    public void load(InputStream in, boolean close) throws IOException {
        /* check magic */
        DataInputStream din = new DataInputStream(in);
        try {
        if (din.readInt() != MAGIC) {
            throw new IOException("incorrect magic byte");
        }
        /* check version */
        if (in.read() > VER) {
            throw new IOException("file version not supported");
        }
        long d = 0;
        // A stream that ends without the -1 terminator makes readLong throw EOFException.
        while ((d = din.readLong()) != EOF) {
            IndexFile index = new IndexFile();
            index.load(in,false,false);
            // Seconds become milliseconds here. A repeated date replaces the earlier index, and a
            // lookup must pass a Date with exactly this millisecond value.
            dateMap.put(new Date(d*1000L),index);
        }
        } finally {
            if (close) {
                in.close();
            }
        }
    }
    
    public Iterator getDateIterator() {
        // Keys come back in HashMap order, not in chronological order.
        return dateMap.keySet().iterator();
    }
    
    public IndexFile getIndexFileForDate(Date date) {
        return (IndexFile)dateMap.get(date);
    }
    
    public int getNumDates() {
        return dateMap.size();
    }
    
}
