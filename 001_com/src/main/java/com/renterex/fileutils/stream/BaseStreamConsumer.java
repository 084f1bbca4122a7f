/*
 * Restores one backed-up file entry from an input stream into a file or into the request's own
 * output stream. prepareStream records the entry and its hex hash name, and for hot decompression
 * to disk it picks the target file. Subclasses then choose a file name if one is still needed and
 * call setupOutputStream, which sets dataOutput. consumeStream runs prepareStream and then the
 * subclass copy loop, which writes through one of the progressReceive methods. finish closes
 * whatever was opened and stamps the file date.
 */
package com.renterex.fileutils.stream;

import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.util.HexConvert;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.ExtHashEntry;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.RestoreCommand;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.ZFileInputStream;
import com.renterex.fileutils.ZlibByteCounterInputStream;
import com.renterex.shared.BackupUtils;
import com.dorrerex.util.TNETimer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.FileAlreadyExistsException;
import org.renterex.lbp.RestoreRequest;
import org.renterex.lbp.SizeLimitedInputStream;
import org.renterex.lbp.TransferException;

public abstract class BaseStreamConsumer implements HashEntryStreamConsumer
{
	protected RestoreRequest request;
	protected boolean hotDecompress = false;
	protected File restoreDir;
	protected AbstractBackupClient.TransferStatistics stats;
	protected File outFile;
	protected InputStream in;
	protected Logger logger;
	protected ExtHashEntry entry;
	protected char[] hexHash = new char[32];
	protected byte[] netbuf = new byte[2048];
	protected RandomAccessFile fout;
	protected DataOutput dataOutput;
	protected OutputStream restoreOut;
	protected String hashName;
	protected long filesize;
	protected boolean useBackupApi = false;
	/**
	 * Set to GENERAL_ERROR or SOCKET_ERROR just before progressReceive throws a TransferException,
	 * and 0 otherwise; callers read it through getError.
	 */
	protected int error = 0;
	protected boolean showProgress = false;
	protected TNETimer watchdog;
	protected boolean pushRestore = false;

	protected BaseStreamConsumer(RestoreRequest req, AbstractBackupClient.TransferStatistics stats, TNETimer watchdog, Logger logger, boolean showProgress)
	{
		this.request = req;
		this.restoreDir = req.getRestoreDir();
		this.hotDecompress = req.isHotDecompress();
		this.stats = stats;
		this.watchdog = watchdog;
		this.logger = logger;
		this.showProgress = showProgress;
	}
	
	public void prepareStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException
	{
		this.in = in;
		this.entry = entry;
		
		HexConvert.BinToHex(entry.getHash(), hexHash);
		hashName = new String(hexHash,0,hexHash.length);
		filesize = entry.getFdata().getSize();
		
		// Only hot decompression to disk needs the final path here. Otherwise outFile is not
		// assigned here: the subclass prepareStream names it, or the output is streamed direct.
		if (request.isHotDecompress() && !request.isStreamedDirect())
		{
			if (request.isToOriginalLocation())
			{
				String absoluteFileName = entry.getFdata().getAbsoluteFileName();
				// A path starting with PLUGIN: is split into a plugin id and a path, and that
				// plugin supplies the File to write.
				if (absoluteFileName.startsWith("PLUGIN:"))
				{
					String[] ss = PluginUtil.splitPluginPath(absoluteFileName);
					outFile = ((Plugin2) BackupCoreFactory.getContext().getPluginById(ss[0])).getFile(ss[1], absoluteFileName);
				}
				else
				{
					outFile = new File(absoluteFileName);
				}
				outFile.getParentFile().mkdirs();
			}
			else
			{
				outFile = BackupUtils.getRestoreToFile(entry.getFdata(), request.getExtractOptions());
			}
		}
	}

	@Override
	public void consumeStream(InputStream in, ExtHashEntry entry) throws IOException, InterruptedException, TransferException
	{
		// The order matters because the subclass consumeStream() reads in, entry and dataOutput,
		// which prepareStream sets.
		prepareStream(in, entry);
		consumeStream();
	}
	
	public abstract void consumeStream() throws IOException, InterruptedException, TransferException;

	@Override
	public void finish()
	{
		// Each output is closed in its own try, so a failure on one is only logged and the other
		// is still closed.
		try
		{
			if (fout != null)
			{
				fout.close();
			}
		}
		catch (Exception e)
		{
			logger.logWarning("Unable to close output stream to restored file: " + e.getMessage());
		}

		try
		{
			if (restoreOut != null)
			{
				restoreOut.close();
			}
		}
		catch (Exception ex)
		{
			logger.logWarning("Unable to close output stream to restored file: " + ex.getMessage());
		}
		if (outFile != null)
		{
			// File.setLastModified throws IllegalArgumentException for negative times, so such
			// dates are only logged.
			if (entry.getFdata().getDate() < 0)
			{
				logger.logWarning("Negative file date for file "+entry.getFdata().getAbsoluteFileName()+" ("+hashName+")");
			}
			else
			{
				outFile.setLastModified(entry.getFdata().getDate());
			}
			// Without hot decompression, the stored length becomes the entry position, which
			// setupOutputStream then uses as the resume offset.
			if (!hotDecompress)
			{
				entry.setPos(outFile.length());
			}
		}
	}

