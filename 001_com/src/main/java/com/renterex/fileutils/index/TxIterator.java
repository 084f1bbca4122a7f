/*
 * Iterates over archive transactions, giving the current transaction's hash, position and size.
 */
package com.renterex.fileutils.index;

/** The Iterator for archive transactions.
 */

public interface TxIterator extends IndexIterator
{
 public String getCurrentHash() throws IndexingException;

 public long getCurrentPos() throws IndexingException;

 public long getCurrentSize() throws IndexingException;
}
