/*
 * Restores an archived entry by always decompressing its stream through ZFileInputStream. Without
 * hot decompression, the output is a file in restoreDir named by the hex hash plus .ztmp.
 */
package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.ZFileInputStream;
import com.dorrerex.util.TNETimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.renterex.lbp.ArchiveFilesRequest;
import org.renterex.lbp.TransferException;

public class BriefcaseStreamConsumer extends BaseStreamConsumer
{

	public BriefcaseStreamConsumer(ArchiveFilesRequest req, TNETimer watchdog, Logger logger, boolean showProgress)
	{
		// No statistics object is passed, so stats is null in this consumer.
		super(req, null, watchdog, logger, showProgress);
	}

	@Override
	public void prepareStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException
	{
		super.prepareStream(in, entry);
		if (!hotDecompress && !request.isStreamedDirect())
		{
			outFile = new File(restoreDir, hashName+".ztmp");
		}
		setupOutputStream();
	}

	@Override
	public void consumeStream() throws IOException, InterruptedException, TransferException
	{
		if (logger.isDebugEnabled()) logger.logDebug("restoring normal file");
		ZFileInputStream zin = new ZFileInputStream(in);
		// The bytes written, counted from the entry position, must add up to the entry's filesize.
		progressReceive(zin, dataOutput,  entry.getPos(), filesize, true);
	}

}
