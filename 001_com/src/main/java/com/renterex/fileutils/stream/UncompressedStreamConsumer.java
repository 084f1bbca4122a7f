/*
 * Restores an entry whose stream holds plain, uncompressed bytes, copying them from the entry
 * position up to the index row's file size. Without hot decompression, the output is named by the
 * hex hash in restoreDir.
 */
package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SearchData;
import com.dorrerex.util.TNETimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.RestoreRequest;
import org.renterex.lbp.SizeLimitedInputStream;
import org.renterex.lbp.TransferException;

public class UncompressedStreamConsumer extends BaseStreamConsumer
{
	private static final boolean DEBUG = false;

	public UncompressedStreamConsumer(RestoreRequest req, AbstractBackupClient.TransferStatistics stats, TNETimer watchdog, Logger logger, boolean showProgress)
	{
		super(req, stats, watchdog, logger, showProgress);
	}
	
	@Override
	public void prepareStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException
	{
		super.prepareStream(in, entry);
	
		if (!hotDecompress && !request.isStreamedDirect())
		{
			outFile = new File(restoreDir, hashName);
		}
		setupOutputStream();
	}

	@Override
	public void consumeStream() throws IOException, InterruptedException, TransferException
	{
		// The size is taken from the index row and replaces the entry-based value. The read is
		// limited to the bytes still missing: for example, size 5000 and pos 2000 give a limit of
		// 3000, and p must reach 5000.
		filesize = ((SearchData)entry.getFdata()).getIndexRowEntry().getFileSize();
		SizeLimitedInputStream sl = new SizeLimitedInputStream(in, filesize - entry.getPos());
		
		progressReceive(sl, dataOutput, entry.getPos(), filesize, true);
	}
}
