/*
 * Keeps a SQLite index of backed-up files and of the files picked for the next backup. The storage
 * tables backuplist and backuplistdirs, with their indexes, hold finished backup entries. The
 * processing tables selectedfiles and selecteddirs hold the current selection, and txlist and
 * errorlist hold transfer results. The setState methods create and drop these entities and swap
 * the database files, and they need to be called in order. The add methods insert entries into the
 * attached newdatabase and also pass each one to an IndexFileWriter. Inner iterator classes wrap
 * execStep cursors and parse their string rows. The scratch buffers sbuf, rowChars, rowBytes,
 * extraBuf and hexHash are shared by every method that uses them.
 */
package com.renterex.fileutils.index;

import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.DatabaseIterator;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.HexConvert;
import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.IndexingListener;
import com.renterex.fileutils.Logger;
import com.renterex.gui.ProgressIndicator;
import com.renterex.gui.Splash;
import com.renterex.shared.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renterex.lbp.AbstractBackupClient;

/**
 * The database is set in one of several states. The state is defined 
 * by the presence of tables in the database. Actual data does not influence 
 * the state.
 * <ul>
 * <li/><b>State 0</b> is the inactive state. The storage tables are present in 
 * the old database, the processing tables are dropped and newbackuplist.db is 
 * deleted.
 * <li/><b>State 1</b> has the storage tables created in the new database and 
 * the processing tables created in the old database.
 * <li/><b>State 2</b> has the old database opened with the new database 
 * attached.
 * <li/><b>State 3</b> means that the new database is opened with freshly 
 * created txlist and errorlist tables.
 * <li/><b>State 4</b> replaces the old database with the new one and drops 
 * txlist and errorlist from it.
 * </ul> 
 *
 */
public class IndexDatabase extends Database implements IndexModel {
    /**
     * The string that allows for selecting all index fields from an entity.
     */
    private static final String INDEX_ROW_ENTRY_FIELDS_STR = "name, type,uncsize,compsize,resultsize,date,hash,crc,extra,namehash,oldhash"; 

    // directory entries (type 4) are left out unless includeDirs is set
    public IndexRowEntryIterator getIndexRowEntryIterator(int fdir_id, String dirName, boolean includeDirs) throws SQLiteException {
        // The directory name is quoted as a literal and joined to name, so column 0 is the full
        // path. The other columns follow INDEX_ROW_ENTRY_FIELDS_STR, which is the order
        // IndexIterator4DB2.next reads: type at 1, sizes at 2 and 3, resultsize at 4, date at 5,
        // hash at 6, crc at 7, extra at 8, namehash at 9 and oldhash at 10.
        return new IndexIterator4DB2("select " + 
            "'" + Database.encodeString(dirName) + "' || " + INDEX_ROW_ENTRY_FIELDS_STR + " from backuplist where dir_id = " +
            fdir_id + (includeDirs ? "" : " and type != 4"));  
    }
    
//misc.
    public void setLogger(Logger logger) {
        // Most uses check the logger for null. rebuildIndex calls it without a check, so a logger
        // has to be set before that method runs.
        this.logger = logger;
    }
    
    public void setProgress(ProgressIndicator progress) {
        this.progress = progress;
    }
    
    public void setIndexFileWriter(IndexFileWriter idxWriter) {
        // Needs to be set before addDirEntry or addFileEntry, because both call writeEntry on it
        // after their insert.
        this.idxWriter = idxWriter;
    }

//constructors and setup
    private final Table TBL_SelectedFiles =  new Table("selectedfiles","(name varchar(20),size integer,lastmod long,dir_id integer, constraint unique_file unique (name,dir_id))");
    /**
     * dirname is unique, and addDir relies on the failing insert to find the ROWID of a directory
     * that is already listed.
     */
    private final Table TBL_SelectedDirs = new Table("selecteddirs","(dirname varchar(20) unique)");
    /**
     * date holds seconds. hash, namehash and oldhash hold 32 hex characters, which decode to 16
     * bytes. dir_id is the ROWID of the matching backuplistdirs row.
     */
    private final Table TBL_BackupList = new Table("backuplist","(name varchar(20), type int, uncsize int,compsize int,date int, hash varchar(10), crc int,extra varchar(10),namehash char(32),oldhash char(32),resultsize int,dir_id int,constraint un unique (name,dir_id))");
    private final Table TBL_BackupListDirs = new Table("backuplistdirs","(dirname varchar(20) unique)");
    
    /**
     * Each index is built through its table's createIndexObject, so that create() can name the
     * table it belongs to.
     */
    private final Index IDX_SelectedDirId = TBL_SelectedFiles.createIndexObject("sdirid_idx","dir_id");
    private final Index IDX_SelectedNames = TBL_SelectedFiles.createIndexObject("sname_idx","name");
    private final Index IDX_SelectedDates = TBL_SelectedFiles.createIndexObject("sdate_idx","lastmod");
    private final Index IDX_BLNameHash = TBL_BackupList.createIndexObject("namehashidx","namehash");
    private final Index IDX_BLDirId = TBL_BackupList.createIndexObject("bdir_idx","dir_id");
    private final Index IDX_BLName = TBL_BackupList.createIndexObject("nameidx","name");
    /**
     * The constructor fills this array with the tables first and their indexes after. create()
     * runs in array order, so each index's table already exists when the index is created.
     */
    private Entity [] storageEntities = new Entity[5];
    private Entity [] processingEntities = new Entity[5];
    private Entity [] allEntities = new Entity[storageEntities.length + processingEntities.length];
    
