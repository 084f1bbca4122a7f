package com.renterex.fileutils;

import java.io.IOException;

/**
 * Thrown when a file's patch turned out to be useless.
 */
public class UselessPatchException extends IOException {

    private long atPos;
    private int badBlockCnt;
    private long newFileSize;

    /**
     * Extends IOException so it can travel through I/O paths. The position, new file size and
     * bad-block count are only stored for the catcher.
     */
    public UselessPatchException(String message, long atPos,long newFileSize, int badBlockCnt){
        super(message);
        this.atPos=atPos;
        this.badBlockCnt=badBlockCnt;
        this.newFileSize=newFileSize;
    }

    /**
     * Position at when the error occurred
     * @return Returns the position at which the exception occurred.
     */
    public long getAtPos() {
        return atPos;
    }

    /**
     * The number of bad blocks found
     * @return Returns the number of bad blocks that were indexed
     */
    public int getBadBlockCnt() {
        return badBlockCnt;
    }

    /**
     * The newFileSize from which the exception was thrown
     * @return The newFileSize param passed to the constructor
     */
    public long getNewFileSize() {
        return newFileSize;
    }
}
