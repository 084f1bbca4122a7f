/*
 * Declares an empty interface with no methods of its own.
 */
package com.renterex.fileutils.index;

public interface HashIterator{
}
