package com.renterex.fileutils;

import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.zip.CRC32;

/**
  A class for generating differential streams for PatchApply class
*/

public class Patch
{
  private OutputStream     out;
  private DataOutputStream dout;
  private DataOutputStream spout;
  private int              buf_size;

  private int              MAX_LEVEL         = 500; //Set these to lower values to speed up the compare algorithm.
  private int              MIN_LENGTH        = 13;
  private int              NewBufSize, OldBufSize;
  private int[]            HTab;
  private int[]            HList;
  private byte[]           oldbuf;
  private byte[]           newbuf;
  private byte[]           patchbuf;
  private ByteArrayOutputStream patchInstBuf; // writes patch instructions here, then appended to patch buffer
  private CRC32            crc;
  private int badBlockCnt;
  private int BAD_MATCH_THRESHOLD = 50;
  private int BAD_BLOCK_THRESHOLD = 30;
  private boolean abortBadPatch = false;
  private ResourceBundle messages = BackupUtils.getLbMessages();
  static final int BUF_SIZE = 1024*1024*2;  //Use 2megs
  static final int MAGIC_NUMBER = 7259232;
  static final int VER = 1;
  private long inStreamRead;
//Progress Reporting Variables
  private ProgressIndicator pbar;

  private static final boolean DEBUG = false;

 /**
   *@param  pbar    Receives the progress of patch generation.
   *@param  bbsize  The size of the blocks that the files will be broken into.
   */

	public Patch(ProgressIndicator pbar, int bbsize)
	{
		this.pbar = pbar;
		crc = new CRC32();
		oldbuf = new byte[bbsize];
		newbuf = new byte[bbsize];
		HTab = new int[131072];
		HList = new int[bbsize];
		patchInstBuf = new ByteArrayOutputStream(4095);
		spout = new DataOutputStream(patchInstBuf);
		this.buf_size = bbsize;

		UserSettings usett = BackupCoreFactory.getUserSettings();



		BAD_BLOCK_THRESHOLD = usett.getInt("patch.bad_block_threshold", 30);
		BAD_MATCH_THRESHOLD = usett.getInt("patch.bad_match_threshold", 50);
		abortBadPatch = usett.getBoolean("patch.abort_bad", false);
	}

	public Patch(ProgressIndicator pbar)
	{
		this(pbar, BUF_SIZE);

	}


	/**Number of bytes read from newf*/
	public long getInStreamRead()
	{
		return(inStreamRead);
	}

	public void setProgressBar(ProgressIndicator ip)
	{
		pbar = ip;
	}

	private final void computeHash()
	{
		Arrays.fill(HTab, 0);
		int hash1, hash2, hash3;
		hash1 = oldbuf[0];
		hash2 = oldbuf[1];
		hash3 = oldbuf[2];
		int lastKey = Integer.MAX_VALUE;
		int oldLim = OldBufSize-3;

		for(int i=0; i< oldLim; i++)
		{

		    int	hkey = (hash1 << 9 ^ hash2 << 5 ^ hash3) & 0x1FFFF;

		    if(hkey != lastKey)
			{
		   	    HList[i] = HTab[hkey];
		  		HTab[hkey] = i;
		  		lastKey = hkey;
			}
		    hash1 = hash2;
		    hash2 = hash3;
		    hash3 = oldbuf[i + 3];
	  	}
	}


	//----------------------------------------------------------------------------

