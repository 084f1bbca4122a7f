/*
 * Merges the files of one directory and reports each one as added, changed, resting or removed,
 * after offering it to the listeners. It depends on the directory name and new id that the
 * directory comparator sets before compare. File names are formed by decoding that directory name
 * joined to the stored file name.
 */
package com.renterex.fileutils.index;

import com.jalvelio.util.PathUtils;
import com.renterex.fileutils.FileHandler;

import java.util.List;

/** File comparator
 */

public class IndexModelFileComparator extends IndexModelComparator
{
 public IndexModelFileComparator(IndexModel indexModel, FileHandler callback, List listeners)
  {
   super(indexModel, callback, listeners);
  }

 protected final void onLeftUnique() throws Exception
  { /** file added in the file system*/
   int rtn=0;
   String fileName=PathUtils.decodeString(currentDirName+leftIter.getCurrentName());
   if((rtn=fireAdded(fileName)) != 0) propogateAction(rtn, Integer.parseInt(currentDirNewId), fileName);
   else callback.added(PathUtils.decodeString(currentDirName+leftIter.getCurrentName()), currentDirNewId);
  }

 protected final void onCommon() throws Exception
  { /** file in the file system previously backed up*/
   // The size and lastmod columns must arrive as Long, or the cast throws. getOldFileEntry must
   // return an entry for every backup row.
   long size=((Long)(leftIter.getValue("size"))).longValue();
   IndexRowEntry oldEntry=indexModel.getOldFileEntry(""+rightIter.getCurrentId(), currentDirName);
   long uncReal=oldEntry.getFileSize();
   // A file rests only when its size equals the old file size and lastmod equals the stored date.
   // For example, 100 bytes against a patch with result size 100 and the same date rests, while
   // any date difference means changed.
   if(!(size==uncReal && ((Long)(leftIter.getValue("lastmod"))).longValue()==((Long)(rightIter.getValue("date"))).longValue()))
   { /** file changed*/
    int rtn=0;
    if((rtn=fireChanged(oldEntry, currentDirNewId)) != 0) propogateAction(rtn, Integer.parseInt(currentDirNewId), oldEntry.getName());
    else callback.changed(oldEntry, currentDirNewId);
   } else
   {
    int rtn=0;
    if((rtn=fireRestingFile(oldEntry, currentDirNewId)) != 0) propogateAction(rtn, Integer.parseInt(currentDirNewId), oldEntry.getName());
    else callback.restingFile(oldEntry, currentDirNewId);
   }
  }

 protected final void onRightUnique() throws Exception
  { /** file removed in the file system*/
   int rtn=0;
   // The old entry is looked up with the directory name as stored, not decoded.
   IndexRowEntry rightRow=indexModel.getOldFileEntry(""+rightIter.getCurrentId(), currentDirName);
   if((rtn=fireRemovedFile(rightRow, currentDirNewId)) != 0) propogateAction(rtn, Integer.parseInt(currentDirNewId), rightRow.getName());
   callback.removedFile(rightRow, currentDirNewId);
  }

 public void setCurrentDirName(String dirName) { currentDirName=dirName; }

 public void setCurrentDirNewId(String dirId) { currentDirNewId=dirId; }
}
