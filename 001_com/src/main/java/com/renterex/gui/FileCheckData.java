/*
 * Holds one file's path and its selection flags, and derives from them the icon a tree node shows.
 * The name, directory, size and modification time are worked out on first use and cached. Flags
 * set by profiling take precedence over the denied, excluded and checked states when an icon is
 * chosen. local and file are transient, so a deserialized instance can only report a size or date
 * that was cached before it was serialized; otherwise getLength and cacheDate throw.
 */
package com.renterex.gui;

import com.renterex.fileutils.FileInfo;
import com.renterex.shared.ImageCache;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;

public class FileCheckData extends CheckData implements Serializable {
    static final long serialVersionUID = 8237348471285943651L;
  
    private String absolutePath;
    private boolean filterChecked;

    private boolean denied = false;
    private boolean profilingExcluded = false;
    private boolean profilingIncluded = false;
    private boolean profilingFilterIncluded = false;
    
    
    // These are 'temporary' vars used to store intermediate data to be cached.
    private String dir = null;
    private String name = null;
    /**
     * After deserialization local reads false and file reads null, which makes the lazy size and
     * date lookups refuse to touch the local disk.
     */
    private transient boolean local = false;
    private transient File file = null;


    /**
     * Creates a local instance for the given absolute path.
     */
    public FileCheckData(String abpath, boolean checked) {
        local = true;
        this.absolutePath = abpath;
        setChecked(checked);
    }

    public FileCheckData(String abpath) {
        this(abpath, false);
    }


    /**
     * Creates a local instance from the file info, located in the given parent directory.
     */
    public FileCheckData(FileInfo info, String parentdir) {
        
        local = true;
        checked = false;
        cachelength = info.getFileSize();
        name = info.getFileName();
        // A separator is appended only when missing, so "/data" and "/data/" both give dir
        // "/data/", and absolutePath becomes "/data/" plus the file name.
        if(parentdir.endsWith(File.separator)) {
            dir = parentdir;
        } else {
            dir = parentdir + File.separator;
        }
        absolutePath = dir + name;
    }


    @Override
    public final ImageIcon getIcon() {

        // NORMAL, INCLUDED and any unknown index use the base class icon.
        switch(getIconIdx()) {
        case DENIED:
            return ImageCache.getIcon(ImageCache.DENIED_FILE);
            
        case EXCLUDED:
            return ImageCache.getIcon(ImageCache.EXCLUDED_FILE);

        case FILTER_INCLUDED:
            return ImageCache.getIcon(ImageCache.FILTER_INCLUDED_FILE);

        case PROFILING_EXCLUDED:
            return ImageCache.getIcon(ImageCache.FILE_PROFILED_EXCLUDED);

        case PROFILING_INCLUDED:
            return ImageCache.getIcon(ImageCache.FILE_PROFILED_INCLUDED);

        case PROFILING_FILTER_INCLUDED:
            return ImageCache.getIcon(ImageCache.FILE_PROFILED_FILTER_INCLUDED);

        case NORMAL:
        case INCLUDED:
        default:
            return super.getIcon();
        }
    }

    @Override
    public final int getIconIdx() {
        
        // Precedence: any profiling flag wins, then denied, then excluded; FILTER_INCLUDED applies
        // only when the file is not checked directly but a filter selected it.
        if(profilingExcluded) {
            return PROFILING_EXCLUDED;
        } else if(profilingIncluded) {
            return PROFILING_INCLUDED;
        } else if(profilingFilterIncluded) {
            return PROFILING_FILTER_INCLUDED;
        } else if(denied) {
            return DENIED;
        }

        int idx = super.getIconIdx();
        if(excluded)
            idx = EXCLUDED;
        else if(!checked && filterChecked) {
            idx = FILTER_INCLUDED;
        }
        
        return idx;
    }

    @Override
    public final String getName() {
        cacheDirAndName();
        return name;
    }


    public final String getAbsolutePath() {
        return absolutePath;
    }


    @Override
    public final Date getDate() {
        // cacheDate fills lastMod first, so the Date is built once from a known value and then
        // reused.
        if(cachedate == null) {
            cacheDate();
            cachedate = new Date(lastMod);
        }
        return cachedate;
    }


    @Override
    public final long getLength() {
        
        // A negative cachelength means not yet known; once read from the File it is kept, so later
        // size changes on disk are not seen.
        if(cachelength < 0) {
            if(file == null) {
                if(!local) {
                    throw new RuntimeException("This file is from a remote system. Its length "
                            + "cannot be calculated on this host. Its length should have been "
                            + "calculated on its home system prior to serialization. Filename = "
                            + absolutePath);
                } else {
                    file = new File(absolutePath);
                }
            }
            cachelength = file.length();
        }
        return cachelength;
    }

    public boolean isProfilingExcluded() {
        return profilingExcluded;
    }


    public void setProfilingExcluded(boolean profilingExcluded) {
        this.profilingExcluded = profilingExcluded;
    }


    public boolean isProfilingIncluded() {
        return profilingIncluded;
    }


    public void setProfilingIncluded(boolean profilingIncluded) {
        this.profilingIncluded = profilingIncluded;
    }

    public boolean isProfilingFilterIncluded() {
        return profilingFilterIncluded;
    }

    public void setProfilingFilterIncluded(boolean profilingFilterIncluded) {
        this.profilingFilterIncluded = profilingFilterIncluded;
    }



    public void setDenied(boolean denied) {
        this.denied = denied;
    }


    public void cacheDate() {

        // lastMod below zero means not yet fetched; File.lastModified returns 0 for a missing
        // file, which is then cached as is.
        if(lastMod < 0) {
            if(file == null) {
                if(!local) {
                    throw new RuntimeException("This file is from a remote system. Its last-modified date "
                            + "cannot be retrieved on this host. Its date should have been "
                            + "retrieved on its home system prior to serialization. Filename = "
                            + absolutePath);
                } else {
                    file = new File(absolutePath);
                }
            }
            lastMod = file.lastModified();
        }
    }


    private void cacheDirAndName() {
        
        if(name == null || dir == null) {
            // Backslashes are changed to slashes only to locate the last separator. Example:
            // "C:\dir\a.txt" gives idx 6, dir "C:\dir\" (taken from the unchanged path) and name
            // "a.txt". With no separator, idx is -1, dir is "" and name is the whole path.
            String absolutePathTmp = absolutePath.replace('\\', '/');
            int idx = absolutePathTmp.lastIndexOf('/');
            dir = absolutePath.substring(0, idx + 1);
            name = (idx < 0 ? absolutePathTmp : absolutePathTmp.substring(idx + 1));
        }
    }


    public String getDir() {
        cacheDirAndName();
        return dir;
    }


    /**
     * Calls cacheDate first, so it can throw for a deserialized instance whose date was never
     * cached.
     */
    public long getLastModified() {
        cacheDate();
        return lastMod;
    }

    /**
     * Changes the icon only while the file is neither excluded nor checked directly, as getIconIdx
     * shows.
     */
    public void setFilterChecked(boolean filterChecked) {
        this.filterChecked = filterChecked;
    }

    public boolean isFilterChecked() {
        return filterChecked;
    }
}
