package com.renterex.fileutils.index;

import com.renterex.fileutils.BackupAnalysis;
import com.renterex.fileutils.BackupException;
import com.renterex.fileutils.FileHandler;
import com.renterex.fileutils.HashFileEntry;
import com.renterex.fileutils.IndexingListener;
import com.renterex.fileutils.Logger;
import com.renterex.gui.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Index access used by the comparators. Several methods take raw query text, so callers build SQL
 * from table and column names.
 */
public interface IndexModel
{
 public static interface IndexModelMoveCallback
 {
  public void startFileMove(File source);
  public void endFileMove(File dest);
 }
 /**
  * Totals for the current selection. The excluded-path arrays stay null until a caller sets them.
  */
 public static class SelectionStats
 {
  public long backupSize;
  public int fileCount;
  public int dirCount;
  public String[] relativeExcludedFiles;
  public String[] relativeExcludedDirs;

  public SelectionStats()
   {
    backupSize=0;
    fileCount=0;
    dirCount=0;
    relativeExcludedFiles=null;
    relativeExcludedDirs=null;
   }

  /**
   * Counts directories as entries, e.g. 10 files and 3 dirs give 13.
   */
  public int total()
   {
   return fileCount+dirCount;
   }
 }
 /**
  * Counters filled during one backup pass. Every field starts at zero, null or false, so a fresh
  * instance means no work done.
  */
 public static class ProcessingStats
 {
  public long txTime;
  public int newFilesCount;
  public int newDirsCount;
  public long newCompressedSize;
  public long newUncompressedSize;
  public int changedFilesCount;
  public int restFilesCount;
  public int restDirsCount;
  public int removedFilesCount;
  public int removedDirsCount;
  public long removedUncompressedSize;
  public int addedFilesCount;
  public int addedDirsCount;
  public int patchedFilesCount;
  public long patchedCompressedSize;
  public long patchedUncompressedSize;
  public long patchedNewUncompressed;
  public int restedFilesCount;
  public int restedDirsCount;
  public int skippedFilesCount;
  public int skippedDueToSegmented;
  public int troubleFilesCount;
  public BackupAnalysis backupAnalysis;
  public long indexFileSize;
  public long patchedIndexFileSize;
  public int progress;
  public Throwable problem;
  public boolean changeDetected;


  public ProcessingStats()
  {
   txTime=0;
   newFilesCount=0;
   newDirsCount=0;
   newCompressedSize=0;
   newUncompressedSize=0;
   changedFilesCount=0;
   restFilesCount=0;
   restDirsCount=0;
   removedFilesCount=0;
   removedDirsCount=0;
   addedFilesCount=0;
   addedDirsCount=0;
   patchedFilesCount=0;
   patchedCompressedSize=0;
   patchedUncompressedSize=0;
   patchedNewUncompressed=0;
   restedFilesCount=0;
   restedDirsCount=0;
   skippedFilesCount=0;
   skippedDueToSegmented=0;
   troubleFilesCount=0;
   progress=0;
   problem=null;
   changeDetected=false;
  }

  /**
   * Only additions, removals and content changes count. Rested, patched and skipped entries alone
   * do not make a pass changed.
   */
  public boolean isChanged()
  {
   return changeDetected || addedFilesCount!=0 || addedDirsCount!=0 || removedFilesCount!=0 || removedDirsCount!=0 || changedFilesCount!=0;
  }

  /**
   * Any recorded problem blocks the transfer even when changes were found.
   */
  public boolean isTransferNeeded() { return problem==null && isChanged(); }

  /**
   * Counts entries visited on the file-system side. Removed entries are not included, so this can
   * stay below the old index size.
   */
  public int checkProgress()
  {
   return addedFilesCount+addedDirsCount+restFilesCount+restDirsCount+changedFilesCount+skippedFilesCount;
  }

  /**
   * BackupAnalysis is created on first use, so getBackupAnalysis returns null until a warning or
   * exception is added.
   */
  public void addWarning(String warning)
  {
   if(backupAnalysis==null) backupAnalysis=new BackupAnalysis();
   backupAnalysis.addWarning(warning);
  }

  public void addException(String exception)
  {
   if(backupAnalysis==null) backupAnalysis=new BackupAnalysis();
   backupAnalysis.addException(exception);
  }

  public BackupAnalysis getBackupAnalysis() { return backupAnalysis; }
 }

 /**
   * Set the logger instance which will be used by the model.
   *
   * @param logger is the logger to be used.
   */

 public void setLogger(Logger logger);
	/**
	 * To set a class for writing new data to archive.
	 *
	 * @param indexWriter is the {@link IndexFileWriter} implementation which writes the index.
	 */

	public void setIndexFileWriter(IndexFileWriter indexWriter);

	public void openOldIndex() throws IndexingException;

