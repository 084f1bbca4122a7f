/*
 * Builds block patches without needing the old file at diff time. The old file is cut into fixed
 * blocks whose MD5 digests and block numbers go into a 2,097,152-bucket table, olddata, which
 * createOldFootprints computes or loadFootprints reads back. diff then digests each block of the
 * new file and looks it up to find an unused old block. It writes copy commands for forward runs,
 * insert commands with raw bytes otherwise, and the MD5 of the whole new file at the end. The new
 * file's digests are gathered into newdata, so saveNewFootprints can store them as the next base.
 */
package com.jalvelio.diff;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

public class MD5Delta extends NoCacheAlgorithm {
	
	//size of each memory mapped window of a file
	private static final int MIN_MMAP_SIZE = 256*1024*128;
	private static final int MIN_BLOCK_LEN = 256*128;
	private static final int MAX_BLOCKS = 250000;
	
	private byte []blockBuf;
	/**
	 * Tables indexed by the masked digest sum. Each bucket holds one Footprint per distinct digest
	 * and grows by copying into an array one entry longer.
	 */
	private Footprint olddata[][],newdata[][];
	private MessageDigest md;
	private static final String CHKSUM_ALGO = "md5";
	/**
	 * Used as a 21-bit mask, so the tables have LUT_SIZE+1 = 2,097,152 buckets.
	 */
	private static final int LUT_SIZE = (1<<21)-1;
	/**
	 * Largest bucket length seen so far; collisions counts blocks whose digest was already
	 * present.
	 */
	private int maxFootprintLen = 1;
	private int collisions;
	/**
	 * The block length the footprints were made with; diff refuses a blockLen larger than this.
	 */
	private int oldBlockLen;
	/**
	 * Size of the file the footprints describe. It is -1 until footprints are created or loaded,
	 * and after a diff it holds the new file's size.
	 */
	private long baseSize = -1;
	
	public MD5Delta() {
		try {
			md = MessageDigest.getInstance(CHKSUM_ALGO);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Could not get md5",e);
		}
		
	}
	
	public void setBlocklen(int bl) {
		blockLen = bl;
	}
	
	public int calculateBlockSize(long size) {
		// fixed block size, independent of the base size
		return MIN_BLOCK_LEN;
	}