    /**
     * Receives the decoded extra bytes in IndexIterator4DB2 and getOldEntry. toBytes grows it when
     * a hex string is longer than the buffer.
     */
    private byte[] extraBuf = new byte[1024];
    /**
     * toBytes copies hex characters into rowChars and then, one byte per char, into rowBytes.
     * addDirEntry and addFileEntry also use rowChars as the target for BinToHex.
     */
    private byte[] rowBytes = new byte[1024];
    private char[] rowChars = new char[1024];
    /**
     * Holds exactly 32 characters, the hex form of a 16-byte hash. new String(hexHash) always
     * takes all 32 of them.
     */
    private char[] hexHash = new char[32];
    /**
     * Final, so setSelectionStats copies fields into it instead of replacing it. A reference
     * returned earlier by getSelectionStats therefore sees later updates.
     */
    private final SelectionStats stats = new SelectionStats();
    /**
     * Reused by addDirEntry and addFileEntry, each of which clears it with setLength(0) before
     * building its statement.
     */
    private StringBuffer sbuf = new StringBuffer();
    private Logger logger;
    private ProgressIndicator progress;
    private IndexFileWriter idxWriter;
    private List listeners = new ArrayList();
    /**
     * Path of the database opened last, updated by every open method. The iterators report it
     * through getIteratorName, and migrateIndexFile writes its output to this path.
     */
    private String currentDbName = Files.getFileName(40);
    
    
    /**
     * Fills the two entity arrays, copies them into allEntities, and sets the temporary directory
     * for the database.
     */
    public IndexDatabase() {
        storageEntities[0] = TBL_BackupList;
        storageEntities[1] = TBL_BackupListDirs;
        storageEntities[2] = IDX_BLNameHash;
        storageEntities[3] = IDX_BLDirId;
        storageEntities[4] = IDX_BLName;
        processingEntities[0] = TBL_SelectedFiles;
        processingEntities[1] = TBL_SelectedDirs;
        processingEntities[2] = IDX_SelectedDirId;
        processingEntities[3] = IDX_SelectedNames;
        processingEntities[4] = IDX_SelectedDates;
        
        // allEntities holds the storage entities first and the processing entities after them.
        System.arraycopy(storageEntities,0,allEntities,0,storageEntities.length);
        System.arraycopy(processingEntities,0,allEntities,storageEntities.length,processingEntities.length);
        
        // The temporary directory comes from the user setting and falls back to the backup
        // directory. It is created if missing and handed to setTempDir before any database is
        // opened.
        String tmpDirName = BackupCoreFactory.getUserSettings().getString("backup.tobackup.dir");
        if (tmpDirName == null)
            tmpDirName = Files.getFile(Files.BACKUP_DIR).getAbsolutePath();
        File tmpDir = new File(tmpDirName);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        
        setTempDir(tmpDir.getAbsolutePath());
    }

    /**
     * Reads txlist rows selected as hash, pos, size. pos and size go through guardLongParsing, so
     * a value such as "12.0" is read as 12.
     */
    public class TxIterator4DB extends SQLiteIterator implements TxIterator {

        TxIterator4DB(String stm) throws SQLiteException {
            super(stm);

        }
        public String getCurrentHash() throws IndexingException {
            return currentRow[0];
        }
        public long getCurrentPos() throws IndexingException {
            return guardLongParsing(currentRow[1]);
        }
        public long getCurrentSize() throws IndexingException {
            return guardLongParsing(currentRow[2]);
		}

		public int getCurrentId() throws IndexingException {
			return Integer.parseInt(currentRow[0]);
		}

		public String getCurrentName() throws IndexingException {
			return PathUtils.decodeString(currentRow[1]);
		}

		public Object getValue(String key) throws IndexingException {
			return null;
		}
    }
    
    /**
     * Base cursor. The query runs at construction through execStep. next() advances and stores the
     * row in currentRow, which every subclass accessor reads, so accessors only give values after
     * next() has been called. hasCurrent is false until the first next().
     */
    public class SQLiteIterator implements IndexIterator {
        DatabaseIterator dit;
        String[] currentRow; 
        
        public SQLiteIterator(String stat) throws SQLiteException {
            dit = execStep(stat);
        }
		public boolean hasCurrent() {
			return currentRow != null;
		}
		public boolean hasNext() {
			return dit.hasNext();
		}
		public Object next() {
			currentRow = dit.nextRow();
			return currentRow;
		}
		public void remove() {
			throw new RuntimeException("remove not implemented");
		}
        /**
         * Releases the underlying DatabaseIterator. Callers close each iterator when they are done
         * with it.
         */
        public void close() throws IndexingException {
            dit.close();
        }
    }
    

    /**
     * Column layout from getBackupListIterator: 0 full path, 1 type, 2 namehash, 3 date, 4
     * resultsize, 5 uncsize. getDate returns the stored seconds as they are, without the factor of
     * 1000 that the entry readers apply.
     */
    public class BackupListIterator4DB extends SQLiteIterator implements BackupListIterator {
        BackupListIterator4DB(String query) throws SQLiteException {
            super(query);
        }
        public String getIteratorName() {
            return currentDbName;
        }
		public int getCurrentId() throws IndexingException {
			throw new IndexingException("The rowid is not part of this query");
		}
		public String getCurrentName() {
			return currentRow[0];
		}
		public Object getValue(String key) throws IndexingException {
			throw new IndexingException("This iterator does not return generic values");
		}
        public long getDate() throws IndexingException {
            return Long.parseLong(currentRow[3]);
        }
        
        public String getName() throws IndexingException {
            return currentRow[0];
        }
        
        public String getNameHash() throws IndexingException {
            return currentRow[2];
        }
        
        public long getResultSize() throws IndexingException {
            return Long.parseLong(currentRow[4]);
        }
        
        public byte getType() throws IndexingException {
            return Byte.parseByte(currentRow[1]);
        }
        
        public long getUncompressedSize() throws IndexingException {
            return Long.parseLong(currentRow[5]);
        }
    }


    /**
     * Every query given to this iterator selects rowid first and a name second. next() returns the
     * decoded name instead of the raw row, and getCurrentId parses the rowid.
     */
    public class NameIterator4DB extends SQLiteIterator implements NameIterator {
        NameIterator4DB(String query) throws SQLiteException {
            super(query);
        }
        public Object next() {
			super.next();
            return getCurrentName();
        }
        public String getIteratorName() {
            return currentDbName;
        }
		public int getCurrentId() throws IndexingException {
			return Integer.parseInt(currentRow[0]);
		}  
		public String getCurrentName() {
			return PathUtils.decodeString(currentRow[1]);
		}  
		public Object getValue(String key) throws IndexingException {
			return null; 
		}		
    }
    
    /**
     * Reads errorlist rows, which have a single hash column.
     */
    public class ErrorListIterator4DB extends SQLiteIterator implements ErrorListIterator {
        public ErrorListIterator4DB(String stm) throws SQLiteException {
            super(stm);
            
        }
        public String getHash() throws IndexingException {
            return currentRow[0];
        }
    }
    
    
    /**
     * The name is used both for the create and drop statements and for the sqlite_master lookup.
     * sqlite_master lists tables and indexes alike, so exists() works for both subclasses.
     */
    private abstract class Entity {
        String name;
        String defData;
        
