/*
 * Builds a fresh SQLite backup-list database from IndexRowEntry objects. The constructor replaces
 * the file, creates the tables and opens one transaction. write inserts a backuplist row per entry
 * and gives each distinct directory an id from an in-memory list. close inserts the directories in
 * id order and commits. The constructor must come first, then any number of writes, then close
 * once.
 */
package com.renterex.fileutils.index;

import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.Fdata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IndexDatabaseOutputStream {

    private Database newbackupdb;

    private char[] rowChars = new char[1024];
    private StringBuffer sbuf = new StringBuffer();
    private ArrayList dirs = new ArrayList();
    /**
     * The next directory id. Ids start at 1 and close inserts directories in id order, so fresh
     * backuplistdirs ROWIDs match the dir_id values the comparator queries by.
     */
    private int lastID = 1;
    private DbDirComparator comparator = new DbDirComparator();
            

    /**
     *  Creates a new backup list database at the given path, replacing any existing file.
     */
    public IndexDatabaseOutputStream(String backupdir) throws SQLiteException {
        new File(backupdir).delete();

        this.newbackupdb = new Database();
        this.newbackupdb.open(backupdir);
        // If a setup statement throws, ready stays false and the database is closed.
        boolean ready = false;
        try {
            this.newbackupdb.execRow("create table backuplist (name varchar(10), type int, uncsize int,compsize int,date int, hash varchar(10), crc int,extra varchar(10),namehash char(32),oldhash char(32),resultsize int,dir_id int)");
            this.newbackupdb.execRow("create table backuplistdirs (dirname varchar(10))");
            this.newbackupdb.execRow("create index bdir_idx on backuplist (dir_id)");
            this.newbackupdb.execRow("create index dir_nameidx on backuplistdirs (dirname)");

            this.newbackupdb.execRow("PRAGMA default_synchronous = OFF");
            this.newbackupdb.execRow("PRAGMA default_cache_size = 32000");

            // Every later insert runs inside this transaction until close issues "end".
            this.newbackupdb.execRow("begin");
            ready = true;
        }
        finally {
            if (!ready) {
                this.newbackupdb.close();
            }
        }
    }


    /**
     *  Writes a {@link IndexRowEntry} to the backup list database.
     */
    public void write(IndexRowEntry e) throws SQLiteException {
        // Directory entries key on their own name and store an empty file name; other entries key
        // on their parent and store only their last name part.
        this.sbuf.setLength(0);
        String dirname;
        
        // TYPE_DIR rows are directories: the name is the directory itself and the stored file name
        // is empty.
        if (e.getType() == IndexRowEntry.TYPE_DIR) {
            dirname = PathUtils.encodeString(e.getName());
        }
        else {
            dirname = PathUtils.encodeString(Fdata.getParent(e.getName()));
        }
        // Appending a missing separator makes "docs" and "docs" plus a separator the same key.
        if (dirname.charAt(dirname.length() - 1) != File.separatorChar) {
            dirname += File.separatorChar;
        }

        // For example, key "b/" among "a/" and "c/" returns -2, so a new DbDir is inserted at
        // position 1 with the next id and the list stays sorted by name.
        int dir_pos = Collections.binarySearch(this.dirs, dirname, this.comparator);
        int dirid;
        if (dir_pos < 0) {
            dir_pos = -dir_pos -1;
            dirid = this.lastID;
            this.dirs.add(dir_pos, new DbDir(dirname, this.lastID++));
        }
        else {
            dirid = ((DbDir) this.dirs.get(dir_pos)).dir_id;
        }

        String filename;
        if (e.getType() == IndexRowEntry.TYPE_DIR) {
            filename = "";
        }
        else {
            filename = PathUtils.encodeString(Fdata.getFileName(e.getName()));
        }
        
        // The date is stored in whole seconds: 1234567 ms becomes 1234, which DatabaseConverter
        // reads back as 1234000.
        this.sbuf.append("insert into backuplist (name,type,uncsize,compsize,resultsize,date,hash,crc,dir_id,extra,namehash,oldhash) values('");
        this.sbuf.append(filename).append("',");
        this.sbuf.append(e.getType()).append(",");
        this.sbuf.append(e.getUncompressedSize()).append(",");
        this.sbuf.append(e.getCompressedSize()).append(",");
        this.sbuf.append(e.resultSize).append(",");
        this.sbuf.append(e.getDate() / 1000).append(",'");
        HexConvert.BinToHex(e.getHash(), this.rowChars);
        this.sbuf.append(this.rowChars, 0, 32).append("',");
        this.sbuf.append(e.getCRC());

        this.sbuf.append(",").append(dirid);

        if (e.getExtra() != null) {
            int extlength = e.getExtra().length*2;

            // Grows rowChars to two hex characters per byte, so a 600-byte extra needs 1200.
            if (this.rowChars.length < extlength) {
                this.rowChars = new char[extlength];
            }
            HexConvert.BinToHex(e.getExtra(), this.rowChars);
            this.sbuf.append(",'").append(this.rowChars, 0, extlength).append("','");
        }
        else {
            this.sbuf.append(",NULL,'");
        }

        HexConvert.BinToHex(e.getNameHash(), this.rowChars);
        this.sbuf.append(this.rowChars, 0, 32);

        if (e.oldHash == null) {
            this.sbuf.append("',NULL)");
        }
        else {
            HexConvert.BinToHex(e.oldHash, this.rowChars);
            this.sbuf.append("','").append(this.rowChars, 0, 32).append("')");
        }

        this.newbackupdb.execRow(this.sbuf.toString());
    }


    /**
     *  Writes the collected directories and then closes the backup list database.
     */
    public void close() throws SQLiteException {
        try {
            // Re-sorts by id, so directories are inserted in the order their ids were handed out.
            Collections.sort(this.dirs, new DbDirRowIDComparator());
            for (int i = 0, l = this.dirs.size(); i < l; i++) {
                this.sbuf.setLength(0);
                this.sbuf.append("insert into backuplistdirs values('").append(((DbDir) this.dirs.get(i)).name).append("')");
                this.newbackupdb.execRow(this.sbuf.toString());
            }
            this.newbackupdb.execRow("end");
        }
        finally {
            // Runs even if an insert or the commit fails; dirs is then null, so write and close
            // cannot be used again.
            this.dirs = null;
            this.newbackupdb.close();            
        }
    }


    private static class DbDirRowIDComparator implements Comparator {
        public final int compare(Object o1, Object o2) {
            if (((DbDir) o1).dir_id < ((DbDir) o2).dir_id) {
                return -1;
            }
            else if (((DbDir) o1).dir_id > ((DbDir) o2).dir_id) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Compares a list element's name with a String key, since Collections.binarySearch passes the
     * element first and the key second.
     */
    private static class DbDirComparator implements Comparator {
        public final int compare(Object o1, Object o2) {
            return ((DbDir) o1).name.compareTo((String) o2);
        }
    }

    private static class DbDir {
        String name;
        int dir_id;

        public DbDir(String name, int dir_id) {
            this.name = name;
            this.dir_id = dir_id;
        }
    }
}
