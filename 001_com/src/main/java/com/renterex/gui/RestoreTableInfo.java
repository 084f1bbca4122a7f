/*
 * Wraps one backed-up file record for a restore table row, exposing its size and date and carrying
 * the tagged flag from CheckData. Name and path are split lazily from the record's full path at
 * its last platform separator and then cached.
 */
package com.renterex.gui;

import com.renterex.fileutils.Fdata;

import java.io.File;
import java.util.Date;

public class RestoreTableInfo
        extends CheckData {

    Fdata fd;
    String name;
    String path;
    int idx;

    public RestoreTableInfo(Fdata fdat, boolean istagged) {
        fd = fdat;
        this.setChecked(istagged);
    }
    public Fdata getFdata() {
        return fd;
    }

    /**
     * With '/' as separator, "a/b/c.txt" gives "c.txt"; with no separator the whole string is the
     * name.
     */
    public final String getName() {
        if (name == null) {
            idx = fd.f.lastIndexOf(File.separatorChar);
            if (idx > -1)
                name = fd.f.substring(idx + 1);
            else
                name = fd.f;
        }
        return name;
    }

    public final String getPath() {
        if (path == null) {
            idx = fd.f.lastIndexOf(File.separatorChar);
            if (idx > -1)
                path = fd.f.substring(0, idx);
            else
                path = "";
        }
        return path;
    }

    public final long getLength() {
        return fd.getSize();
    }

    // Cache the file date

    public final Date getDate() {
        if (cachedate == null) {
            cachedate = new Date(fd.getDate());
        }
        return cachedate;
    }


}