        Entity(String name, String defData) {
            this.name = name;
            this.defData = defData;
        }
        abstract void create() throws SQLiteException;
        abstract void drop() throws SQLiteException;
        boolean exists() throws SQLiteException {
            // The lookup is by name only, in the sqlite_master of the database that is open, so it
            // returns true if any entry with that name exists.
            return execRow("select name from sqlite_master where name='" + name + "'") != null;
        }

        /**
         * Drops the entity if it exists and then recreates it, so any data in a table is lost.
         */
        void ensurePresentAndEmpty() throws SQLiteException {
            dropSafely();
            create();
        }
        
        /**
         * Returns true only when the entity was missing and has now been created.
         */
        boolean ensurePresent() throws SQLiteException {
            if (!exists()) {
                create();
                return true;
            }
            return false;
        }
        
        /**
         * Returns true only when the entity existed and was dropped. Calling it on a missing
         * entity does nothing.
         */
        boolean dropSafely() throws SQLiteException {
            if (exists()) {
                drop();
                return true;
            }
            return false;
        }
    }
    
    private class Table extends Entity{
        
        Table(String name, String defData) {
            super(name,defData);
        }
        void create() throws SQLiteException {
            // defData holds the parenthesised column list and constraints, which are appended
            // after the table name.
            StringBuffer exStr = new StringBuffer("create table ").append(name).append(" ").append(defData);
            exec(exStr);
        }
        
        void drop() throws SQLiteException {
            exec("drop table " + name);
        }
        
        
        Index createIndexObject(String IDX_name, String cols) {
            return new Index(IDX_name,this,cols);
        }
        
        /**
         * The values are inserted as given, so the caller quotes and encodes them. A row that
         * breaks a unique constraint is skipped without an error.
         */
        void insertOrIgnore(StringBuffer values) throws SQLiteException {
            StringBuffer linebuf = new StringBuffer("insert or ignore into ");
            linebuf.append(name).append(" values(").append(values.toString()).append(")");
            exec(linebuf);
        }
        
        void deleteFromWhere(StringBuffer where) throws SQLiteException {
            StringBuffer linebuf = new StringBuffer("delete from ").append(name).append(" where ").append(where.toString());
            exec(linebuf);
        }
        
        void clear() throws SQLiteException {
            exec("delete from " + name);
        }
    }
    
    /**
     * For an index, defData holds the comma-separated column list that goes inside the parentheses
     * of create index.
     */
    private class Index extends Entity{ 
        Table onTable;
        Index(String name, Table onTable, String cols) {
            super(name,cols);
            this.onTable = onTable;
        }
        void create() throws SQLiteException {
            StringBuffer linebuf = new StringBuffer("create index ").append(name).append(" on ").append(onTable.name).append("(").append(defData).append(")");
            exec(linebuf);
        }
        void drop() throws SQLiteException {
            exec("drop index " + name);
        }
    }    
    
    
    class IndexIterator4DB implements IndexRowEntryIterator {
        DatabaseIterator dit;
        String[] row;
        
        IndexIterator4DB(String stat) throws SQLiteException {
            dit = execStep(stat);
        }
        
        public boolean hasNext() {
            return dit.hasNext();
        }
        /**
         * Expected columns: 1 name, 2 type, 3 uncsize, 4 compsize, 5 date in seconds, 6 hash, 7
         * namehash, 8 resultsize. Column 0 is not read.
         */
        public Object next() {
            row = dit.nextRow();
            
            IndexRowEntry row1 = new IndexRowEntry(Byte.parseByte(row[2]));
            row1.setName(PathUtils.decodeString(row[1]));
            row1.setUncompressedSize(Long.parseLong(row[3]));
            row1.setCompressedSize(Long.parseLong(row[4]));
            // Converts the stored seconds to milliseconds, so 1500 becomes 1500000.
            row1.setDate(1000L * Long.parseLong(row[5]));
            byte[] hash = new byte[16];
            // The 32 hex characters of the hash decode into the 16-byte array.
            HexConvert.HexToBin(row[6].getBytes(),hash);
            row1.setHash(hash);
            byte[] namehash = new byte[16];
            HexConvert.HexToBin(row[7].getBytes(),namehash);
            row1.setNameHash(namehash);
            row1.resultSize = Long.parseLong(row[8]);
            // Clears the cells of the fetched array once the entry has been built, so the iterator
            // no longer holds those strings.
            flushRow();
            return row1;
        }
        
        private void flushRow() {
            if (row != null) {
                for(int i=0;i<row.length;i++) {
                    row[i] = null;
                }
            }
        }
        public void remove() {
            
        }
        public void close() throws SQLiteException {
            dit.close();
        }
    }
    
    /**
     * Column layout, matching INDEX_ROW_ENTRY_FIELDS_STR and getFilesFromNewDb: 0 full name, 1
     * type, 2 uncsize, 3 compsize, 4 resultsize, 5 date, 6 hash, 7 crc, 8 extra, 9 namehash, 10
     * oldhash. extra and oldhash may be NULL.
     */
    class IndexIterator4DB2 implements IndexRowEntryIterator {
        DatabaseIterator dit;
        String[] row;
        
        IndexIterator4DB2(String stat) throws SQLiteException {
            dit = execStep(stat);
        }
        
