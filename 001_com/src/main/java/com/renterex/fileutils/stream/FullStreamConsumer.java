/*
 * Restores a compressed entry whose compressed length comes either from the index row or from the
 * stream itself. With hot decompression, only that many bytes are read, decompressed and counted
 * for progress. Otherwise the compressed bytes are copied as they are to a hash-named .ztmp file.
 */
package com.renterex.fileutils.stream;

import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.ZFileInputStream;
import com.renterex.fileutils.ZlibByteCounterInputStream;
import com.dorrerex.util.TNETimer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.RestoreRequest;
import org.renterex.lbp.SizeLimitedInputStream;
import org.renterex.lbp.TransferException;

public class FullStreamConsumer extends BaseStreamConsumer
{
	public FullStreamConsumer(RestoreRequest req, AbstractBackupClient.TransferStatistics stats, TNETimer watchdog, Logger logger, boolean showProgress)
	{
		super(req, stats, watchdog, logger, showProgress);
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
		DataInputStream ds = new DataInputStream(in);
		
		long compressedSize;

		// Push restores take the size from the index row. Other restores read it as an 8-byte
		// big-endian long that leads the stream.
		if (isPushRestore())
		{
			compressedSize = ((SearchData) entry.getFdata()).getIndexRowEntry().getCompressedSize();
		}
		else
		{
			compressedSize = ds.readLong();
		}

		if (logger.isDebugEnabled())  logger.logDebug("restoring normal file");
		if (hotDecompress)
		{
			// Reading stops at compressedSize. The counter feeds compressed-byte progress, and the
			// decompressed output must total filesize.
			SizeLimitedInputStream sl = new SizeLimitedInputStream(in, compressedSize);
			
			ZlibByteCounterInputStream byteCnt = new ZlibByteCounterInputStream(sl);
			ZFileInputStream zin = new ZFileInputStream(byteCnt);
			zin.setByteCounterStream(byteCnt);
			progressReceive(zin, dataOutput, entry.getPos(), filesize, true);
		}
		else
		{
			// Without hot decompress, the compressed bytes are stored unchanged until the position
			// reaches compressedSize.
			progressReceive(dataOutput, compressedSize, entry.getPos(), filesize);
		}
	}

}
