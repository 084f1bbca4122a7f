package com.jalvelio.sqlite;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * SQLite JNI interface class.
 */
public class Database
{
  /*
   * Load the native portion of the library.
   * The JVM automatically looks for libdb.so or db.dll,
   */
  private static boolean available = false;
  /**
   * The 64-bit library "db64" is loaded when os.arch contains "64", otherwise "db". Only
   * UnsatisfiedLinkError is caught, so a missing library leaves available false rather than
   * failing class loading.
   */
  static
  {
    try {
      String extra = "";
      String arch = System.getProperty("os.arch");
      if (arch.indexOf("64") > -1)
        extra="64";
        
      System.loadLibrary("db"+extra);
      // init() runs only after the library loads. If it also throws UnsatisfiedLinkError,
      // available stays false.
      init();
      available = true;
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
      available = false;
    }
  }

  public static final boolean isAvailable()
  {
    return available;
  }

  /**
   * Create a new Database object for interfacing with JNI and the
   * sqlite native code library.
   */
  public Database()
  {
    // Every instance needs the native library. Callers should check isAvailable() first to avoid
    // this exception.
    if (!available)
      throw new RuntimeException("Native Database not available");
    results = new ArrayList();
  }

  private String[] row;
  private RowCallback callback;
  private ArrayList results;
  private boolean oneRow;

  /**
   * Sets the callback used for one or more native_exec rows. If the callback is
   * set to non-null then it's called for each row. If the callback is set to null
   * then the functionality is changed to returning a List of row arrays.
   * @param callback The implementation of the callback used when receiving rows.
   */
  public void setRowCallback(RowCallback callback) { this.callback = callback; }

  /**
   * Opens a database file
   *
   * @param filename - the filename of the database to open
   * @exception SQLiteException - if the database could not be opened
   */
  public void open(String filename) throws SQLiteException
  {
    open(filename, 0);
  }

  /**
   * Opens a database file
   *
   * @param filename - the filename of the database to open
   * @param mode - the mode of the desired database
   * @exception SQLiteException - if the database could not be opened
   */
  protected final void open(String filename, int mode) throws SQLiteException
  {
    if (filename == null) throw new NullPointerException();
    // Closing first means reopening releases the previous handle and its iterators instead of
    // leaking them.
    close();
    db_ptr = native_open(filename, mode);
  }

  /**
   * Closes the open iterators and then the active database
   */
  public void close()
  {
    try {
      // Walks backwards so remove(i) does not shift the indexes still to visit. An iterator whose
      // close throws SQLiteException stays in the list.
      for (int i=dits.size()-1; 0<=i; i--)
        try {
          ((DatabaseIterator) dits.get(i)).close();
          dits.remove(i);
        } catch (SQLiteException ex) { }
    }  finally {
      // Runs even if an iterator close throws a runtime error. A zero handle marks the database
      // closed, so a second close() skips native_close.
      if (db_ptr != 0L)
        native_close(db_ptr);
      db_ptr = 0L;
    }
  }

  private Vector dits = new Vector();

  int getOpenIteratorCnt()
  {
    return this.dits.size();
  }

  /**
   * Executes a query and collects the returned rows (unless a row callback is set).
   *
   * @param sql SQL commands to execute against the database.
   * @return the list of rows, each row a String[]
   * @exception SQLiteException - if an error occurs during statement execution
   */
  public final List exec(StringBuffer sql) throws SQLiteException
  {
    return exec(sql.toString());
  }
  public final List exec(String sql) throws SQLiteException
  {
    if (db_ptr == 0L) throw new SQLiteException("database closed");
    if (sql == null) throw new NullPointerException();
    // The same list is returned by every exec call and cleared by the next one, so callers must
    // copy it to keep the rows. With a row callback set, it stays empty.
    results.clear();
    oneRow = false;
    native_exec(db_ptr, sql);
    return results;
  }