        public boolean hasNext() {
            return dit.hasNext();
        }
        public Object next() {
            row = dit.nextRow();
            
            IndexRowEntry row1 = new IndexRowEntry(Byte.parseByte(row[1]));
            // The unqualified decodeString resolves to the enclosing Database's method, which
            // pairs with the Database.encodeString used in getIndexRowEntryIterator.
            row1.setName(decodeString(row[0]));
            row1.setUncompressedSize(Long.parseLong(row[2]));
            row1.setCompressedSize(Long.parseLong(row[3]));
            row1.resultSize = Long.parseLong(row[4]);
            row1.setDate(1000L * Long.parseLong(row[5]));
            byte[] buf = new byte[16];
            HexConvert.HexToBin(row[6].getBytes(),buf);
            row1.setHash(buf);
            
            row1.setCRC(Integer.parseInt(row[7]));
            // extra is hex text. toBytes first makes sure rowBytes and extraBuf are large enough,
            // and then the hex is decoded into the shared extraBuf. For example, 8 hex characters
            // give 4 bytes, passed with length 8/2.
            if (row[8] != null) {
                toBytes(row[8]);
                HexConvert.HexToBin(rowBytes,row[8].length(),extraBuf);
                row1.setExtra(extraBuf,row[8].length()/2);
            }
            buf = new byte[16];
            HexConvert.HexToBin(row[9].getBytes(),buf);
            row1.setNameHash(buf);
            
            // oldhash stays null on the entry when the column is NULL.
            if (row[10] != null) {
                buf = new byte[16];
                HexConvert.HexToBin(row[10].getBytes(),buf);
                row1.oldHash = buf;
            }
            flushRow();
            return row1;
        }
        
        private void flushRow() {
            if (row != null) {
                for(int i=0;i<row.length;i++) {
                    row[i] = null;
                }
            }
        }
        public void remove() {
            
        }
        public void close() throws SQLiteException {
            dit.close();
        }
    }
    
    /**
     * If either char or byte buffer is shorter than the string, both are grown to twice its
     * length, so a 1500-character string gives 3000-element buffers. extraBuf only needs half the
     * length, but it is grown to the full length. The byte cast keeps the low 8 bits of each char,
     * which preserves hex digits.
     */
    private final void toBytes(String str) {
        int length = str.length();
        if (rowChars.length < length || rowBytes.length < length) {
            rowChars = new char[length << 1];
            rowBytes = new byte[rowChars.length];
        }
        if (extraBuf.length < length) {
            extraBuf = new byte[length];
        }
        str.getChars(0,length,rowChars,0);
        for(int i=0;i<length;i++) {
            rowBytes[i] = (byte)rowChars[i];
        }
        
    }

        
//queries
    
    public void addIndexingListener(IndexingListener lst) {
        listeners.add(lst);
    }
    
    public boolean removeIndexingListener(IndexingListener lst) {
        return listeners.remove(lst);
    }
    
    /**
     * Only an IndexingException from the comparator is logged and wrapped in a BackupException.
     * IOException and InterruptedException pass through unchanged.
     */
    public void calculateDifferences(com.renterex.fileutils.FileHandler ref) throws com.renterex.fileutils.BackupException, java.io.IOException, InterruptedException {
        try {
            new IndexDatabaseComparator().process(this,ref);
        } catch (IndexingException e) {
            if (logger != null)
                logger.logError("Could not calculate differences between new and previous backup sets:" + e.getMessage(),e);
            throw new com.renterex.fileutils.BackupException("Could not calculate differences between new and previous backup sets",e);
        }
    }
    
    /**
     * Returns -1 when no row matches. addDir stores names with a trailing separator appended,
     * while this lookup uses the name exactly as given, so a caller looking up an addDir entry has
     * to include that separator.
     */
    public int querySelectionDir(String name) throws com.jalvelio.sqlite.SQLiteException {
        String[] dirrow = execRow("select ROWID from selecteddirs where dirname='" + PathUtils.encodeString(name) + "'");
        if (dirrow == null) {
            return -1;
        } else {
            return Integer.parseInt(dirrow[0]);
        }
    }
    
    /**
     * Returns -1 when there is no selectedfiles row with this name under the given directory
     * ROWID.
     */
    public int querySelectionFile(String fname, int dir_id) throws com.jalvelio.sqlite.SQLiteException {
        String[] filrow = execRow("select ROWID from selectedfiles where dir_id=" + dir_id + " and name='" + PathUtils.encodeString(fname) + "'");
        if (filrow == null) {
            return -1;
        } else {
            return Integer.parseInt(filrow[0]);
        }
    }
    
    /**
     * Needs newdatabase to be attached, which happens in state 2. The directory path goes into
     * backuplistdirs, and its ROWID becomes the dir_id of a backuplist row with an empty name. The
     * returned dirid is what addFileEntry expects for the files in that directory.
     */
    public int addDirEntry(IndexRowEntry ire) throws com.jalvelio.sqlite.SQLiteException, java.io.IOException {
        if (ire.getType() != IndexRowEntry.TYPE_DIR) {
            throw new SQLiteException("entry must be a directory entry");
        }
        sbuf.setLength(0);
        
        String newName = PathUtils.encodeString(ire.getName());
        // A trailing separator makes dirname || name produce a path. For example, "/data" is
        // stored as "/data/", so file "x" later joins to "/data/x".
        if (newName.charAt(newName.length()-1) != File.separatorChar) {
            newName = newName + File.separatorChar;
        } 
        sbuf.append("insert into newdatabase.backuplistdirs values('").append(newName).append("')");
        execRow(sbuf.toString());
        // Read right after the insert into backuplistdirs, before the backuplist insert below
        // changes the last ROWID.
        int dirid = lastROWID();
        
        sbuf.setLength(0);
        sbuf.append("insert into newdatabase.backuplist (name,type,uncsize,compsize,resultsize,date,hash,crc,dir_id,extra,namehash,oldhash) values(");
        sbuf.append("'',");//the directory name itself is kept in backuplistdirs
        sbuf.append(ire.getType()).append(",");
        sbuf.append(ire.getUncompressedSize()).append(",");
        sbuf.append(ire.getCompressedSize()).append(",");
        sbuf.append(ire.resultSize).append(",");
        // Milliseconds become seconds through integer division, so 1234567 is stored as 1234.
        sbuf.append(ire.getDate()/1000).append(",");
        
        sbuf.append("'");
        // BinToHex writes 32 hex characters for the 16-byte hash. Only those 32 are appended,
        // because rowChars may be larger.
        HexConvert.BinToHex(ire.getHash(),rowChars);
        sbuf.append(rowChars,0,32);
        sbuf.append("',");
        
        sbuf.append(ire.getCRC());
        sbuf.append(",").append(dirid);
        // extra is stored as 2 hex characters per byte, and rowChars grows when needed, so 40
        // bytes need 80 chars. Both branches end by opening the quoted namehash literal that comes
        // next.
        if (ire.getExtra() != null) {
            if (rowChars.length < ire.getExtra().length * 2) {
                rowChars = new char[ire.getExtra().length*2];
            }
            HexConvert.BinToHex(ire.getExtra(),rowChars);
            sbuf.append(",'").append(rowChars,0,ire.getExtra().length*2).append("'");
            sbuf.append(",'");
        } else {
            sbuf.append(",NULL,'");
        }
        HexConvert.BinToHex(ire.getNameHash(),rowChars);
        sbuf.append(rowChars,0,32);
        // oldhash closes the namehash literal and adds its own quoted value, or NULL when it is
        // absent.
        if (ire.oldHash != null) {
            HexConvert.BinToHex(ire.oldHash,rowChars);
            sbuf.append("','");
            sbuf.append(rowChars,0,32).append("')");
        } else {
            sbuf.append("',NULL)");
        }
        
        execRow(sbuf.toString());

        // The writer is only reached after the insert succeeded. An exception from execRow leaves
        // the writer untouched.
        idxWriter.writeEntry(ire);
        
        return dirid;
    }

