/*
 * Restores an entry whose stream is compressed patch data by decompressing it with
 * ZFileInputStream. Without hot decompression, it writes to restoreDir under the bare hex hash
 * name.
 */
package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.ZFileInputStream;
import com.dorrerex.util.TNETimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.RestoreRequest;
import org.renterex.lbp.TransferException;

public class PatchStreamConsumer extends BaseStreamConsumer
{

	public PatchStreamConsumer(RestoreRequest req, AbstractBackupClient.TransferStatistics stats, TNETimer watchdog, Logger logger, boolean showProgress)
	{
		super(req, stats, watchdog, logger, showProgress);
	}

	@Override
	public void prepareStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException
	{
		super.prepareStream(in, entry);
		if (!hotDecompress && !request.isStreamedDirect())
		{
			// Unlike the full and briefcase consumers, this file name has no .ztmp suffix.
			outFile = new File(restoreDir, hashName);
		}
		setupOutputStream();
	}
	
	@Override
	public void consumeStream() throws IOException, InterruptedException, TransferException
	{
		if (logger.isDebugEnabled()) logger.logDebug("restoring patched file, compressed");
		ZFileInputStream zin = new ZFileInputStream(in);
		// The expected output length is the index row's file size, not the size from the entry's
		// own data.
		progressReceive(zin, dataOutput, entry.getPos(), ((SearchData)entry.getFdata()).getIndexRowEntry().getFileSize(), true);
	}

}
