package com.renterex.fileutils;

import com.renterex.gui.ProgressIndicator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
  A class for applying differential streams produced by the Patch class.
*/

public class PatchApply
{
	private byte[] oldbuf, patchbuf, OutSpBuf;

    InputStream oldf;
    InputStream patchf;
    OutputStream     out;
	private DataInputStream dinpf;
	private CRC32 crc;
    private static final int T3_SIZE = 10;

//Progress Reporting Variables

	ProgressIndicator progress;

    static final boolean DEBUG = false;
	static final int VER_SUPPORTED = 1;

	public PatchApply(ProgressIndicator progress)
	{
		this(progress, Patch.BUF_SIZE);

	}

	public PatchApply(ProgressIndicator progress, int buf_size)
	{
		this.progress = progress;
  		crc = new CRC32();

	// Create the buffers
        oldbuf = new byte[buf_size];
        patchbuf = new byte[buf_size];

	}


//----------------------------------------------------------------------------

  private final void ExtractBuf() throws IOException
    {
		int patch_buf_top = 0, buf_from = 0, matchLength;
		int patch_inst_size, outPos = 0, oldOffset, newOffset;

	// Read in file with instructions

	patch_buf_top = dinpf.readInt();
	patch_inst_size = dinpf.readInt();

		readFixed(patchf, patchbuf, patch_buf_top);

		OutSpBuf = new byte[patch_inst_size];

		readFixed(patchf, OutSpBuf, patch_inst_size);

		DataInputStream spin = new DataInputStream(new ByteArrayInputStream(OutSpBuf));
		int inst_count = patch_inst_size/T3_SIZE;

	for(int i=0; i<inst_count; i++)
	{
		matchLength = spin.readChar();
		oldOffset = spin.readInt();
		newOffset = spin.readInt();

            int literalLength = newOffset-outPos;
            if(literalLength > 0)
            {
                crc.update(patchbuf, buf_from, literalLength);
                out.write(patchbuf, buf_from, literalLength);

                buf_from += literalLength;

                outPos += literalLength;
            }

        if(matchLength > 0)
        {
            crc.update(oldbuf, oldOffset, matchLength);
            out.write(oldbuf, oldOffset, matchLength);

            outPos += matchLength;
        }
	}

}

//----------------------------------------------------------------------------

    private final int readFixed(InputStream sin, byte[] buf, int reqLen) throws IOException
    {
            int total_read_offset = 0;
            int bytesRead = 0;
        do
        {
            total_read_offset += bytesRead;
            bytesRead = sin.read(buf, total_read_offset, reqLen - total_read_offset);
        }
        while( (total_read_offset < reqLen) && (bytesRead > -1) );
        return(total_read_offset);
    }



  //----------------------------------------------------------------------------


 public void close() throws IOException{out.close();}

  /**
   * Applies a patch, writing the reconstructed version of the file to out.
   *
   *@param  patchf  The diff file.
   *@param  oldf    The original version of the file
   *@param  out    The new version of the file.
   *@exception  IOException  Throwed if the patch is invalid or the file can't be written.
   */

    public void applyPatch(InputStream patchf, InputStream oldf, OutputStream out) throws IOException
    {
        this.oldf =oldf;
        this.out = out;
        this.patchf = patchf;

        
	//Read in the diff file into a byte buffer and initialize stream

	dinpf = new DataInputStream(patchf);

        long readLength = 0;

		if(dinpf.readInt() != Patch.MAGIC_NUMBER)
			throw new IOException("invalid patch file");
        
        if(patchf.read() > VER_SUPPORTED)
			throw new IOException("patch file version not supported");
			
		long totalLength = dinpf.readLong();
        progress.setMaximum( (int) ( totalLength/1024 ) );
		progress.setValue(0);

	//-------------------------- Compute Differences ------------------------

        while(true)
        {

            int oldBufSize;

            try
		    {
               oldBufSize = dinpf.readInt();
            }
            catch(java.io.EOFException e)
			{
				// not an error: the patch stream ends when no more blocks follow
				break;
			}


		    int readToBufSize = readFixed(oldf, oldbuf, oldBufSize);
            int type_of_buf = dinpf.read(); //Read one byte flag
            int newBufSize = 0;


            switch(type_of_buf)
            {


                case 0: // no patch was done
				{
					newBufSize = dinpf.readInt();
	                if(newBufSize == 0) // no more data in the patch
	                    break;



					int crcFromPatch = dinpf.readInt();

	                readToBufSize = readFixed(patchf, patchbuf, newBufSize);

					crc.reset();
					crc.update(patchbuf, 0, newBufSize);

					if(crcFromPatch != (int)crc.getValue())
					{
						throw new IOException("patch crc check failed on copy");
					}


					out.write(patchbuf, 0, newBufSize);

					break;
                }

            	case 1: // byte patch
                {
					int crcFromPatch = dinpf.readInt();
					dinpf.readInt(); // crc of the old file segment, not checked

					crc.reset();
					ExtractBuf(); // writes the extracts out

					if(crcFromPatch != (int)crc.getValue())
					{
						throw new IOException("patch crc check failed on extract");
					}


					break;
				}
                default:
                    throw new IOException("invalid patch flag");
            } //switch

			readLength += readToBufSize;

			progress.setValue( (int) (readLength/1024) );
        }
    }

	protected void finalize() throws Throwable
	{
		oldbuf = null;
		patchbuf = null;
		OutSpBuf = null;
		crc = null;

		super.finalize();
	}
}