    /**
     * Only the file-name part of the entry's name is stored. Its directory comes from dir_id,
     * which is inserted unquoted, so it has to be a numeric ROWID such as the one addDirEntry
     * returns.
     */
    public void addFileEntry(IndexRowEntry ire, String dir_id) throws com.jalvelio.sqlite.SQLiteException, java.io.IOException {
        if (ire.getType() == IndexRowEntry.TYPE_DIR) {
            throw new SQLiteException("entry cannot be a directory entry");
        }
        sbuf.setLength(0);
        sbuf.append("insert into newdatabase.backuplist (name,type,uncsize,compsize,resultsize,date,hash,crc,dir_id,extra,namehash,oldhash) values('");
        sbuf.append(PathUtils.encodeString(com.renterex.fileutils.Fdata.getFileName(ire.getName()))).append("',");
        sbuf.append(ire.getType()).append(",");
        sbuf.append(ire.getUncompressedSize()).append(",");
        sbuf.append(ire.getCompressedSize()).append(",");
        sbuf.append(ire.resultSize).append(",");
        sbuf.append(ire.getDate()/1000).append(",");
        
        sbuf.append("'");
        HexConvert.BinToHex(ire.getHash(),rowChars);
        sbuf.append(rowChars,0,32);
        sbuf.append("',");
        
        sbuf.append(ire.getCRC());
        sbuf.append(",").append(dir_id);
        if (ire.getExtra() != null) {
            if (rowChars.length < ire.getExtra().length * 2) {
                rowChars = new char[ire.getExtra().length*2];
            }
            HexConvert.BinToHex(ire.getExtra(),rowChars);
            sbuf.append(",'").append(rowChars,0,ire.getExtra().length*2).append("'");
            sbuf.append(",'");
        } else {
            sbuf.append(",NULL,'");
        }
        HexConvert.BinToHex(ire.getNameHash(),rowChars);
        sbuf.append(rowChars,0,32);
        if (ire.oldHash != null) {
            HexConvert.BinToHex(ire.oldHash,rowChars);
            sbuf.append("','");
            sbuf.append(rowChars,0,32).append("')");
        } else {
            sbuf.append("',NULL)");
        }
        
        execRow(sbuf.toString());

        idxWriter.writeEntry(ire);
    }
    
    
    /**
     * Needs the errorlist table, which setState3 creates. The hash is stored as the 32 hex
     * characters in hexHash.
     */
    public void addErrorEntry(com.renterex.fileutils.HashFileEntry hfe) throws IndexingException {
        HexConvert.BinToHex(hfe.getHash(),hexHash);
        execRow("insert into errorlist values ('" + new String(hexHash) + "')");
    }
    
    /**
     * Needs the txlist table from setState3. txlist declares hash unique, so a second entry with
     * the same hash breaks the constraint.
     */
    public void addTxEntry(com.renterex.fileutils.HashFileEntry hfe) throws IndexingException {
        HexConvert.BinToHex(hfe.getHash(),hexHash);
        execRow("insert into txlist values ('" + new String(hexHash) + "'," + hfe.getPos() + "," + hfe.getSize() + ")");
    }
    
    /**
     * begin and end bracket a batch of statements, so the add methods between them run in one
     * transaction.
     */
    public void beginTransaction() throws SQLiteException {
        execRow("begin");
    }
    
    public void endTransaction() throws SQLiteException, IOException {
        execRow("end");
    }
    
    /**
     * Attaches under the alias newdatabase, which addDirEntry, addFileEntry and getFilesFromNewDb
     * use to name their tables.
     */
    public void attachNewDb() throws SQLiteException {
        execRow("attach database '" + Files.getFileName(41) + "' as newdatabase");
    }
    
    public void open() throws SQLiteException {
        openOldIndex();
    }
	
	/**
	 * Creates the parent directories of the target file before opening, and records the location
	 * in currentDbName.
	 */
	public void open(String location) throws SQLiteException {
		currentDbName = location;
        File target = new File(location);
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
		super.open(location);
    }
    
    public void openNewIndex() throws SQLiteException {
		currentDbName = Files.getFileName(41);
        open(Files.getFileName(41),0);
        setStandardPragmas();
    }
    
    public void openOldIndex() throws SQLiteException {
		currentDbName = Files.getFileName(40);
        open(Files.getFileName(40),0);
        setStandardPragmas();
    }
    
    public void shutdown() throws com.renterex.fileutils.index.IndexingException {
        close();
    }
    
    /**
     * Archives are named by id plus ".db" in the DB directory, so id 42 maps to 42.db.
     */
    public boolean archiveExists(long id) {
        File target = new File(Files.getFile(Files.DB_DIR),id + ".db");
        return target.exists();
    }
    
    public String getArchiveName(long id) {
        File archive = new File(Files.getFile(Files.DB_DIR),id + ".db");
        return archive.getAbsolutePath();
    }
    
    /**
     * The modification time of the old index database, in milliseconds, is used as the last backup
     * date. The result is -1 when that file does not exist.
     */
    public long getLastBackupDate() {
        File index = Files.getFile(Files.OLD_INDEX_DATABASE);
        if (!index.exists())
            return -1;

        return index.lastModified();
    }
    
