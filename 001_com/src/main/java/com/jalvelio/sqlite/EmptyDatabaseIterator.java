package com.jalvelio.sqlite;

/**
 * Iterator with no elements; next() always throws RuntimeException
 */
public class EmptyDatabaseIterator extends DatabaseIterator
{
  public EmptyDatabaseIterator()
  {
    // A zero vm_ptr makes close() skip native_finalize.
    super(0L);
  }
  public boolean hasNext()
  {
    return false;
  }
  public Object next()
  {
    throw new RuntimeException("This is an iterator with no elements.");
  }
}
