package com.jalvelio.sqlite;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * SQLite JNI adapter which allows steping through each row of the results.
 */
public class DatabaseIterator implements Iterator
{
  /**
   * True while lastRow holds a stepped row not yet returned by next(). This lets hasNext() be
   * called repeatedly without consuming rows.
   */
  boolean hasNextCalled = false;
  boolean atEnd = false;

  /**
   * Create a new DatabaseIterator object for interfacing with JNI and the
   * sqlite native code library. This class is an Iterator of result rows.
   */
  DatabaseIterator(long vm_ptr)
  {
    this.vm_ptr = vm_ptr;
  }

  protected void finalize() throws Throwable
  {
    close();
  }

  /**
   * Does the SQL statement have more rows available? Call this to see if you should call nextRow().
   * @return whether there is another row of results available.
   */
  public boolean hasNext()
  {
    if (!hasNextCalled)
    {
      hasNextCalled = true;
      try {
        // native_step returns null at the end. SQLiteException is wrapped because Iterator methods
        // cannot throw checked exceptions.
        lastRow = Database.native_step(vm_ptr);
      } catch(SQLiteException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    if (lastRow == null)
    {
      atEnd = true;
      return false;
    }
    return true;
  }

  /**
   * Move to the next row of results and return the current row. This throws an error
   * of type RuntimeException when the last row was returned previously.
   * This method is just a wrapper for next() which does the casting for you.
   * @return The row of data as a String[].
   */
  public String[] nextRow()
  {
    return (String[]) next();
  }

  /**
   * Move to the next row of results and return the current row. This throws an error
   * of type RuntimeException when the last row was returned previously.
   * @return The row of data as a Object.
   */
  public Object next()
  {
    // atEnd is set only by hasNext(). Calling next() past the end without hasNext() throws at the
    // null check below instead.
    if (atEnd)
      throw new NoSuchElementException("Iterated past end of database iterator");
    if (!hasNextCalled)
    {
      try {
        lastRow = Database.native_step(vm_ptr);
        if (lastRow == null)
        {
          throw new NoSuchElementException("Database iterator returned null. Reached end of list.");
        }
      } catch (SQLiteException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    // Clearing the flag makes the next hasNext() step again.
    hasNextCalled = false;
    return lastRow;
  }

  /**
   * Closes the active iterator.
   * @exception SQLiteException If an error occurs during statement execution.
   */
  public void close() throws SQLiteException
  {
    if (vm_ptr != 0L)
      try {
        // vm_ptr is zeroed even if finalizing throws, so a second close() never finalizes the same
        // statement again.
        Database.native_finalize(vm_ptr);
      } finally {
        vm_ptr = 0L;
      }
  }

  /**
   * There is no concept of removing items to an iterated database, so this always throws a RuntimeException
   */
  public void remove()
  {
    throw new RuntimeException("not implemented");
  }

  /**
   * Native statement state
   */
  String[] lastRow;
  int last_result;
  long vm_ptr;  /* Opaque pointer to a compiled SQL statement ready to be executed */
}