    /**
     * Closes the database and writes every entry from the iterator into the file at currentDbName
     * through an IndexDatabaseOutputStream. The loop checks for an interrupt between entries and
     * throws InterruptedException if one is seen. The file is deleted when the method fails, and
     * deleteOnExit marks it for deletion at JVM exit even when it succeeds. The returned path is
     * meant for rebuildIndex.
     */
    public String migrateIndexFile(java.util.Iterator historyIt) throws IndexingException, InterruptedException, java.io.IOException {
        close();
        File tmpFile = new File(currentDbName);
        tmpFile.deleteOnExit();
        boolean success = false;
        try {
            String tmpFilNameStr = tmpFile.getAbsolutePath();
            IndexDatabaseOutputStream ids = new IndexDatabaseOutputStream(tmpFilNameStr);
            Thread currentThread = Thread.currentThread();
            try {
                // isInterrupted does not clear the flag, so the check after the loop still sees an
                // interrupt that ended it.
                while (historyIt.hasNext()  && !currentThread.isInterrupted()) {
                    ids.write((IndexRowEntry)historyIt.next());
                }
                if (currentThread.isInterrupted()) {
                    throw new InterruptedException(AbstractBackupClient.INTERRUPTED_STR);
                }
                if (logger != null)
                    logger.prlog("Completing conversion process...");
            } finally {
                ids.close();
            }
            success = true;
        } finally {
            if (!success) {
                tmpFile.delete();
            }
        }
        return currentDbName;
    }
    
    /**
     * Replaces the old index database with the given file by deleting the old one and renaming the
     * new one. Failures are only logged as warnings.
     */
    public void rebuildIndex(String newName) {
        File newIndex = new File(newName);
        File oldDatabase = Files.getFile(Files.OLD_INDEX_DATABASE);
        if (!oldDatabase.delete())
            logger.logWarning("Failed to delete old index database (" + oldDatabase + ")");
        if (!newIndex.renameTo(oldDatabase)) {
            logger.logWarning("Failed to rename retrieved database (" + newIndex + ") to backup database (" + oldDatabase + ")");
        }
        
    }
    
