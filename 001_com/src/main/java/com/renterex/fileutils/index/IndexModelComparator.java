/*
 * Merges two query results that are both sorted by name and hands each name to one of three
 * handlers: unique to the left, common to both, or unique to the right. The handlers read the
 * shared iterators and the current directory fields. The loop advances the iterators after each
 * handler returns. The fire methods ask every listener first, and a nonzero result lets a subclass
 * replace its default FileHandler call with propogateAction.
 */
package com.renterex.fileutils.index;

import com.renterex.fileutils.FileHandler;
import com.renterex.fileutils.IndexingListener;

import java.util.List;

/** Backup list comparator helper class.
 * Walks two name-ordered iterators side by side and reports entries
 * unique to the left, unique to the right or common to both.
 */

public abstract class IndexModelComparator
{
 protected IndexModel indexModel;
 protected FileHandler callback;
 protected List listeners;
 protected NameIterator leftIter;
 protected NameIterator rightIter;
 /**
  * Captured at construction, so compare checks for interruption on the thread that built the
  * comparator.
  */
 protected Thread currentThread;
 /**
  * The directory being compared and the id the callback gave it; the file comparator gets both
  * through setters before each compare.
  */
 protected String currentDirName;
 protected String currentDirNewId;

 /**
   * Both queries passed to compare must be ordered by name.
   */

 public IndexModelComparator(IndexModel indexModel, FileHandler callback, List listeners)
  {
   this.indexModel=indexModel;
   this.callback=callback;
   this.listeners=listeners;
   currentThread=Thread.currentThread();
   currentDirName=null;
   currentDirNewId=null;
 }

 /**
  * Both queries must be ordered consistently with String.compareTo. Example: left a,c and right
  * b,c gives left-unique a, then right-unique b, then common c.
  */
 public void compare(String leftQuery, String rightQuery) throws Exception
  {
   try
   {
    // Cleared first, so a failing query does not make the finally block close iterators left over
    // from an earlier call.
    leftIter=null;
    rightIter=null;
    leftIter=indexModel.getNameIterator(leftQuery);
    rightIter=indexModel.getNameIterator(rightQuery);

    int rtn=0;

    // Loads the first row of each iterator; hasCurrent is false for an empty result.
    leftIter.next();
    rightIter.next();

    while(leftIter.hasCurrent() && rightIter.hasCurrent())
    {
     if(currentThread.isInterrupted()) throw new InterruptedException("interrupted during differencing");

     rtn=leftIter.getCurrentName().compareTo(rightIter.getCurrentName());

     if(rtn<0)
      { /** added in the file system*/
       onLeftUnique();
       leftIter.next();
      } else if(rtn==0)
      {
       onCommon();
       leftIter.next();
       rightIter.next();
      } else if(0<rtn)
      {
       onRightUnique();
       rightIter.next();
      }

    }

    // At most one side still has rows here, and every remaining name on it is unique to that side.
    if(!leftIter.hasCurrent())
    { /** if we got to the end of the table.*/
     while(rightIter.hasCurrent())
     {
      onRightUnique();
      rightIter.next();
     }
    } else if(!rightIter.hasCurrent())
    { /** if we got to the end of the table.*/
     while(leftIter.hasCurrent())
     {
      onLeftUnique();
      leftIter.next();
     }
    }

   }
   finally
   {
    // Nested so the right iterator is closed even when closing the left one throws.
    try { if(leftIter!=null) leftIter.close(); } finally { if(rightIter!=null) rightIter.close(); }
   }
  }

 protected abstract void onLeftUnique() throws Exception;
 protected abstract void onCommon() throws Exception;
 protected abstract void onRightUnique() throws Exception;

 /**
  * Calls every listener without stopping early and ORs their results; for example, 0 and 2 give 2.
  * Zero means no listener took the entry.
  */
 protected int fireAdded(String name) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action|=((IndexingListener)listeners.get(i)).added(name);
   return action;
  }

 protected int fireRemovedDir(String name, int dirId) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action |= ((IndexingListener)(listeners.get(i))).removedDir(name, ""+dirId);
   return action;
  }

 protected int fireRemovedFile(IndexRowEntry row, String dirId) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action |= ((IndexingListener)listeners.get(i)).removedFile(row, dirId);
   return action;
  }

 protected int fireRestingDir(IndexRowEntry row) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action |= ((IndexingListener)listeners.get(i)).restingDir(row);
   return action;
  }

 protected int fireRestingFile(IndexRowEntry row, String dirId) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action |= ((IndexingListener)listeners.get(i)).restingFile(row, dirId);
   return action;
  }

 protected int fireChanged(IndexRowEntry row, String dirId) throws Exception
  {
   int action=0;
   for(int i=0; i<listeners.size(); i++) action |= ((IndexingListener)listeners.get(i)).changed(row, dirId);
   return action;
  }

 /**
  * A nonzero action makes callers skip their default callback, so an action of 1 reports nothing
  * at all.
  */
 protected void propogateAction(int action, int id, String dirName) throws Exception
  {
   // bit 2 of the listener result requests an add
   if((action & 2) == 2) callback.added(dirName, ""+id);
  }
}