	protected void setupOutputStream() throws IOException
	{
		if (request.isStreamedDirect())
		{
			OutputStream out = request.getOutputStream();
			dataOutput = new DataOutputStream(out);
		}
		else
		{
			// Both checks apply only to hot decompression: with overwrite the old file is deleted,
			// and without it an existing file aborts with FileAlreadyExistsException.
			if (request.isHotDecompress() && request.getExtractOptions().overwrite)
			{
				outFile.delete();
			}
			else if (request.isHotDecompress() && outFile.exists())
			{
				throw new FileAlreadyExistsException(outFile);
			}

			if (request.isHotDecompress()
					&& useBackupApi)
			{
				restoreOut = RestoreCommand.getRestoreOutputStream(useBackupApi, outFile, ((SearchData)entry.getFdata()).getIndexRowEntry());
				dataOutput = (DataOutput)restoreOut;
			}
			else
			{
				// Seeking to the entry position and truncating there makes writing resume exactly
				// at that offset. For example, pos 4096 on a 5000-byte file keeps the first 4096
				// bytes and drops the rest.
				fout = new RandomAccessFile(outFile, "rw");
				fout.seek(entry.getPos());
				fout.setLength(entry.getPos());
				dataOutput = fout;
			}
		}
		watchdog.reset();
	}


	/**
	 * Copies raw bytes from the in field, reading at most filesize - pos bytes, while p counts up
	 * from pos. For example, filesize 10000 and pos 4000 give a limit of 6000. If the stream ends
	 * after 5000 bytes, p is 9000, not 10000, so SOCKET_ERROR is set.
	 */
	protected void progressReceive(DataOutput out, long filesize, long pos, long progressSize)
			throws IOException, TransferException, InterruptedException
	{
		int b = 1;
		long p = pos;
		
		if (showProgress)
		{
			stats.currentReset();
			stats.setCurrentSizeToSend(filesize);
		}

		InputStream sl = new SizeLimitedInputStream(in, filesize - pos);
		Thread currThread = Thread.currentThread();
		// The interrupt test runs after the read, so a chunk read while interrupted is not
		// written. A read of 0 ends the loop without the length check below.
		while ((b = sl.read(netbuf, 0, netbuf.length)) > 0 && !currThread.isInterrupted())
		{
			watchdog.reset();
			p += b;
			
			if (showProgress)
			{
				stats.add(b);
			}
			
			try
			{
				out.write(netbuf, 0, b);
			}
			catch (IOException e)
			{
				error = AbstractBackupClient.GENERAL_ERROR;
				throw new TransferException("Failed to write to destination drive:"
					+ e.getMessage());
			}
		}
		
		if (currThread.isInterrupted()) throw new InterruptedException(AbstractBackupClient.INTERRUPTED_STR);
		
		if (b == -1 && p != filesize)
		{
			error = AbstractBackupClient.SOCKET_ERROR;
			throw new TransferException("Connection closed by server");
		}		
	}
	
	/**
	 * Copies from the given stream with no limit of its own. p counts the bytes written from pos,
	 * and it must equal progressSize when the stream ends.
	 */
	protected void progressReceive(InputStream in, DataOutput out, long pos, long progressSize, boolean compressed) throws IOException, TransferException, InterruptedException
	{
		int b = 1;
		long p = pos;
		if (showProgress)
		{
			stats.currentReset();
			stats.setCurrentSizeToSend(progressSize);
		}
		// when available, progress is reported in compressed bytes consumed
		boolean hasByteCounter = false;
		ZlibByteCounterInputStream byteCounter = null;
		if (request.isHotDecompress() && in instanceof ZFileInputStream)
		{
			byteCounter = ((ZFileInputStream)in).getByteCounterStream();
			if (byteCounter != null) hasByteCounter = true;
		}
		Thread currThread = Thread.currentThread();
		while ((b = in.read(netbuf, 0, netbuf.length)) > 0 && !currThread.isInterrupted())
		{
			watchdog.reset();
			p += b;
			
			if (showProgress)
			{
				if (hasByteCounter)
				{
					int bytesReadNow = byteCounter.getBytesReadNow();
					stats.add(bytesReadNow);
					byteCounter.resetBytesReadNow();
				}
				else
				{
					stats.add(b);
				}
			}
			
			try
			{
				out.write(netbuf, 0, b);
			}
			catch (IOException e)
			{
				error = AbstractBackupClient.GENERAL_ERROR;
				throw new TransferException("Failed to write to destination drive:"
					+ e.getMessage());
			}
		}
		
		if (currThread.isInterrupted()) throw new InterruptedException(AbstractBackupClient.INTERRUPTED_STR);
		
		if (b == -1 && p != progressSize)
		{
			error = AbstractBackupClient.SOCKET_ERROR;
			throw new TransferException("Connection closed by server");
		}		
	}

	@Override
	public int getError() 
	{
		return error;
	}

	public void setShowProgress(boolean showProgress) 
	{
		this.showProgress = showProgress;
	}
	
	public void setUseBackupApi(boolean useBackupApi)
	{
		this.useBackupApi = useBackupApi;
	}
	
	@Override
	public File getOutFile()
	{
		return outFile;
	}
	
	public boolean isPushRestore() 
	{
		return pushRestore;
	}

	public void setPushRestore(boolean pushRestore) 
	{
		this.pushRestore = pushRestore;
	}
}