    private long guardLongParsing(String toParse) {
        // a sum may come back with a fractional part; only the integral part is parsed
        if (toParse.indexOf(".") > -1) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.logWarning("Encountered non-integral sum result: " + toParse);
            }
            // Everything from the dot on is cut off, so "2048.0" is parsed as 2048.
            toParse = toParse.substring(0,toParse.indexOf("."));
        }
        return Long.parseLong(toParse);
    }
    
    /**
     * The directory rows added by addDir have size 0, so they do not change the sum.
     */
    public long getSelectionSize() throws SQLiteException {
        return guardLongParsing(execRow("select sum(size) from selectedfiles")[0]);
    }
    
    public long getBackupSize() throws SQLiteException {
        return guardLongParsing(execRow("select sum(size) from txlist")[0]);
    }
    
    

    /**
     * Creates the storage entities in the open database without checking whether they exist, so it
     * fails if any of them is already there.
     */
    public void makeBasicTables() throws SQLiteException {
        for(int i=0;i<storageEntities.length;i++) {
            storageEntities[i].create(); 
        }
    }
    
     /**
      * Deletes the index file and the old index database, then resets to state 0. When the first
      * delete succeeds, the migrate step inside setState0 finds no file to convert. A failing
      * reset is thrown when l is null and only logged as a warning otherwise.
      */
     public void deleteCache(Logger l) throws IndexingException  {
        
        File oldIndexFile = Files.getFile(Files.LAST_BACKUP_IDX);
        if (oldIndexFile.exists())
            oldIndexFile.delete();
        
        File indexDatabase = Files.getFile(Files.OLD_INDEX_DATABASE);
        if (indexDatabase.exists()) {
            indexDatabase.delete();
        }

        try {
            setState0();
        } catch (IndexingException ie) {
            if (l == null)
                throw new IndexingException("deleted cache but could not put new database into clean state (state 0)");
            l.logWarning("deleted cache but could not put new database into clean state (state 0)");
        }
    }
    
    
    public void migrate() throws SQLiteException {
        migrate(null);
    }
    
    /**
     * Converts an old index file into the index database, unless the database already exists.
     */
    public void migrate(Splash sp) throws SQLiteException {
        // Does nothing when there is no old index file. When the database already exists, it only
        // deletes that file. IO and SQLite failures during conversion are reported through
        // reportCouldNotConvert, not thrown.
        File backupList = Files.getFile(Files.LAST_BACKUP_IDX);
        if (backupList.exists()) {
            try {
                File backupListDb = Files.getFile(Files.OLD_INDEX_DATABASE);
                if (backupListDb.exists()) {
                    backupList.delete();
                } else {
                            
                    String message = "Migrating index file to database";
                    if (sp != null)
                        sp.setText(message);
                    if (logger != null) {
                        logger.logFine(message);
                        logger.prlog(message);
                        logger.flush();
                    }
                    
                    IndexFile idxFil = new IndexFile();
                    IndexDatabaseOutputStream ids = new IndexDatabaseOutputStream(backupListDb.getAbsolutePath());
                    try {
                        idxFil.load(backupList,true);
                        Iterator iter = idxFil.iterator();
                        IndexRowEntry ire = null;
                        
                        // The maximum is the entry count, and the value is set with stored++
                        // before the increment, so 3 entries report 0, 1 and 2.
                        int toStore = idxFil.getNumEntries();
                        int stored = 0;
                        if (progress != null)
                            progress.setMaximum(toStore);
                        while (iter.hasNext()) {
                            ire = (IndexRowEntry)iter.next();
                            ids.write(ire);
                            if (progress != null)
                                progress.setValue(stored++);
                        }
                        
                        // After a complete conversion, the index file and related files named
                        // through Files are removed.
                        backupList.delete();
                        File dir = new File(Files.getFileName(12) + ".z");
                        dir.delete();
                        backupList = Files.getFile(Files.BACKUP_IDX_FILE);
                        backupList.delete();
                        dir = new File(Files.getFileName(26) + ".z");
                        dir.delete();
                        
                        message = "Migration completed";
                        if (logger != null) {
                            logger.logFine(message);
                            logger.prlog(message);
                            logger.flush();
                        }
                    } finally {
                        ids.close();
                    }
                }
            } catch (java.io.FileNotFoundException fe) {
                reportCouldNotConvert(fe);
            } catch (java.io.IOException ioe) {
                reportCouldNotConvert(ioe);
            } catch (SQLiteException sqle) {
                reportCouldNotConvert(sqle);
            }
        }
    }
    
    /**
     * Logs the message when a logger is set and otherwise prints the stack trace.
     */
    private void reportCouldNotConvert(Exception e) {
        if (logger != null) {
            logger.logError("Could not convert old IndexFile to new Database: " + e.getMessage());
        } else {
            e.printStackTrace();
        }
    }
    
    //0 == reset database state
    public void setState0() throws SQLiteException {
        // Migrates first, so an old index file is converted before the old database is opened.
        // Then storage entities are created if missing, processing entities are dropped if
        // present, and the new database file is deleted. Only a failed delete of a file that still
        // exists causes an exception.
        migrate();

        openOldIndex();
        for (int i=0;i<storageEntities.length;i++) {
            storageEntities[i].ensurePresent();
        }
        for (int i=0;i<processingEntities.length;i++) {
            processingEntities[i].dropSafely();
        }
        
        if (!Files.getFile(Files.NEW_INDEX_DATABASE).delete() && Files.getFile(Files.NEW_INDEX_DATABASE).exists()) {
            if (logger != null)
                logger.logError("Could not delete newbackuplist.db");
            throw new SQLiteException("Unable to prepare database for backup - a file was locked and could not be deleted");
        }
    }
    
    /**
     * Starts from state 0, creates the storage entities in the new index, and then reopens the old
     * index to create the processing entities there. Plain create() is used, so an entity that
     * already exists makes it fail.
     */
    public void setState1() throws SQLiteException {
        setState0();

        openNewIndex();
        for(int i=0;i<storageEntities.length;i++) {
            storageEntities[i].create(); 
        }
        openOldIndex();
        for (int i=0;i<processingEntities.length;i++) {
            processingEntities[i].create();
        }
    }
    
    /**
     * The old index is opened first so that the attach adds newdatabase to that connection.
     */
    public void setState2() throws IndexingException {
        openOldIndex();
        attachNewDb();
    }
    
    /**
     * Closes the connection, deletes the old database file and renames the new one in its place,
     * then reopens and drops txlist and errorlist if they are there. Failures to delete or rename
     * are only logged, and only when a logger is set.
     */
    public void setState4() throws IndexingException {
        close();
        
        File oldFil = com.renterex.shared.Files.getFile(Files.OLD_INDEX_DATABASE);
        if (!oldFil.delete() && logger != null)
            logger.logWarning("failed to delete old database");
        
        if (!com.renterex.shared.Files.getFile(Files.NEW_INDEX_DATABASE).renameTo(oldFil) && logger != null)
            logger.logWarning("failed to rename database file");
        openOldIndex();
        if (exec("select name from sqlite_master where name='txlist'").size() != 0) {
            execRow("drop table txlist");
        }
        if (exec("select name from sqlite_master where name='errorlist'").size() != 0) {
            execRow("drop table errorlist");
        }
    }
    
    /**
     * Opens the new index and recreates txlist and errorlist empty, dropping any copies left from
     * earlier.
     */
    public void setState3() throws IndexingException {
        openNewIndex();

        if (exec("select name from sqlite_master where name='txlist'").size() != 0) {
            execRow("drop table txlist");
        }
        if (exec("select name from sqlite_master where name='errorlist'").size() != 0) {
            execRow("drop table errorlist");
        }
        
        execRow("create table txlist (hash varchar(16) unique,pos int,size int)");
        execRow("create table errorlist (hash varchar(16))");
    }  


    public int countAdditionList() throws SQLiteException {
        java.util.List rows = exec("select count(*) from additionlist");
        String[] row = (String[])rows.get(0);
        return Integer.parseInt(row[0]);
    }
    
    /**
     * Excludes the empty-name placeholder rows that addDir inserts for each directory.
     */
    public int countSelectedFiles() throws SQLiteException {
        java.util.List rows = exec("select count(*) from selectedfiles where name<>''");
        String[] row = (String[])rows.get(0);
        return Integer.parseInt(row[0]);
    }
    
    public int countLastBackupTotal() throws SQLiteException {
        java.util.List rows = exec("select count(*) from backuplist");
        String[] row = (String[])rows.get(0);
        return Integer.parseInt(row[0]);
    }
    
    /**
     * Excludes directory rows, which have type 4. SQLite applies the integer affinity of the type
     * column, so '4' compares as the number 4.
     */
    public int getBackupListFileCount() throws SQLiteException {
        return Integer.parseInt(execRow("select count(*) from backuplist where type != '4'")[0]);
    }
    
    /**
     * The caller's query has to select the rowid first and the name second, which is the layout
     * NameIterator4DB reads.
     */
    public NameIterator getNameIterator(String query) throws IndexingException {
        return new NameIterator4DB(query);
    }
    
	public BackupListIterator getBackupListIterator() throws IndexingException {
		// Joins each file row to its directory row, so column 0 is the full path. Directory rows
		// are left out.
		return new BackupListIterator4DB("select dirname || name,type,namehash,date,resultsize,uncsize from backuplist bl,backuplistdirs bd where type!='4' AND bl.dir_id=bd.ROWID");
	}
    
    public NameIterator getBackupListDirIterator() throws IndexingException {
        return new NameIterator4DB("select rowid, dirname from backuplistdirs order by dirname"); 
    }
    
    
    /**
     * A large cache and no synchronous waits give faster writes at the cost of durability if the
     * process crashes.
     */
    private void setStandardPragmas() throws SQLiteException {
        execRow("PRAGMA default_cache_size = 32000");
        execRow("PRAGMA default_synchronous = OFF");
    }
    
    /**
     * dirId comes from addDir and is at least 1, because ROWIDs start at 1. The modification time
     * is stored in seconds. A file with the same name already listed under that directory is
     * ignored.
     */
    public void addFile(java.io.File file, int dirId) throws SQLiteException {
        if (dirId < 1) {
            throw new SQLiteException("illegal dir_id");
        }
        long lastMod = file.lastModified()/1000;
        StringBuffer sb = new StringBuffer("'");
        sb.append(com.jalvelio.util.PathUtils.encodeString(file.getName())).append("',").append(file.length()).append(",").append(lastMod).append(",").append(dirId);
        TBL_SelectedFiles.insertOrIgnore(sb);
    }
    
    public void setSelectionStats(SelectionStats stats) {
        this.stats.backupSize = stats.backupSize;
        this.stats.fileCount = stats.fileCount;
    }
    
    public SelectionStats getSelectionStats() {
        return stats;
    }
    
    public int addDir(String absdir) throws SQLiteException {
        int rid = -1;
        String encDir = PathUtils.encodeString(absdir);
        // Whether to add a separator depends on the last character of the unencoded path, so
        // "/home/u" is stored encoded as "/home/u/".
        encDir = encDir + (absdir.charAt(absdir.length()-1) == File.separatorChar ? "" : File.separator); 
        try {
            // An existing dirname fails the unique constraint, and the catch then looks up the
            // ROWID of the row that is already there.
            execRow("insert or abort into selecteddirs values('" + encDir + "')");
            rid = lastROWID();
        }catch (SQLiteException seex) { 
            //unique constraint failed, not necessarily bad...
            rid = Integer.parseInt(execRow("select ROWID from selecteddirs where dirname='" + encDir + "'")[0]);
        }
        
        File dirFile = new File(absdir);
        // Adds the directory's placeholder row with an empty name, size 0 and its modification
        // time in seconds. insert or ignore keeps a repeated call from adding a second one.
        execRow("insert or ignore into selectedfiles values('',0," + (dirFile.lastModified()/1000) + "," + rid + ")");
        return rid;
    
    }
    
	public TxIterator getTxList() throws SQLiteException {
		return new TxIterator4DB("select hash,pos,size from txlist");
	}
    
    public NameIterator getSelectedDirsByName() throws SQLiteException {
        return new NameIterator4DB("select rowid, dirname as absname from selecteddirs");
    }
    
    public NameIterator getSelectedFilesByName(String prefix, int sdir_id) throws SQLiteException {
        // The encoded prefix is joined to each file name, and placeholder rows are skipped.
        return new NameIterator4DB("select rowid, '" + PathUtils.encodeString(prefix) + "' || name as absname from selectedfiles where dir_id=" + sdir_id + " and name<>''");
    }
    
    public NameIterator getSelectedFilesByName() throws SQLiteException {
        return new NameIterator4DB("select sf.rowid, dirname || name as absname from selectedfiles sf, selecteddirs sd where sf.dir_id=sd.ROWID and name<>''");
    }
    
    public IndexRowEntry getOldFileEntry(String fid, String dirname) throws SQLiteException {
        // fid is inserted unquoted as the ROWID, and dirname is quoted through quoteLiteral. The
        // columns are in the layout that getOldEntry parses.
        return getOldEntry("select bl.ROWID,'" + quoteLiteral(dirname) + "' || name as fname,type,uncsize,compsize,date,hash,namehash,extra,resultsize,oldhash from backuplist bl where bl.ROWID=" + fid);
    }
    
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, so it's becomes
     * it''s. String.valueOf turns null into "null".
     */
    private static String quoteLiteral(String value) {
        String str = String.valueOf(value);
        StringBuffer sb = new StringBuffer(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\'') {
                sb.append('\'');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    
    public IndexRowEntry getOldDirEntry(String dir_id, String dirname) throws SQLiteException {
        // The directory row has type 4 and an empty name, so fname becomes just dirname.
        return getOldEntry("select bl.ROWID,'" + quoteLiteral(dirname) + "' || name as fname,type,uncsize,compsize,date,hash,namehash,extra,resultsize,oldhash from backuplist bl where type=4 and bl.dir_id=" + dir_id);
    }
    
    /**
     * Returns the stored name without its directory, from the first matching row, or null when
     * none matches.
     */
    public String getFileByNameHash(String namehash) throws SQLiteException {
        String[] row = execRow("select name from backuplist bl where bl.namehash='" + quoteLiteral(namehash) + "'");
        if (row == null)
            return null;
        return row[0];
    } 
    
    public void deleteFromBackupList(String hash) throws SQLiteException {
        execRow("delete from backuplist where namehash = '" + quoteLiteral(hash) + "'");
    }
    
    public ErrorListIterator getErrorListIterator() throws IndexingException {
        return new ErrorListIterator4DB("select hash from errorlist");
    }
    
    /**
     * Expects columns 0 rowid, 1 name, 2 type, 3 uncsize, 4 compsize, 5 date in seconds, 6 hash, 7
     * namehash, 8 extra, 9 resultsize, 10 oldhash. It returns null when there is no row or type is
     * NULL. crc is not read.
     */
    public IndexRowEntry getOldEntry(String sql) throws SQLiteException {
        String[] row = execRow(sql);
        if (row == null || row[2] == null)
            return null;
        IndexRowEntry entry = new IndexRowEntry(Byte.parseByte(row[2]));
        entry.setName(PathUtils.decodeString(row[1]));
        entry.setUncompressedSize(Long.parseLong(row[3]));
        entry.setCompressedSize(Long.parseLong(row[4]));
        entry.setDate(1000L * Long.parseLong(row[5]));
        byte[] bhash = new byte[16];
        HexConvert.HexToBin(row[6].getBytes(),bhash);
        entry.setHash(bhash);
        byte[] namehash = new byte[16];
        HexConvert.HexToBin(row[7].getBytes(),namehash);
        entry.setNameHash(namehash);
        if (row[8] != null) {
            toBytes(row[8]);
            HexConvert.HexToBin(rowBytes,row[8].length(),extraBuf);
            entry.setExtra(extraBuf,row[8].length()/2);
        }
        entry.resultSize = Long.parseLong(row[9]);
        if (row[10] != null) {
            // oldhash is decoded from the shared rowBytes into a new 16-byte array, so later calls
            // do not overwrite it.
            toBytes(row[10]);
            byte[] oldHash = new byte[16];
            HexConvert.HexToBin(rowBytes,row[10].length(),oldHash);
            entry.oldHash = oldHash;
        }
        return entry;
    }
    
    public IndexRowEntryIterator getFilesFromNewDb() throws SQLiteException {
        // Reads the attached new database, joining files to their directories for full paths, with
        // rows sorted by the namehash hex string.
        return new IndexIterator4DB2("select dirname || name, type,uncsize,compsize,resultsize,date,hash,crc,extra,namehash,oldhash from newdatabase.backuplist bl, newdatabase.backuplistdirs bd where dir_id = bd.ROWID order by namehash");  
    }
    
    
}
