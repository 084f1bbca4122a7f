/*
 * Compares the selected dirs and files against the backup list and reports each difference to a
 * FileHandler as added, changed, resting or removed. It does this by merge-walking two
 * DiffIterators taken from a CloudscapeDatabase. Directory names are compared first, and a row
 * with an empty or null file name stands for the directory itself. Matching directories fall
 * through to a file-name comparison. The handler's id for the current directory is kept in shared
 * fields and passed as the parent of the files that follow it.
 */
package com.renterex.fileutils.index;

import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.FileHandler;

public class CloudscapeComparator {
    /**
     * Captured at construction, so compare only reacts to interrupts when it runs on the thread
     * that built the comparator.
     */
    protected Thread currentThread;
    protected IndexModel indexModel;
    protected FileHandler callback;

    protected DiffIterator leftIter;
    protected DiffIterator rightIter;


    public CloudscapeComparator(IndexModel indexModel, FileHandler handler) {
        this.currentThread = Thread.currentThread();
        this.currentDirName = null;
        this.currentDirNewId = null;
        this.removedDirId = -1;
        this.indexModel = indexModel;
        this.callback = handler;
    }

    /**
     * Rows pair up only if both iterators return them ascending by directory name and then by file
     * name, in String.compareTo order. Any other IndexModel than CloudscapeDatabase fails the
     * cast.
     */
    public void compare() throws Exception {

        CloudscapeDatabase tmpIndexModel = (CloudscapeDatabase)this.indexModel;

        int result;

        try {
        	leftIter = tmpIndexModel.getDiffIterator("SELECTED_DIRS" , "SELECTED_FILES" , false);
        	rightIter = tmpIndexModel.getDiffIterator("BACKUPLIST_DIRS" , "BACKUPLIST_FILES" , true);

            // Positions each iterator on its first row before hasCurrent is checked.
            leftIter.next();
            rightIter.next();


            while (leftIter.hasCurrent() && rightIter.hasCurrent()) {

                if (this.currentThread.isInterrupted()) {
                    throw new InterruptedException("interrupted during differencing");
                }

                // The equal branch does not advance the iterators here, because onCommon advances
                // them itself.
                result = leftIter.getCurrentDirName().compareTo(rightIter.getCurrentDirName());

                if (result < 0) {
                    this.onLeftUnique();
                    leftIter.next();
                }
                else if (result == 0) {
                    this.onCommon();
                }
                else if (0 < result) {
                    this.onRightUnique();
                    rightIter.next();
                }
            }

            // Once one side is exhausted, all rows left on the other are unique to it; if both are
            // done, neither loop runs.
            if (!leftIter.hasCurrent()) {
                while (rightIter.hasCurrent()) {
                    this.onRightUnique();
                    rightIter.next();
                }
            }
            else if (!rightIter.hasCurrent()) {
                while (leftIter.hasCurrent()) {
                    this.onLeftUnique();
                    leftIter.next();
                }
            }

        }
        finally {
            // The nested finally closes rightIter even when closing leftIter throws.
            try {
                leftIter.close();
            }
            finally {
                rightIter.close();
            }
        }
    }

    /**
     * A row with a non-empty file name is a new file; otherwise it is a new directory, whose
     * returned id becomes the parent of later files.
     */
    protected final void onLeftUnique() throws Exception {
        String dirStr;
        dirStr = leftIter.getCurrentDirName();
        if ((leftIter.getCurrentFileName() != null) && (!leftIter.getCurrentFileName().equals(""))) {
            this.onFileLeftUnique();
        } 
        else {
            currentDirNewId = "" + this.callback.added(dirStr, null);
        }
    }

    protected final void onFileLeftUnique() throws Exception {
        String nameStr = leftIter.getCurrentDirName() + leftIter.getCurrentFileName();
        nameStr = PathUtils.decodeString(nameStr);
        callback.added(PathUtils.decodeString(nameStr), currentDirNewId);
    }

    protected String currentDirName;
    /**
     * The handler's id for the directory being walked, as a string, which the file callbacks pass
     * as the parent.
     */
    protected String currentDirNewId;

    /**
     * Two directory rows mean the directory exists on both sides. It is reported resting, or
     * reported added when the right row has no IndexRowEntry, and both iterators then move on.
     */
    protected final void onCommon() throws Exception {
        if (((leftIter.getCurrentFileName() == null) || (leftIter.getCurrentFileName().equals(""))) &&
                ((rightIter.getCurrentFileName() == null) || (rightIter.getCurrentFileName().equals("")))) {
            currentDirName = rightIter.getCurrentDirName();
            IndexRowEntry dirIE = rightIter.getIndexRowEntry();
            if (dirIE != null) {
                currentDirNewId = "" + this.callback.restingDir(dirIE);
            }
            else {
                currentDirNewId = "" + this.callback.added(PathUtils.decodeString(leftIter.getCurrentDirName()), null);
            }
            leftIter.next();
            rightIter.next();
        }
        else {
            fileCompare();
        }
    }

    /**
     * For example, left "a.txt" against right "b.txt" compares negative, so a.txt is reported
     * added and only the left iterator moves.
     */
    private void fileCompare() throws Exception {
        int result;
            result = leftIter.getCurrentFileName().compareTo(rightIter.getCurrentFileName());
            if (result < 0) {
                this.onFileLeftUnique();
                leftIter.next();
            }
            else if (result == 0) {
                this.onFileCommon();
                leftIter.next();
                rightIter.next();
            }
            else if (0 < result) {
                onFileRightUnique();
                rightIter.next();
            }
    }


    /**
     * Expects Long values. A size or time mismatch means changed: size 100 against a stored 120 is
     * changed, while equal sizes and times are resting.
     */
    protected final void onFileCommon() throws Exception {

        long size1 = ((Long)leftIter.getValue("size")).longValue();

        IndexRowEntry fileIE = rightIter.getIndexRowEntry();

        // compare the file length and last modification against the backup list entry
        if ((size1 != fileIE.getFileSize()) ||
                (((Long)leftIter.getValue("lastmod")).longValue() != ((Long)rightIter.getValue("date")).longValue())) {
            // if anything has changed mark the file for backup
            callback.changed(fileIE, currentDirNewId);
        }
        else {
            callback.restingFile(fileIE,currentDirNewId);
        }
    }

    
    /**
     * Holds the id from the latest removedDir call; right-only files are reported under it, and it
     * is -1 until a directory is removed.
     */
    protected int removedDirId = -1;
    protected final void onRightUnique() throws Exception {
        if ((rightIter.getCurrentFileName() == null) || (rightIter.getCurrentFileName().equals(""))) {
            removedDirId = callback.removedDir(PathUtils.decodeString(rightIter.getCurrentDirName()), "" + rightIter.getCurrentDirId());
        }
        else {
            onFileRightUnique();
        }

    }


    protected final void onFileRightUnique() throws Exception{

        IndexRowEntry deletedIindexRowEntry = rightIter.getIndexRowEntry();

        callback.removedFile(deletedIindexRowEntry, Integer.toString(removedDirId));
    }

}