	/**
	 * The patch file is deflate-compressed, with 64 KiB buffers on both sides of the compressor.
	 */
	public void diff(File newfile, File patchfile) throws IOException, InterruptedException {
		if (!newfile.exists()) {
			throw new IOException("new file does not exist");
		}
		try (FileInputStream in = new FileInputStream(newfile);
				OutputStream out = new BufferedOutputStream(new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(patchfile),128*512)),128*512)) {
			diff(in,out);
		}
	}

	/**
	 * Records the digest of new-file block pos in bucket index of newdata; the nfp argument is
	 * replaced by the bucket read here. A new digest gets its own Footprint, and a repeated digest
	 * has pos appended to its list.
	 */
	private final void update(byte []a, int pos, Footprint []nfp,int index) {
		Footprint fp = null;
		int []newlist;
		
		nfp = newdata[index];

		if (nfp == null) {
			newdata[index] = new Footprint[] {new Footprint(a,new int[] {pos})};
			return;
		}

		for (int i = 0;i<nfp.length;i++) {
			if (Arrays.equals(nfp[i].hash, a)) {
				fp = nfp[i];
				break;
			}
		}
		
		if (fp == null) {
			Footprint [] newfpt = new Footprint[nfp.length+1];			
			if (maxFootprintLen < newfpt.length) maxFootprintLen = newfpt.length;
			System.arraycopy(nfp, 0, newfpt, 0, nfp.length);
			newdata[index] = newfpt;
			newfpt[nfp.length] = new Footprint(a,new int[] {pos});
			return;
		} else {			
			newlist = new int[fp.indexlist.length+1];
			System.arraycopy(fp.indexlist, 0, newlist, 0, fp.indexlist.length);
			newlist[fp.indexlist.length] = pos;
			collisions++;
		}
		
		fp.indexlist = newlist;
	}

	private final int searchAndUpdate(byte []a, int pos) {
		int[] fp = null;
		// Uses the same bucket formula as createOldFootprints and loadFootprints, so a digest
		// lands in the same bucket in all three. The bytes are signed, so the sum can be negative
		// until the mask clears the sign.
		int index = ((int)a[0])+(((int)a[1])<<4)+(((int)a[2])<<8)+(((int)a[3])<<12)+(((int)a[4])<<16);
		index = index & LUT_SIZE;

		Footprint []nfp = olddata[index];

		//we're adding this to the new array for future searching
		update(a,pos,nfp,index);

		if (nfp == null) {
			return -1;
		}

		// Compares the full 16-byte digest, since unrelated digests can share a bucket.
		for (int i = 0;i<nfp.length;i++) {
			if (Arrays.equals(nfp[i].hash, a)) {
				fp = nfp[i].indexlist;
				break;
			}
		}

		if (fp == null) {
			return -1;
		}

		// Returns the first old block not yet matched and overwrites it with -1, so each old block
		// is handed out at most once. For example, a list {3, 7} yields 3, then 7, then -1.
		for (int i = 0;i<fp.length;i++) {
			if (fp[i] != -1) {
				int p = fp[i];
				fp[i] = -1;
				return p;
			}
		}

		return -1;
	}
	
	/**
	 * Keeps reading into b until b is full or a read returns -1.
	 */
	private final void readFully(InputStream in, byte []b) throws IOException {
		int r = in.read(b,0,b.length);
		int k;

		if (r == b.length) {
			return;
		}

		for (int j = r;j<b.length;j+=k) {
			k = in.read(b,j,(b.length-j));
			if (k <= -1) {
				break;
			}
		}
	}
	
	public void createOldFootprints(FileInputStream in) throws IOException, InterruptedException {
		createOldFootprints(in,null,null);
	}

	/**
	 * Reads the old file in mapped windows, digests each whole block in order and files it under
	 * its block number. When out is given, every byte including the leftover tail is copied to it
	 * and also fed to digest if present. With out null, digest sees only the whole blocks.
	 */
	public void createOldFootprints(FileInputStream in, OutputStream out, MessageDigest digest) throws IOException, InterruptedException {
		FileChannel inc = in.getChannel();
		MappedByteBuffer buf;
		long offset = 0;
		int index = 0;
		int entindex = 0,k;

		baseSize = inc.size();
		
		// if the block length was already specified, then this instance of the algo must be used
		if (blockLen == -1) {
			blockLen = calculateBlockSize(baseSize);

			//also, calculate one for a base size that's 25% bigger 
			// and use that value as the static block len for this diff 
			k = calculateBlockSize((long)(((double)baseSize)*1.25));
			
			// calculateBlockSize returns a constant here, so both results are equal and the
			// larger-of-two step keeps that value.
			if (k > blockLen) {
				blockLen = k;
			}
		}
		
		oldBlockLen = blockLen;

		// Progress is counted in KiB, and a progress sink must be set before this call.
		progress.setMaximum((int)(baseSize/1024));
		// Each call starts a fresh table, dropping any footprints from an earlier create or load.
		olddata = new Footprint[LUT_SIZE+1][];
		buf = inc.map(FileChannel.MapMode.READ_ONLY, 0, Math.min(baseSize, MIN_MMAP_SIZE));
		blockBuf = new byte[blockLen];
		
		Thread th = Thread.currentThread();
		
		// Only blocks followed by at least one more byte are digested. With baseSize 65536 and
		// 32768-byte blocks, the first block is footprinted, while the second, which ends exactly
		// at the file end, is left to the leftover step.
		while ((baseSize-offset) > blockLen) {
			// The window is used up, so the next one is mapped at offset. The interrupt check and
			// the progress update happen only here, once per window.
			if (buf.remaining() < blockLen) {
				if (th.isInterrupted()) {
					throw new InterruptedException();
				}
				
				progress.setValue((int)(offset/1024));
				buf = inc.map(FileChannel.MapMode.READ_ONLY, offset, Math.min(baseSize-offset,MIN_MMAP_SIZE));
				System.gc();
			}
			
			buf.get(blockBuf,0,blockLen);
			offset += blockLen;
			
			if (out != null) {
				out.write(blockBuf,0,blockLen);
			}
			if (digest != null) {
				digest.update(blockBuf,0,blockLen);
			}

			byte []fpt = md.digest(blockBuf);
			Footprint []fp;
			
			//calculate our index
			entindex = (fpt[0] + (fpt[1]<<4) + (fpt[2]<<8) + (fpt[3]<<12) + (fpt[4]<<16)) & LUT_SIZE;
						
			// index counts blocks in file order, so an entry's list holds the block numbers that
			// have its digest, in ascending order.
			fp = olddata[entindex];

			// This is the first digest in the bucket, so a one-entry bucket is created and the
			// loop moves on.
			if (fp == null) {
				fp = olddata[entindex] = new Footprint[]{new Footprint(fpt,new int[]{index++})};

				continue;
			}
			
			Footprint f = null;

			for (int i = 0;i<fp.length;i++) {
				if (Arrays.equals(fp[i].hash, fpt)) {
					f = fp[i];
					break;
				}
			}
			
			if (f == null) {
				Footprint[] newfpt = new Footprint[fp.length+1];
				
				if (maxFootprintLen < newfpt.length) maxFootprintLen = newfpt.length;
				
				System.arraycopy(fp, 0, newfpt, 0, fp.length);
				olddata[entindex] = newfpt;
				
				// A new digest in a shared bucket starts with a null list, which the step below
				// fills.
				f = newfpt[fp.length] = new Footprint(fpt,null);
			}
						
			int []ip;
			
			if ((ip = f.indexlist) != null) {
				
				k = ip.length;

				//we have a collision!
				int []newip = new int[k+1];

				System.arraycopy(ip, 0, newip, 0, k);
				newip[k] = index++;
				ip = newip;
				collisions++;
			} else {
				ip = new int[1];
				ip[0] = index++;
			}

			f.indexlist = ip;
		}
		
		// output leftover bytes
		if (out != null) {
			// The loop leaves at most blockLen bytes, so the tail fits in blockBuf.
			buf = inc.map(FileChannel.MapMode.READ_ONLY,offset,(baseSize-offset));
			buf.load();
			int rem = buf.remaining();
			buf.get(blockBuf,0,rem);
			out.write(blockBuf,0,rem);
			
			if (digest != null) {
				digest.update(blockBuf,0,rem);
			}
		}
	}
	
	public void saveOldFootprints(OutputStream out) throws IOException {
		saveFootprints(out,olddata);
	}
	
	public void saveNewFootprints(OutputStream out) throws IOException {
		saveFootprints(out,newdata);
	}
	
	/**
	 * Layout: a 0 version byte, baseSize as a long, blockLen as an int and the count of non-empty
	 * buckets. Then, for each bucket, its length, and for each footprint the 16 digest bytes, the
	 * list length and each block number. Bucket positions are not stored; the loader recomputes
	 * them from the digests.
	 */
	private void saveFootprints(OutputStream out, Footprint[][] data) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		
		dout.write(0);//version
		dout.writeLong(baseSize);
		// blockLen is written, not oldBlockLen; for saved new footprints this is the block length
		// the diff used.
		dout.writeInt(blockLen);

		//how many entries in the hashmap?
		int keys = 0;
		for (int i = 0;i<data.length;i++) {
			if (data[i] != null) keys++;
		}
		
		dout.writeInt(keys); //number of entries
		
		for (int i = 0;i<data.length;i++) {
			Footprint []nfpt = data[i];
			
			if (nfpt == null) continue;
			
			dout.writeInt(nfpt.length); //size of footprint bucket
			
			for (int j = 0;j<nfpt.length;j++) { 
				// The digest bytes go straight to out; DataOutputStream passes its own writes
				// straight through, so the order of the two is kept.
				out.write(nfpt[j].hash,0,nfpt[j].hash.length);
				
				dout.writeInt(nfpt[j].indexlist.length);
				
				for (int k = 0;k<nfpt[j].indexlist.length;k++) {
					dout.writeInt(nfpt[j].indexlist[k]);
				}
			}
		}
	}
	
	/**
	 * Rebuilds olddata from the saveFootprints layout and sets baseSize and oldBlockLen, leaving
	 * blockLen as it was.
	 */
	public void loadFootprints(InputStream inst) throws IOException {
		DataInputStream din = new DataInputStream(inst);
		byte ver = (byte)inst.read();

		if (ver != 0) {
			throw new IOException("invalid footprints file");
		}

		baseSize = din.readLong();
		oldBlockLen = din.readInt();
		int keys = din.readInt();

		// Rejects a key count that could not fit the table, and below a bucket over half its size,
		// before allocating space for them.
		if (keys > LUT_SIZE) {
			throw new IOException("footprint lut size to big ("+keys+")");
		}

		olddata = new Footprint[LUT_SIZE+1][];
		byte []fdata = null;
		
		for (int i = 0;i<keys;i++) {
			int size = din.readInt();
			
			if (size > (LUT_SIZE>>1)) {
				throw new IOException("footprint bucket to big to fit ("+size+")");
			}
			
			Footprint []nf = new Footprint[size];

			for (int j = 0;j<size;j++) {
				// 16 bytes is the length of an MD5 digest.
				fdata = new byte[16];

				readFully(inst,fdata);

				int ilen = din.readInt();

				int []indexes = new int[ilen];

				for (int k = 0;k<ilen;k++) {
					indexes[k] = din.readInt();
				}

				nf[j] = new Footprint(fdata,indexes);
			}
			
			//calculate our index
			int entindex = (fdata[0] + (fdata[1]<<4) + (fdata[2]<<8) + (fdata[3]<<12) + (fdata[4]<<16));
			
			// Every digest in a bucket maps to the same index, so the last one read stands for the
			// whole bucket.
			entindex = entindex & LUT_SIZE;
						
			olddata[entindex] = nf;
		}
	}
	
	/**
	 * Needs olddata and oldBlockLen from createOldFootprints or loadFootprints, and a progress
	 * sink, before it runs. The output is a header, then copy commands for runs of matched old
	 * blocks and insert commands carrying new bytes, then an end command with the new file's MD5.
	 */
	public void diff(FileInputStream instream, OutputStream outstream) throws IOException, InterruptedException {
		ByteBuffer patchbuf;
		ByteBuffer nobuf;
		MappedByteBuffer buf;
		
		// indexNum is the current new-file block number. copystart and copylen describe the
		// pending copy run as a block number and a block count, and lastindex is the last old
		// block used.
		int indexNum = -1;
		int copystart = -1;
		int copylen = 0;
		int lastindex = -1;
		long index = 0;
		long len;

		MessageDigest fileDigest;

		try {
			fileDigest = MessageDigest.getInstance(CHKSUM_ALGO);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Could not get md5",e);
		}
		
		newdata = new Footprint[LUT_SIZE+1][];
		FileChannel inc = instream.getChannel();
		
		if (blockLen == -1) {
			blockLen = calculateBlockSize(inc.size());
		}
		
		// The footprints must have been made with a block length of at least blockLen; otherwise
		// the IOException names both lengths.
		if (oldBlockLen < blockLen) {
			throw new IOException("Resized footprint block length:"+oldBlockLen+"<"+blockLen);
		}
		
		blockBuf = new byte[blockLen];
		patchbuf = ByteBuffer.allocate(blockLen*2);
		// Literal blocks gather here, up to 2 MiB. Byte 0 holds INSERT_INST, and bytes 1 to 4 hold
		// a length that is patched in on flush as the position minus these 5 header bytes.
		nobuf = ByteBuffer.allocate(2*1024*1024);
		
		PatchOutput.writeHeader(patchbuf, blockLen);
		outstream.write(patchbuf.array(),0,patchbuf.position());
		patchbuf.clear();
		
		len = inc.size();
		progress.setMaximum((int)(len/1024));
		buf = inc.map(FileChannel.MapMode.READ_ONLY, 0, Math.min(len, MIN_MMAP_SIZE));
		buf.load();
		fileDigest.reset();
		
		Thread th = Thread.currentThread();
		
		while ((len-index) > blockLen) {
			if (buf.remaining() < blockLen) {
				if (th.isInterrupted()) {
					throw new InterruptedException();
				}
				
				progress.setValue((int)(index/1024));
				buf = inc.map(FileChannel.MapMode.READ_ONLY, index, Math.min(len-index,MIN_MMAP_SIZE));
				System.gc();
			}
			
			buf.get(blockBuf,0,blockLen);
			index += blockLen;
			indexNum++;
			fileDigest.update(blockBuf,0,blockLen);

			int match = searchAndUpdate(md.digest(blockBuf),indexNum);
			
			// A match is used only if it lies after the last old block used and the new block ends
			// within baseSize; otherwise the block is sent as literal data.
			if ((match > -1) && (match > lastindex) && index < baseSize) {
				// Pending literal bytes are flushed first, so the commands stay in file order.
				if (nobuf.position() != 0) {
					nobuf.putInt(1,nobuf.position()-5);
					outstream.write(nobuf.array(),0,nobuf.position());
					nobuf.clear();
				}
				
				// Consecutive old blocks extend the run. Matches 4, 5, 6 give one copy with start
				// 4 and length 3, while 4 followed by 9 emits (4,1) and starts a new run at 9.
				if (copystart == -1 || lastindex == (match-1)) {
					if (copystart == -1) {
						copystart = match;
					}
					copylen++;
				} else {
					PatchOutput.emitCopy(copystart, copylen, patchbuf);

					// The copy commands stay buffered until fewer than 128 bytes of room are left.
					if (patchbuf.remaining() < 128) {
						outstream.write(patchbuf.array(),0,patchbuf.position());
						patchbuf.clear();
					}
					copystart = match;
					copylen = 1;
				}

				lastindex = match;
			} else {
				// A literal block ends any copy run, and that run is written out ahead of it.
				if (copystart > -1) {
					PatchOutput.emitCopy(copystart, copylen, patchbuf);
					copystart = -1;
					copylen = 0;
				}
				
				if (patchbuf.position() > 0) {
					outstream.write(patchbuf.array(),0,patchbuf.position());
					patchbuf.clear();
				}
				
				// When the buffer lacks room for another block, its length is patched in and it is
				// flushed before this block is added.
				if (nobuf.remaining() < blockLen) {
					nobuf.putInt(1, nobuf.position()-5);
					outstream.write(nobuf.array(),0,nobuf.position());
					nobuf.clear();				
				}
				
				if (nobuf.position() == 0) {
					// output the nocopy command, its length is filled in when the buffer is flushed
					nobuf.put((byte) PatchOutput.INSERT_INST);
					nobuf.putInt(0);
				}
				
				nobuf.put(blockBuf, 0, blockLen);
			}
		}
		
		if (patchbuf.position() > 0) {
			outstream.write(patchbuf.array(),0,patchbuf.position());
			patchbuf.clear();
		}

		// output nocopy remainder of leftovers
		if (nobuf.position() > 0) {
			nobuf.putInt(1,nobuf.position()-5);
			outstream.write(nobuf.array(),0,nobuf.position());
			nobuf.clear();
		}
		
		// A run still open at the end stays in patchbuf and goes out with the tail insert or with
		// the end command below.
		if (copystart > -1) {
			PatchOutput.emitCopy(copystart,copylen,patchbuf);
		}
		
		// The loop stops once at most blockLen bytes remain. With len 100000 and 32768-byte
		// blocks, three blocks are handled and 1696 bytes go out here as one insert.
		int left = (int)(len - index);
		
		if (len - index > 0) {
			buf = inc.map(FileChannel.MapMode.READ_ONLY, index, left);
			System.gc();
			buf.get(blockBuf,0,left);
			fileDigest.update(blockBuf,0,left);
			patchbuf.put((byte) PatchOutput.INSERT_INST);
			patchbuf.putInt(left);
			outstream.write(patchbuf.array(),0,patchbuf.position());
			patchbuf.clear();
			outstream.write(blockBuf,0,left);
		}

		patchbuf.put((byte) PatchOutput.END_INST);
		newFileHash = fileDigest.digest();
		
		patchbuf.put(newFileHash);
		
		outstream.write(patchbuf.array(), 0, patchbuf.position());
		// A later saveNewFootprints therefore records the new file's size as its base size.
		baseSize = len;
	}
	
	/**
	 * Drops both tables and the block buffer, so footprints must be created or loaded again before
	 * the next diff.
	 */
	public void releaseMemory() {
		olddata = null;
		newdata = null;
		blockBuf = null;
		System.gc();
	}
	
	/**
	 * One distinct MD5 digest and the block numbers that have it; diff overwrites the numbers it
	 * has used with -1.
	 */
	private final static class Footprint {		
		protected byte []hash;
		protected int []indexlist;
		
		private Footprint(byte []h, int []il) {
			hash = h;
			indexlist = il;
		}
	}

}
