package com.jalvelio.sqlite;

import com.renterex.fileutils.index.IndexingException;

/**
 * Class that represents an error in the execution of a SQLite statement
 */
public class SQLiteException extends IndexingException
{
  /**
   * Constructs a SQLiteException that has no detail message.
   */
  public SQLiteException() { }
  /**
   * Constructs a SQLiteException that has a detail message.
   * @param message    the detail message of the exception
   */
  public SQLiteException (String message) { super(message); }
}
