/*
 * Compares the selected directories and files against the backup list inside one IndexDatabase,
 * using two nested sorted merges, and reports each difference to a FileHandler. The outer merge
 * walks selecteddirs against backuplistdirs by dirname. For each directory found on both sides, it
 * records the handler's id and then runs the inner merge over that directory's selectedfiles and
 * backuplist rows by name. The two merges share currentDirName and currentDirNewId, which the
 * outer handlers set before the inner one reads them. A Cursor holds the current query row, with
 * ROWID in column 0 and the name in column 1.
 */
package com.renterex.fileutils.index;

import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.DatabaseIterator;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.BackupException;
import com.renterex.fileutils.FileHandler;

import java.io.IOException;
import java.util.NoSuchElementException;

public class IndexDatabaseComparator {
    private IndexDatabase db;
    private FileHandler callBack;
    private long start;
    
    /**
     * Holds the name of the directory matched on both sides; inner handlers prefix file names with
     * it and use it to look up old entries.
     */
    private String currentDirName = null;
    /**
     * The handler's id for the directory being processed, as a string; it keeps its old value when
     * the handler returns -1.
     */
    private String currentDirNewId = null;

    public IndexDatabaseComparator() {
        ;
    }

    public void process(IndexDatabase db, FileHandler callBack) throws IOException, IndexingException, BackupException, InterruptedException {
        this.start = System.currentTimeMillis();
        
        this.db = db;

final String select_query_dirs = "select ROWID, dirname from selecteddirs order by dirname";
        // Built once and reused for every matched directory; each compare call re-initialises its
        // cursors.
        TableComparator fileComp = new TableComparator(db) {
            protected final void onLeftUnique() throws IOException, IndexingException, BackupException, InterruptedException {
                String nameStr = PathUtils.decodeString(currentDirName + leftCursor.getCurrentName());
                callBack.added(nameStr, currentDirNewId);
            }

            protected final void onCommon() throws IOException, IndexingException, BackupException, InterruptedException {
                // Columns 2 and 3 are size and lastmod on the left and uncsize and date on the
                // right. Backup-API entries are checked against their original size. For example,
                // 500 against 500 with equal times is resting, and any mismatch is changed.
                long size1 = Long.parseLong(leftCursor.row[2]);
                IndexRowEntry indexRowEntry = db.getOldFileEntry(rightCursor.getCurrentId(), currentDirName);
                long uncSize = indexRowEntry.isBackupApiEntry() ? indexRowEntry.getOriginalFileSize() : indexRowEntry.getFileSize();
                
                if (size1 != uncSize || Long.parseLong(leftCursor.row[3]) != Long.parseLong(rightCursor.row[3])) {
                    callBack.changed(indexRowEntry, currentDirNewId);
                }
                else {
                    callBack.restingFile(indexRowEntry, currentDirNewId);
                }
            }

            // A file still in the backup list but no longer selected is reported removed under its
            // surviving directory's id.
            protected final void onRightUnique() throws IOException, IndexingException {
                IndexRowEntry iee = db.getOldFileEntry(rightCursor.getCurrentId(), currentDirName);
                callBack.removedFile(iee, currentDirNewId);
            }
        };


        new TableComparator(db) {
            protected final void onLeftUnique() throws IOException, IndexingException, BackupException, InterruptedException {
                {
                    String nameStr = PathUtils.decodeString(leftCursor.getCurrentName());
                    // A return of -1 skips the directory's files. Otherwise every non-empty
                    // selectedfiles name in it is reported added, with the full name built in SQL
                    // by prefixing the directory name.
                    int res = callBack.added(nameStr, null);
                    if (res != -1) {
                        currentDirNewId = Integer.toString(res);
                            	DatabaseIterator fileIter = db.execStep("select '" + leftCursor.getCurrentName() + "' || name as absname from selectedfiles where name<>'' and dir_id=" + leftCursor.getCurrentId());
                                try {
                                    while (fileIter.hasNext()) {
                                        String rs[] = fileIter.nextRow();
                                    	callBack.added(Database.decodeString(rs[0]), currentDirNewId);
                                    }
                                }
                                finally {
                                    fileIter.close();
                                }
                    }
                }
            }

            // The right-side name equals the left one, since the merge matched them. A stored
            // directory entry gives restingDir, and a missing one gives added. Files are merged
            // only when the returned id is not -1. The name<>'' filter leaves out the directory's
            // own row, and backuplist rows of type 4 are left out.
            protected final void onCommon() throws IOException, IndexingException, BackupException, InterruptedException {
                currentDirName = rightCursor.getCurrentName();
                IndexRowEntry dirIE = db.getOldDirEntry(rightCursor.getCurrentId(), currentDirName);
                int res;
                
                if (dirIE != null) {
                    res = callBack.restingDir(dirIE);
                }
                else {
                    res = callBack.added(PathUtils.decodeString(leftCursor.getCurrentName()), null);
                }
                
                if (res != -1) {
                    currentDirNewId = Integer.toString(res);
                    fileComp.compare("select ROWID, name, size, lastmod from selectedfiles where dir_id=" + leftCursor.getCurrentId() + " and name<>'' order by name", 
                            "select ROWID, name, uncsize, date from backuplist    where dir_id=" + rightCursor.getCurrentId() + " and type<>4 order by name");
                }
            }

            protected final void onRightUnique() throws IOException, IndexingException {
                // If the returned id is not -1, every backuplist row of the directory except type
                // 4 is loaded and reported removed under that id.
                int res = callBack.removedDir(PathUtils.decodeString(rightCursor.getCurrentName()), rightCursor.getCurrentId());

                if (res != -1) {
                	DatabaseIterator fileIter = db.execStep("select ROWID from backuplist where dir_id=" + rightCursor.getCurrentId() + " and type!=4");
                    try {
                        while (fileIter.hasNext()) {
                            IndexRowEntry iee = db.getOldFileEntry(fileIter.nextRow()[0], rightCursor.getCurrentName());
                            callBack.removedFile(iee, Integer.toString(res));
                        }
                    }
                    finally {
                        fileIter.close();
                    }
                }
            }
        }.compare(select_query_dirs, "select ROWID, dirname from backuplistdirs order by dirname");

    }


