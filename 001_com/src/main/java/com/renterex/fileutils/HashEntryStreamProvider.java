/*
 * Supplies an InputStream for an IndexRowEntry, possibly failing with IOException.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexRowEntry;

import java.io.IOException;
import java.io.InputStream;

public interface HashEntryStreamProvider {
	InputStream provideStream(IndexRowEntry entry) throws IOException;
}
