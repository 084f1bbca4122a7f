/*
 * Implements IndexModel on top of in-memory IndexFile objects. addEntry, addDirEntry and
 * addFileEntry all put entries into thisBackupIndex. isFirstBackup loads the previous backup's
 * index file into lastBackupIndex, and getCommonList iterates over that index. Many of the other
 * interface methods have empty bodies and return null, zero or false, so callers receive no data
 * from them.
 */
package com.renterex.fileutils.index;

import com.jalvelio.sqlite.SQLiteException;
import com.renterex.fileutils.BackupException;
import com.renterex.fileutils.FileHandler;
import com.renterex.fileutils.HashFileEntry;
import com.renterex.fileutils.IndexingListener;
import com.renterex.fileutils.Logger;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class IndexFileModel implements IndexModel
{
	private ResourceBundle logmessages;
	/**
	 * Set only by the two-argument constructor; otherwise it stays 0, and archiveBackupIndex stays
	 * null.
	 */
	private long archiveDate;
	private IndexFile archiveBackupIndex;

	/**
	 * lastBackupIndex is filled by isFirstBackup and read by getCommonList; thisBackupIndex
	 * collects entries added during this run.
	 */
	private IndexFile lastBackupIndex, thisBackupIndex;

	/**
	 * additionList stays null; deletionList is also reassigned in the constructor.
	 */
	private ArrayList additionList = null, deletionList = new ArrayList();

	public IndexFileModel()
	{
		logmessages = BackupUtils.getLogMessages();
		deletionList = new ArrayList();
		thisBackupIndex = new IndexFile();
		lastBackupIndex = new IndexFile();
	}

	/**
	 * Chains to the no-argument constructor so both indexes and the message bundle exist before
	 * the archive fields are set.
	 */
	public IndexFileModel(long archiveDate, IndexFile archiveBackupIndex)
	{
		this();
		this.archiveDate = archiveDate;
		this.archiveBackupIndex = archiveBackupIndex;
	}
	public static void move(File in, File out) throws IndexingException
	{
	}

	public void open(String indexName) throws IndexingException
	{

	}
	public void shutdown() throws IndexingException
	{

	}
	public void setState0() throws SQLiteException
	{

	}

	public void setState1() throws SQLiteException
	{

	}

	public void setState2() throws SQLiteException
	{

	}

	public void setState3() throws IndexingException
	{

	}

	public void setState4() throws IndexingException
	{

	}

	public void setState5() throws IndexingException
	{

	}

	public void openNewIndex() throws SQLiteException
	{

	}

	public void openOldIndex() throws SQLiteException
	{

	}

	public void deleteCache(Logger jobLogger)
	{

	}

	public boolean archiveExists(long dateKey)
	{
		return false;
	}

	public String migrateIndexFile(Iterator entries) throws IndexingException, InterruptedException, IOException
	{
		return null;
	}

	public void rebuildIndex(String backupIndexFileName)
	{
	}

	public String getArchiveName(long dateKey)
	{
		return null;
	}
	public void open() throws IndexingException
	{

	}
	public IndexIterator getAddedList() throws SQLiteException
	{
		return null;
	}

	/**
	 * Same as getdeletedlist()
	 */
	public IndexIterator getRestList() throws SQLiteException
	{
		return getDeletedList();
	}

	public IndexIterator getChangedList() throws SQLiteException
	{
		return null;
	}

	public IndexIterator getMandatoryList() throws SQLiteException
	{
		return null;
	}

	public IndexIterator getDeletedList() throws SQLiteException
	{
		return null;
	}

	public void prepareForBackupCreation() throws SQLiteException
	{
	}

	public void prepareForBackupCreation2() throws SQLiteException
	{
	}

	public IndexRowEntryIterator getCommonList() throws SQLiteException
	{
		// Iterates lastBackupIndex in its current list order. Because isFirstBackup loads without
		// sorting, that is file order, which is hash order when the file came from IndexFile.save.
		// The iterator is taken when this object is created, so adding to lastBackupIndex during
		// iteration makes next throw ConcurrentModificationException. remove and close do nothing.
		return new IndexRowEntryIterator()
		{
			Iterator it = lastBackupIndex.iterator();

			public boolean hasNext()
			{
				return it.hasNext();
			}

			public Object next()
			{
				return it.next();
			}

			public void remove()
			{
			}

			public void close()
			{
			}
		};
	}

	public int getBackupListFileCount() throws SQLiteException
	{
		return 0;
	}

	public long getSelectionSize() throws SQLiteException
	{
		return 0;
	}

	public long getBackupSize() throws IndexingException
	{
		return 0;
	}

	public IndexRowEntryIterator getIndexRowEntryIterator(int dirId, String dirName, boolean includeDirs) throws IndexingException
	{
		return null;
	}

	public int countSelectedFiles() throws SQLiteException
	{
		return 0;
	}

	/**
	 * No directory id is assigned; -1 is returned for every directory.
	 */
	public int addDirEntry(IndexRowEntry ire) throws SQLiteException
	{
		addEntry(ire);
		return -1;
	}

	public void addFileEntry(IndexRowEntry entry, String dirId) throws SQLiteException
	{
		// dirId is ignored, so every entry goes into the same index.
		addEntry(entry);
	}

	/**
	 * Each call marks thisBackupIndex as unsorted, so its next lookup re-sorts the whole list.
	 */
	public void addEntry(IndexRowEntry ire) throws SQLiteException
	{
		thisBackupIndex.addEntry(ire);
	}

	public void addErrorEntry(HashFileEntry hfe) throws IndexingException
	{

	}

	public void addTxEntry(HashFileEntry hfe) throws IndexingException
	{

	}

	public void beginTransaction() throws SQLiteException
	{

	}

	public void endTransaction() throws SQLiteException
	{

	}

	public NameIterator getAddedFilesByName() throws SQLiteException
	{
		return null;

	}

	public NameIterator getSelectedDirsByName() throws SQLiteException
	{
		return null;
	}

	public NameIterator getSelectedFilesByName(String dirName, int dirId) throws SQLiteException
	{
		return null;
	}

	public NameIterator getSelectedFilesByName() throws SQLiteException
	{
		return null;
	}

	public void deleteFromBackupList(String nameHash) throws IndexingException
	{

	}

	public NameIterator getDeletedEntriesByName() throws SQLiteException
	{
		return null;
	}

	public IndexRowEntryIterator getFilesFromNewDb() throws SQLiteException
	{
		return null;
	}

	public void addFile(File f, int dirId) throws SQLiteException
	{

	}

	public int addDir(String name) throws SQLiteException
	{
		return 0;
	}

	/**
	 * Returns true only when the file from Files.getFile(Files.LAST_BACKUP_IDX) exists and loads. A file that fails
	 * to load is deleted and false is returned. Each successful call appends the file's entries to
	 * lastBackupIndex again, since load does not clear it.
	 */
	public boolean isFirstBackup() throws BackupException
	{
		boolean ret = false;
		File f = Files.getFile(Files.LAST_BACKUP_IDX);
		if (f.exists())
		{
			try
			{
				lastBackupIndex.load(f, false);
				ret = true;
			} catch (IOException e)
			{
				f.delete();
			}
		}
		return ret;
	}

	public void calculateDifferences(FileHandler fh) throws BackupException
	{

	}

	public void setSelectionStats(IndexModel.SelectionStats ss)
	{

	}

	public IndexModel.SelectionStats getSelectionStats()
	{
		return null;
	}

	public void logDeletedEntries(Logger jobLogger, String archiveFilesName) throws BackupException
	{

	}

	public void close()
	{

	}

	public void setLogger(Logger jobLogger)
	{

	}

	public void setProgress(ProgressIndicator progress)
	{

	}

	public void setIndexFileWriter(IndexFileWriter index)
	{

	}

	public String getFileByNameHash(String nameHash)
	{
		return null;
	}

	public void addIndexingListener(IndexingListener inl)
	{
	}

	public TxIterator getTxList() throws IndexingException
	{
		return null;
	}

	public NameIterator getNameIterator(String query) throws IndexingException
	{
		return null;
	}

	public long getLastBackupDate()
	{
		return 0;
	}

	public BackupListIterator getBackupListIterator() throws IndexingException
	{
		return null;
	}

	public NameIterator getBackupListDirIterator() throws IndexingException
	{
		return null;
	}

	public ErrorListIterator getErrorListIterator() throws IndexingException
	{
		return null;
	}

	public IndexRowEntry getOldDirEntry(String dirId, String dirName) throws IndexingException
	{
		return null;
	}

	public IndexRowEntry getOldFileEntry(String fileId, String dirName) throws IndexingException
	{
		return null;
	}

	public int querySelectionDir(String dirName) throws IndexingException
	{
		return 0;
	}

	public int querySelectionFile(String fileName, int dirId) throws IndexingException
	{
		return 0;
	}

	public boolean removeIndexingListener(IndexingListener listener)
	{
		return false;
	}

}
