package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.renterex.lbp.TransferException;

/**
 * Each entry's stream goes to consumeStream, then finish closes the output. getError gives 0 or
 * the code of the last failure.
 */
public interface HashEntryStreamConsumer
{
	public void consumeStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException;
	
	public int getError();
	
	public void finish();
	
	public File getOutFile();
}
