package com.renterex.fileutils.index;

/** Iterator over query rows exposing the name and id of the current row
 * and access to further columns by name.
 */

public interface NameIterator extends IndexIterator
 {
  /**
   * @return true if iterator has fetched an underlying row and the row and current name are valid.
   */

  public boolean hasCurrent() throws IndexingException;

  /**
   * Valid only while hasCurrent is true.
   */
  public String getCurrentName();

  /**
   * Row id of the current row.
   */
  public int getCurrentId() throws IndexingException;

  /**
   * Returns the column value as the query produced it, so callers cast.
   */
  public Object getValue(String columnName) throws IndexingException;

  public String getIteratorName();
 }
