package com.renterex.fileutils;

import com.jalvelio.guiutil.Task;
import com.renterex.gui.ProgressIndicator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 *
 * A task for either encrypting or decrypting the file cache
 */
public class FileCipherTask implements Task, ProgressIndicator {

    private int value = 0;
    /**
     * Stays 10 until the task runs. It is then set to the number of entries.
     */
    private int max = 10;
    public static final int DECRYPT = 0;
    public static final int ENCRYPT = 1;

    private static final boolean DEBUG = false;

    /**
     * Any value other than ENCRYPT runs a decrypt.
     */
    private int mode;

    /** <pre>
     * Construct the task.
     * The mode should be one of
     *     FileCipherTask.ENCRYPT
     *     FileCipherTask.DECRYPT
     * </pre>
     * @param mode
     */
    public FileCipherTask(int mode){
        this.mode = mode;
    }

    /** get the current progress value
     * @return current progress value
     */
    public int getValue(){
        return value;
    }

    /** get the max progress value
     * @return the max progress value
     */
    public int getMaximum(){
        return max;
    }

    /** get the message returned as progress is being made
     * @return the message returned as progress is being made
     */
    public String getMessage() {
        if(mode == DECRYPT) {
            return "Decrypting cache";
        }
        return "Encrypting cache";
    }

    /** Run the task. Checked exceptions from the individual
     * cache entries are handled internally.
     */
    public void doTask() {
        if(this.mode == ENCRYPT) {
            encrypt();
        } else {
            decrypt();
        }
    }

    private void decrypt() {
        final FileCache cache = FileCache.getInstance();
        // The list follows the cache's current mode. Decrypting finds .enc names only while the
        // cache is still flagged encrypted.
        final List cacheFiles = cache.getCacheEntries();
        final Iterator itemI = cacheFiles.iterator();
        max = cacheFiles.size();
        value = 0;
        while(itemI.hasNext()){
                final String someName = (String)itemI.next();
                try {
                    cache.decryptEntry(someName);
                }
                catch (IOException e) {
                    // A failed entry is printed and skipped. value still advances so progress
                    // reaches max.
                    e.printStackTrace();
                }
                value++;
        }
    }

    private void encrypt() {
        final FileCache cache = FileCache.getInstance();
        // .cache names are listed only while the cache is flagged unencrypted. Entries are
        // encrypted with the key from setCacheKey if the cipher is not yet set up.
        final List cacheFiles = cache.getCacheEntries();
        final Iterator itemI = cacheFiles.iterator();
        max = cacheFiles.size();
        value = 0;
        while(itemI.hasNext()){
                final String someName = (String)itemI.next();
                try {
                    cache.encryptEntry(someName);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                value++;
        }
    }

    // setters
    public void setString(String message) {
        // not used
    }
    public void setValue(final int value) {
        this.value = value;
    }
    public void setMaximum(final int max) {
        this.max = max;
    }
    public void setMinimum(final int min) {
        // not used
    }
}
