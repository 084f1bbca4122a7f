/*
 * Compares the selected directories with the directories in the previous backup list. For each
 * directory found on both sides, it runs one reused file comparator over that directory's files. A
 * new directory reports each of its files as added. A removed directory reports each of its old
 * files as removed. A common directory is reported as resting, or as added when it has no old
 * entry. The id the callback returns for a directory is passed as the parent id of its files.
 */
package com.renterex.fileutils.index;

import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.FileHandler;

import java.util.List;

/** Hierarchical dir and file comparator. One dir comparator for many files.
 */

public class IndexModelDirComparator extends IndexModelComparator
{
 /**
  * Reused for every common directory; its directory name and new id are overwritten before each
  * compare.
  */
 private IndexModelFileComparator fileComp;

 public IndexModelDirComparator(IndexModel indexModel, FileHandler callback, List listeners)
  {
   super(indexModel, callback, listeners);
   fileComp=new IndexModelFileComparator(indexModel, callback, listeners);
  }

 protected final void onLeftUnique() throws Exception
  { /** directory added in the file system*/
   String dirName=leftIter.getCurrentName();
   int rtn=fireAdded(dirName);
   if(rtn!=0)
   {
    propogateAction(rtn, leftIter.getCurrentId(), dirName);
    return;
   }
   // The callback returns the new directory id, and the files below are added under it.
   currentDirNewId=Integer.toString(callback.added(dirName, null));

// for every file
   NameIterator fileIter=indexModel.getNameIterator("select rowid, name as absname from SELECTED_FILES where dir_id="+leftIter.getCurrentId()+" and name<>''");
   try
   {
    // Files of a new directory need no merge, so they are read unordered; the query skips rows
    // with an empty name.
    while(fileIter.hasNext())
    {
     fileIter.next();
     rtn=0;
     // When listeners take a file, the directory's new id is parsed back to int for
     // propogateAction.
     if((rtn=fireAdded(dirName+fileIter.getCurrentName())) != 0) propogateAction(rtn, Integer.parseInt(currentDirNewId), dirName+fileIter.getCurrentName());
     else callback.added(dirName+fileIter.getCurrentName(), currentDirNewId);
    }    
   }
   finally
   {
    fileIter.close();
   }
  }

 protected final void onCommon() throws Exception
  { /** directory in the file system previously backed up*/
   IndexRowEntry entry=null;
   int rtn=0;
   currentDirName=rightIter.getCurrentName();
   // A null result means the directory has no old entry, so it is treated as newly added under its
   // decoded name.
   entry=indexModel.getOldDirEntry(""+rightIter.getCurrentId(), currentDirName);
   if(entry!=null)
   {
    rtn=fireRestingDir(entry);
    if(rtn!=0)
    {
     propogateAction(rtn, rightIter.getCurrentId(), entry.getName());
     return;
    }
    currentDirNewId=Integer.toString(callback.restingDir(entry));
   }
   else
   {
    rtn=fireAdded(PathUtils.decodeString(leftIter.getCurrentName()));
    if(rtn!=0)
    {
     propogateAction(rtn, leftIter.getCurrentId(), PathUtils.decodeString(leftIter.getCurrentName()));
     return;
    }
    currentDirNewId=Integer.toString(callback.added(PathUtils.decodeString(leftIter.getCurrentName()), null));
   }
   fileComp.setCurrentDirName(currentDirName); /** current dir name must be set correctly for the file comparator*/
   fileComp.setCurrentDirNewId(currentDirNewId); /** current dir new id must be set correctly too*/
   // Both queries are ordered by name as compare requires. type<>4 matches TYPE_DIR and keeps
   // directory rows out of the file merge. The size, lastmod and date columns are what the file
   // comparator reads.
   fileComp.compare("select ROWID, name, size, lastmod from SELECTED_FILES where dir_id="+leftIter.getCurrentId()+" and name<>'' order by name", "select ROWID, name, uncsize, date from BACKUPLIST_FILES where dir_id="+rightIter.getCurrentId()+" and type<>4 order by name");
  }

 protected final void onRightUnique() throws Exception
  { /** directory removed in the file system*/
   // If listeners take a removed directory, none of its files are reported.
   int rtn=fireRemovedDir(PathUtils.decodeString(rightIter.getCurrentName()), rightIter.getCurrentId());
   if(rtn!=0)
   {
    propogateAction(rtn, rightIter.getCurrentId(), PathUtils.decodeString(rightIter.getCurrentName()));
    return;
   }
   // The id returned for the removed directory is passed with each of its files.
   int dir_id=callback.removedDir(PathUtils.decodeString(rightIter.getCurrentName()), ""+rightIter.getCurrentId());
   NameIterator fileIter=indexModel.getNameIterator("select ROWID, name from BACKUPLIST_FILES where dir_id = "+rightIter.getCurrentId()+" and type!="+IndexRowEntry.TYPE_DIR);
   try
   {
    while(fileIter.hasNext())
    {
     fileIter.next();
     // Fetches the full old entry for each file, using the directory name as stored rather than
     // decoded.
     IndexRowEntry rightRow=indexModel.getOldFileEntry(""+fileIter.getCurrentId(), rightIter.getCurrentName());
     callback.removedFile(rightRow, Integer.toString(dir_id));
    }    
   }
   finally
   {
    fileIter.close();
   }
  }
}