    /**
     * Both queries must return rows ascending by name in an order that agrees with
     * String.compareTo. compare advances the cursors itself after each callback, so subclasses
     * only react.
     */
    abstract static class TableComparator {
        private Thread currentThread;
        protected final Cursor leftCursor;
        protected final Cursor rightCursor;

        TableComparator(Database db) {
            // Interrupts are checked on the thread that constructed the comparator.
            this.currentThread = Thread.currentThread();
            this.leftCursor = new Cursor(db);
            this.rightCursor = new Cursor(db);
        }

        public void compare(String select_query_1, String select_query_2) throws IOException, IndexingException, BackupException, InterruptedException {
            try {
                this.leftCursor.init(select_query_1);
                this.rightCursor.init(select_query_2);
                int result;
                while (this.leftCursor.isOpen() && this.rightCursor.isOpen()) {
                    if (this.currentThread.isInterrupted()) {
                        throw new InterruptedException("interrupted during differencing");
                    }
                    // For example, left "a/" against right "b/" compares negative, so "a/" is
                    // left-only and only the left cursor moves.
                    result = this.leftCursor.getCurrentName().compareTo(this.rightCursor.getCurrentName());
                    if (result < 0) {
                        this.onLeftUnique();
                        this.leftCursor.moveNext();
                    }
                    else if (result == 0) {
                        this.onCommon();
                        this.leftCursor.moveNext();
                        this.rightCursor.moveNext();
                    }
                    else if (0 < result) {
                        this.onRightUnique();
                        this.rightCursor.moveNext();
                    }
                }
                // Whichever side still has rows is drained as unique to it.
                if (!this.leftCursor.isOpen()) {
                    while (this.rightCursor.isOpen()) {
                        this.onRightUnique();
                        this.rightCursor.moveNext();
                    }
                }
                else if (!this.rightCursor.isOpen()) {
                    while (this.leftCursor.isOpen()) {
                        this.onLeftUnique();
                        this.leftCursor.moveNext();
                    }
                }
            }
            finally {
                // The nested finally closes the right cursor even when closing the left one
                // throws.
                try {
                    this.leftCursor.close();
                }
                finally {
                    this.rightCursor.close();
                }
            }
        }

        protected abstract void onLeftUnique() throws IOException, IndexingException, BackupException, InterruptedException;

        protected abstract void onCommon() throws IOException, IndexingException, BackupException, InterruptedException;

        protected abstract void onRightUnique() throws IOException, IndexingException;
    }

    /**
     * Wraps a DatabaseIterator with a one-row lookahead; isOpen is true while a current row is
     * held.
     */
    static class Cursor {
        private DatabaseIterator dit;
        private String id = null;
        private String name = null;
        private Database db;
        protected String row[] = null;

        Cursor(Database db) {
            this.db = db;
        }

        /**
         * Closes the iterator from any earlier query first, which lets a comparator reuse its
         * cursors across compare calls.
         */
        public void init(String select_query) throws SQLiteException {
            this.close();
            this.dit = db.execStep(select_query);
            if (this.dit.hasNext()) {
                this.row = this.dit.nextRow();
                this.id = this.row[0];
                this.name = this.row[1];
            }
        }

        /**
         * At the end of the results, row, id and name become null; calling moveNext again then
         * throws NoSuchElementException.
         */
        public void moveNext() throws SQLiteException {
            if (this.row != null) {
                if (this.dit.hasNext()) {
                    this.row = this.dit.nextRow();
                    this.id = this.row[0];
                    this.name = this.row[1];
                }
                else {
                    this.row = null;
                    this.id = null;
                    this.name = null;
                }
            }
            else {
                throw new NoSuchElementException("There is no next row. The cursor is already closed.");
            }
        }

        public boolean isOpen() {
            return this.row != null;
        }

        public String getCurrentName() {
            return this.name;
        }

        public String getCurrentId() {
            return this.id;
        }

        public void close() throws SQLiteException {
            if (this.dit != null) {
                this.dit.close();
            }
        }
    }


}