  /**
   * Executes a query that returns a single row.  Result is stored as an array
   * with the first entry being column 1, etc
   *
   * @param sql - the SQL query to execute
   * @return A row of results, the values stored at their corresponding column pos.
   * @exception SQLiteException - if an error occurs during statement execution
   */
  public final String[] execRow(String sql) throws SQLiteException
  {
    if (db_ptr == 0L) throw new SQLiteException("database closed");
    if (sql == null) throw new NullPointerException();
    // With oneRow set and no callback, each delivered row replaces the previous one in row. The
    // result is null when no row arrives.
    oneRow = true;
    row = null;
    native_exec(db_ptr, sql);
    return row;
  }

  /**
   * Executes a step-wise query. The returned iterator is registered with this
   * database and closed when the database is closed.
   *
   * @param sql - the SQL statement
   * @return Results iterator (i.hasNext(), i.next() casting returned object to a String[])
   * @exception SQLiteException - if an error occurs during statement execution
   */
  public final DatabaseIterator execStep(String sql) throws SQLiteException
  {
    if (db_ptr == 0L) throw new SQLiteException("database closed");
    long vm_ptr = native_compile(db_ptr, sql);
    DatabaseIterator it = new DatabaseIterator(vm_ptr);
    // Registered so close() finalizes the statement. Closing the iterator itself does not remove
    // it from dits.
    dits.add(it);
    return it;
  }

  /**
   * Retrieves the last inserted ROWID from a table (INTEGER PRIMARY KEY that was autoinserted)
   *
   * @return the last ROWID inserted
   * @exception SQLiteException - if an error occurs during last row retrieval
   */
  public int lastROWID() throws SQLiteException
  {
    if (db_ptr == 0L) throw new SQLiteException("database closed");
    return native_last_rowid(db_ptr);
  }

  /**
   * Set the temp directory.  Call before any SQLITE calls are made.
   * temp_dir is located in OS specific temp dir, or a absolute directory.
   * @param temp_dir The temporary directory where the SQLite database will create its temporary files.
   * (such as with ORDER BY queries that result in too many rows and need to sort it on disk).
   */
  public static void setTempDir(String temp_dir)
  {
    try {
      // Any Throwable, including a missing native library, is only printed, so this never fails
      // the caller.
      native_set_temp_dir(temp_dir);
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }
  /**
   * Retrieves the SQLITE version (as defined by SQLITE_VERSION string)
   * @return Version info for the SQLite system.
   */
  public static String getVersion()
  {
    try {
      return native_get_version();
    } catch(Throwable t) {
      t.printStackTrace();
      return "2.8.14"; // fallback when the native call fails
    }
  }
  // decode text encoded into DB, (\1 turned back into ')
  public static final String decodeString(String str)
  {
    int i = str.indexOf((char)SINGLE_BACKSLASH1);
    if (i>-1)
    {
      str = str.replace((char)SINGLE_BACKSLASH1, '\'');
    }
    return str;
  }
  // encode given text by turning single quotes (') into (\1)
  public static final String encodeString(String str)
  {
    int i = str.indexOf('\'');
    if (i>-1)
    {
      str = str.replace('\'', (char)SINGLE_BACKSLASH1);
    }
    return str;
  }

  // called from native code for each result row
  private int rowCallback(String[] row)
  {
    // A set callback takes precedence: its return value goes back to native code, and neither row
    // nor results is filled.
    if (callback != null)
      return callback.newRow(row);
    if (oneRow)
    {
      this.row = row;
      return 0;
    }
    // Null rows are skipped in list mode.
    if (row != null)
      results.add(row);
    return 0;
  }

  /**
   * Last-resort release of the native handle and iterators if close() was never called.
   */
  protected void finalize() throws Throwable
  {
    close();
  }

  /**
   * Private JNI to a SQL database
   */
  private long db_ptr;  /* Opaque SQLite pointer */
  private static final int SINGLE_BACKSLASH1 = 1;  // \0001
  private static native String native_get_version();
  private static native void native_set_temp_dir(String temp_dir);
  private native void native_exec(long db, String sql) throws SQLiteException;
  private native long native_open(String filename, int mode) throws SQLiteException;
  private static native void native_close(long db);
  private static native int native_last_rowid(long db);

  private static native void init();

  static native String[] native_step(long vm_ptr) throws SQLiteException;
  static native void native_finalize(long vm_ptr) throws SQLiteException;
  static native long native_compile(long db, String sql) throws SQLiteException;
}
