/*
 * Checked exception for index operations; each constructor passes straight to Exception.
 */
package com.renterex.fileutils.index;

public class IndexingException extends Exception
{
 public IndexingException() { super(); }

 public IndexingException(Throwable e) { super(e); }

 public IndexingException(String msg) { super(msg); }

 public IndexingException(String msg, Throwable e) { super(msg, e); }
}
