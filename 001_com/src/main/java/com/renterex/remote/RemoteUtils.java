/*
 * Static helpers for remote transfer. `updateMaps` keeps a Vector of `DirInfoAbs` entries and a
 * HashMap from each entry to its Vector index in step, under a lock the caller supplies.
 * `streamToByteArray` turns an object into bytes with Java serialization.
 */
package com.renterex.remote;

import com.renterex.fileutils.DirInfoAbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Vector;

public class RemoteUtils {
    /**
     * Removed entries have their slot set to null rather than deleted, so the indices stored for
     * other entries stay valid. Removals run first, then additions are appended and mapped to
     * their position: with 5 slots, the next entry gets index 5.
     */
    public static void updateMaps(final Vector files, final HashMap lookupTable,
                                  final DirInfoAbs[] toRemove, final DirInfoAbs[] toAdd, final Object lock) {
        synchronized(lock) {
            Integer index;
            for (int i=0; i<toRemove.length; i++) {
                index = (Integer)lookupTable.remove(toRemove[i]);
                files.setElementAt(null, index.intValue());
            }

            for (int i=0; i<toAdd.length; i++) {
                index = new Integer(files.size());
                files.add(toAdd[i]);
                lookupTable.put(toAdd[i], index);
            }
        }
    }

    /**
     * Returns null when serialization throws IOException. The stream is closed in the finally
     * block either way.
     */
    public static byte[] streamToByteArray(final Object buff) {
        byte[] tmpBytes = null;
        ObjectOutputStream ostream = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(200);
            ostream = new ObjectOutputStream(byteStream);
            ostream.writeObject(buff);
            ostream.flush();
            tmpBytes = byteStream.toByteArray();
        } catch (IOException ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (ostream!=null)
                    ostream.close();
            } catch (IOException e) {
            }
        }
        return tmpBytes;
    }
}