	public void openNewIndex() throws IndexingException;

	public void close();

	public void shutdown() throws IndexingException;

	public String migrateIndexFile(Iterator entries) throws IndexingException,InterruptedException,IOException;

	public void addIndexingListener(IndexingListener listener);

	public boolean removeIndexingListener(IndexingListener listener);

 /**
  * Sets the progressIndicator instance.
  *
  * @param progressIndicator is the implementation of the ProgressIndicator interface.
  */

 public void setProgress(ProgressIndicator progressIndicator);

	public void setState0() throws IndexingException;

	public void setState1() throws IndexingException;

	public void setState2() throws IndexingException;

	public void setState3() throws IndexingException;

	public void setState4() throws IndexingException;

	/**
	 * Delete cache files.
	 */

	public void deleteCache(Logger logger) throws IndexingException;

	/**
	 * @return the number of files in backupList.
	 */

	public int getBackupListFileCount() throws IndexingException;

	public int countSelectedFiles() throws IndexingException;

	public long getSelectionSize() throws IndexingException;

	public long getBackupSize() throws IndexingException;

	/** Add a file or directory to current selected files
	 *
	 * @param fileReference the reference to file to add. Could be directory or file
	 */

	public void addFile(File fileReference, int dirId) throws IndexingException;

	/**
	 *  Must insert into SELECTED_FILES db and return rowid
	 */

	public int addDir(String name) throws IndexingException;

	public int addDirEntry(IndexRowEntry row) throws IndexingException, IOException;

	/**
	 * @param dirId id of the directory row the file belongs to
	 */

	public void addFileEntry(IndexRowEntry row, String dirId) throws IndexingException, IOException;

	public void addTxEntry(HashFileEntry row) throws IndexingException;

	public void addErrorEntry(HashFileEntry row) throws IndexingException;

	public void beginTransaction() throws IndexingException;

	public void endTransaction() throws IndexingException, IOException;

	public NameIterator getSelectedDirsByName() throws IndexingException;

	public NameIterator getSelectedFilesByName(String dirName, int dirId) throws IndexingException;

	public NameIterator getSelectedFilesByName() throws IndexingException;

	/**
	 * @return iterator over the backup list.
	 */

	public BackupListIterator getBackupListIterator() throws IndexingException;

	public IndexRowEntryIterator getFilesFromNewDb() throws IndexingException;

	public IndexRowEntryIterator getIndexRowEntryIterator(int dirId, String dirName, boolean includeDirs) throws IndexingException;

	public NameIterator getBackupListDirIterator() throws IndexingException;

	/**
	 * The comparators pass full select statements here. The first column is read as the row id and
	 * the name column drives ordering.
	 */
	public NameIterator getNameIterator(String query) throws IndexingException;

   /**
    * Looks up a selected directory by name and returns its row id.
    */
   public int querySelectionDir(String dirName) throws IndexingException;

   /**
    * Same as querySelectionDir, restricted to files under the given parent row.
    */
   public int querySelectionFile(String fileName, int dirId) throws IndexingException;

	/**
	 * Get entry for existing comparable directory in model file
	 * @param dirName index db dirname
	 * @return appropriate IndexRowEntry or null if there is no such entry
	 */

	public IndexRowEntry getOldDirEntry(String dirId, String dirName) throws IndexingException;

	/**
	 * Get entry for existing comparable file in model file
	 * @return appropriate IndexRowEntry
	 */

	public IndexRowEntry getOldFileEntry(String fileId, String dirName) throws IndexingException;

	/**
	 * Get matching filename with the given file name hash
	 */

	public String getFileByNameHash(String nameHash) throws IndexingException;

	/**
	 *  Delete file from backup list
	 */

	public void deleteFromBackupList(String nameHash) throws IndexingException;

	/**
	 * @return list of messages for warnings and errors
	 */

	public ErrorListIterator getErrorListIterator() throws IndexingException;

	public void calculateDifferences(FileHandler callback) throws BackupException,IOException,InterruptedException;

	/**
	 * Set the total size and counts of the files that are going to be backed up.
	 * @param selectionStats the selection statistics
	 */

	public void setSelectionStats(SelectionStats selectionStats);

	/**
	 * Get the total size and counts of the files that are going to be backed up.
	 */

	public SelectionStats getSelectionStats();

	public void open() throws IndexingException;

	public void open(String path) throws IndexingException;

	/**
	 * @return iterator over the transactions.
	 * @throws IndexingException
	 */

	public TxIterator getTxList() throws IndexingException;

	/**
	 * @return whether archive that corresponds to this index exists.
	 */

	public boolean archiveExists(long archiveDate);

	public String getArchiveName(long archiveDate);

	public long getLastBackupDate();

 public void rebuildIndex(String archivePath);
}