	private final void diffBuffers() throws IOException
	{
		int badBytes = 0, lasGoodBlockCnt = 0;
		int matchOffset;


        int patchBufPos = 0;
        patchInstBuf.reset(); // instructions are buffered so that the data
        // buffer can be written first, then the instructions.


	//-------------------------- Build HashTable -----------------------------

	computeHash();

	//-------------------------- Compare Blocks ------------------------------

		int i;
		matchOffset = 0;
		int	hkey;
		i = 0;
		int	newLim = NewBufSize - 3;

		while(i < newLim)
		{
			int	hash1 = newbuf[i], hash2 = newbuf[i + 1], hash3 = newbuf[i + 2];
			hkey = (hash1 << 9 ^ hash2 << 5 ^ hash3) & 0x1FFFF;
			int	maxl = MIN_LENGTH-1;
			int level = 0;
			int k = HTab[hkey];

			while(k != 0 && level < MAX_LEVEL)
			{
				level++;
				int	j = 0;
				int	tmp = NewBufSize - i;                   //Simple buffer limiting
				int	bt = OldBufSize - k;
				int	l = 0;

				if(tmp <= bt)
					l = tmp;
				else
					l = bt;
				l--;

				if(65535 <= l)
					l = 65535;

				while(j < l && newbuf[i + j] == oldbuf[k + j])
					j++;
				if(j > maxl)
				{
					if(j == 65535)
						level = MAX_LEVEL;
					maxl = j;
					matchOffset = k;
				}
				k = HList[k];
			}
			// no match long enough: copy the byte into the patch data
			if(maxl < MIN_LENGTH)
			{


				badBytes++;
				lasGoodBlockCnt = 0;
				patchbuf[patchBufPos++] = newbuf[i++];

			    continue;
			}
			else //(maxl >= MIN_LENGTH)
			{
				if(++lasGoodBlockCnt > 5)
				{
					lasGoodBlockCnt = 5;
					badBytes = 0;
				}
			}

                spout.writeChar(maxl);
                spout.writeInt(matchOffset);
                spout.writeInt(i);
                i += maxl;

		}

        for(; i<NewBufSize; i++) // write out the last bytes of file. instructions already written
        	patchbuf[patchBufPos++] = newbuf[i];

		spout.writeChar(0);
		spout.writeInt(0);
		spout.writeInt(NewBufSize); // repeat the block length so that when patch applier wants to write out
		// a block from old file, it can finish writing any left over from its buffer.

        dout.writeInt(patchBufPos);
		dout.writeInt(patchInstBuf.size());

		out.write(patchbuf, 0, patchBufPos);
		patchInstBuf.writeTo(out);

        if(badBytes > this.BAD_MATCH_THRESHOLD)
        {
        	badBlockCnt++;
        }
        else
        {
        	badBlockCnt = 0;
        }

}

//----------------------------------------------------------------------------

private final int readBlock(InputStream sin, byte[] buf) throws IOException
{
    int read_offset = 0;
    int totalBytesRead = 0;

    // keep calling read() until the buffer is full or EOF
    do
    {
        read_offset += totalBytesRead;
        totalBytesRead = sin.read(buf, read_offset, buf_size - read_offset);
    }
    while( (read_offset < buf_size) && (totalBytesRead > -1) );
    return(read_offset);
}


  /**
   * This routine is called when a patch is asked for.  In order to keep
   * from eating too much memory, this routine breaks the files into pieces
   * and compares them piece by piece.
   *
   *@param  newIn      The updated version of the file to generate a patch for
   *@param  oldIn      The original version of the file
   *@param  patchOut    The patch file.
   *@param totalLength Overall number of bytes to be involved.
   *@exception  IOException  If can't write a file or read a file.
   *@exception  InterruptedException Thrown if thread Interrupt signal is received.
   *@exception UselessPatchException Thrown if the bad block count exceeds a certain threshold
   */

  public void extract(InputStream newIn, InputStream oldIn, OutputStream patchOut, long totalLength) throws InterruptedException, IOException
  {

    Thread thr = Thread.currentThread();
    long overallWritten=0;
    badBlockCnt = 0;
	inStreamRead = 0;

	if(totalLength > 100000000) // faster, coarser comparison for big files.
	{
		MAX_LEVEL = 200;
		MIN_LENGTH = 20;
	}

	out = new BufferedOutputStream(patchOut);

    pbar.setMaximum( (int) (totalLength/1024) );
	pbar.setValue(0);

    dout = new DataOutputStream(out);

    if(patchbuf == null)
	    patchbuf = new byte[buf_size];

    dout.writeInt( Patch.MAGIC_NUMBER );
    out.write( Patch.VER ); // write version number as next byte
    dout.writeLong(totalLength);

//----------------------------Create Patch------------------------------
    NewBufSize = 1;
    while(NewBufSize > 0) //Loop through till we hit the end of file.
    {
        if(thr.isInterrupted())
	    	throw new InterruptedException();

        if(abortBadPatch && badBlockCnt > BAD_BLOCK_THRESHOLD)
		{
			throw new UselessPatchException(messages.getString("B_5_Gave_up_Not_worth_patching"), overallWritten, totalLength, badBlockCnt); // give up if completely different
		}

	  // read out a new block from the new file
		NewBufSize = readBlock(newIn, newbuf);
		if(NewBufSize == 0)
			continue;

		inStreamRead+=NewBufSize;

	  // read out a matching block from the old file
		OldBufSize = readBlock(oldIn, oldbuf);

		dout.writeInt(OldBufSize);

		if(NewBufSize < 4 || OldBufSize < 4 || NewBufSize/4 > OldBufSize)
		{
			dout.write(0); // patch flag = 0
			dout.writeInt(NewBufSize);

			crc.reset();
			crc.update(newbuf, 0, NewBufSize);
			dout.writeInt((int)crc.getValue());

			out.write(newbuf, 0, NewBufSize);
	  	}
		else
		{
			dout.write(1); // patch flag = 1
			crc.reset();
			crc.update(newbuf, 0, NewBufSize);
			dout.writeInt((int)crc.getValue());

			crc.reset();
			crc.update(oldbuf, 0, OldBufSize);
			dout.writeInt((int)crc.getValue());

			diffBuffers();
		}

		overallWritten+=NewBufSize;
		pbar.setValue( (int) (overallWritten/1024) );
	}

	out.flush();
}


protected void finalize() throws Throwable
{
	crc=null;
	oldbuf=null;
	newbuf=null;
	HTab=null;
	HList=null;
	patchbuf=null;

	super.finalize();

}

}
