/*
 * Produces a patch by rsync-style block matching. createFootprints hashes each full,
 * non-overlapping block of the base file into lut, a 2^21-bucket table of Footprint entries. Each
 * entry holds one hash and the indices of the blocks that produced it. diff then walks the new
 * file block by block; hits, optionally checked byte for byte when verifyMatches is set, grow COPY
 * runs of consecutive base blocks. On a miss it rolls the hash one byte at a time, collecting
 * skipped bytes into INSERT records until a block matches again. Leftover bytes become a final
 * INSERT, and END carries the MD5 of the whole new file, which PatchOutput.patch checks. Both
 * passes read through memory-mapped windows of up to 32 MiB, and search consumes each index so a
 * base block is matched at most once.
 */
package com.jalvelio.diff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;

/** A simple differential transfer algorithm like rsync
 * Builds a simple lookup hash table.
 * Even though different chrsums are used, collisions on lower bits are possible with big files.
 */
public class SimpleDelta extends CacheAlgorithm {

  /**
   * Window size for memory mapping, 8192 * 4096 = 33,554,432 bytes; a window is remapped from the
   * current cursor when fewer than blockLen bytes remain in it.
   */
  private final static int MIN_MMAP_SIZE = 8192 * 4096;
  private final static int MIN_BLOCK_LEN = 4096;
  /**
   * Used only when blockLen is -1: blockLen = max(baseSize / 250000, 4096). Example: a
   * 2,000,000,000-byte base gives 8000-byte blocks.
   */
  private final static int MAX_BLOCKS = 250000;

  /**
   * Bucket index is (footprint ^ footprint >>> 32) & 0x1FFFFF; each bucket array holds Footprints
   * with distinct hash values.
   */
  private Footprint[][] lut;
  /**
   * Holds the current block. During rolling it is a circular window whose oldest byte sits at len
   * + 1.
   */
  private byte[] blockBuf;

  public SimpleDelta() {
    // Starts at 4095, so diff's automatic sizing only runs after setBlocklen(-1).
    blockLen = MIN_BLOCK_LEN - 1;
  }

  /**
   * Must be called before diff; -1 selects automatic sizing from the base file size.
   */
  public void setBlocklen(int l) {
    blockLen = l;
  }

  /**
   * The try-with-resources closes the streams; the stream overload also closes them itself.
   */
  public void diff(File basefile, File newfile, File deltafile) throws IOException, InterruptedException {
    if (!basefile.exists())
      throw new IOException("base file does not exist");
    if (!newfile.exists())
      throw new IOException("new file does not exist");
    try (FileInputStream basefis = new FileInputStream(basefile);
        FileInputStream newfis = new FileInputStream(newfile);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(deltafile), 65536)) {
      diff(basefis, newfis, out);
    }
  }

  /** Find a single footprint in the lookup table
   * @param footprint
   * @return -1 if no matches, otherwise the block index number.
   * ('index' in 'indexlist' is the position in the base file of the block)
   */
  private final int search(long footprint) {

    Footprint[] l = lut[(int)((footprint ^ (footprint >>> 32)) & 0x1FFFFF)];
    if (l == null)
      return -1;
    int[] il = null;
    for (int i = 0; i < l.length; i++) {
      if (l[i].hash == footprint) {
        il = l[i].indexlist;
        break;
      }
    }

    if (il == null)
      return -1;
    for (int i = 0; i < il.length; i++) {
      if (il[i] != -1) {
        int index = il[i];
        il[i] = -1;
        return index;
      }
    }
    return -1;
  }

  /** Make a footprint table from a file
   * @param basechannel
   * @throws IOException
   * @throws InterruptedException
   */
  private void createFootprints(FileChannel basechannel) throws IOException, InterruptedException {
    int maxlistlen = 1;
    int j = 0;
    int collisions = 0;
    long size = basechannel.size();
    // one footprint per blockLen
    long footprint;
    Footprint f;

    progress.setMaximum((int)(size / 1024));
    //hashtable with 2 million buckets
    lut = new Footprint[0x200000][];
    // Map at most 32 MiB at a time; the int cast is safe because of the min.
    MappedByteBuffer mm = basechannel.map(FileChannel.MapMode.READ_ONLY, 0, (int)Math.min(size, MIN_MMAP_SIZE));
    blockBuf = new byte[blockLen];
    long cursor = 0;
    while (size - cursor > blockLen) {
      // Remapping starts at cursor, so no block straddles two windows even when the window size is
      // not a multiple of blockLen.
      if (mm.remaining() < blockLen) {
        int readblocklen = (int)Math.min(size - cursor, MIN_MMAP_SIZE);
        progress.setValue((int)(cursor / 1024));
        mm = basechannel.map(FileChannel.MapMode.READ_ONLY, cursor, readblocklen);
        mm.load();
        System.gc();
      }
      mm.get(blockBuf, 0, blockLen);
      cursor += blockLen;
      footprint = hash.compute(blockBuf, 0, blockLen);

      Footprint[] bucketlist = lut[(int)((footprint ^ footprint >>> 32) & 0x1FFFFF)];
      // Empty bucket: store a one-entry list and move on to the next block.
      if (bucketlist == null) {
        bucketlist = new Footprint[1];

        lut[(int)((footprint ^ footprint >>> 32) & 0x1fffffL)] = bucketlist;
        bucketlist[0] = new Footprint(footprint, new int[] {j});
        j++;
        continue;
      }

      f = null;
      for (int i = 0; i < bucketlist.length; i++) {
        if (bucketlist[i].hash == footprint) {
          f = bucketlist[i];
          break;
        }
      }

      // No entry with this hash yet: grow the bucket by one slot by copying, and track the longest
      // bucket for the statistics line.
      if (f == null) {
        Footprint[] bucketlist2 = new Footprint[bucketlist.length + 1];
        if (maxlistlen < bucketlist2.length)
          maxlistlen = bucketlist2.length;
        System.arraycopy(bucketlist, 0, bucketlist2, 0, bucketlist.length);
        lut[(int)((footprint ^ footprint >>> 32) & 0x1fffffL)] = bucketlist2;
        bucketlist = bucketlist2;
        f = new Footprint(footprint, null);
        bucketlist2[bucketlist.length - 1] = f;
      }

      // Append j to an existing index list; collisions counts repeats of the same footprint,
      // whether from identical blocks or hash clashes.
      int[] fil = f.indexlist;
      if (fil != null) {
        int[] fil2 = new int[fil.length + 1];
        System.arraycopy(fil, 0, fil2, 0, fil.length);
        fil = fil2;
        fil[fil.length - 1] = j;
        collisions++;
      }
      else
        fil = new int[] {j};
      f.indexlist = fil;
      j++;
    }
    System.out.println("Max footprint bucket len:" + maxlistlen);
    System.out.println(collisions + " collisions");

  }

  /**
   * The order matters here. Block length is fixed and the hash length set before createFootprints,
   * the header is written, then the new file is scanned. Every byte of the new file passes through
   * md5.update exactly once, in file order, so the END checksum matches what patching rebuilds.
   * All three streams are closed at the end.
   */
  public void diff(FileInputStream basefis, FileInputStream clientfis, OutputStream outstream) throws IOException, InterruptedException {
    long clientFileCursor = 0;
    int blocksFound = 0;
    int totalFalse = 0;

    int candidate;
    int copyPos = -1;
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    }
    catch (Exception _x) {
      _x.printStackTrace();
      throw new IOException("Could not get MD5");
    }
    FileChannel clientchannel = clientfis.getChannel();
    FileChannel basechannel = basefis.getChannel();
    if (blockLen == -1) {
      blockLen = (int)Math.max(basechannel.size() / MAX_BLOCKS, MIN_BLOCK_LEN);
    }
    System.out.println("Block size:" + blockLen);

    byte[] noMatch = new byte[blockLen];

    blockBuf = new byte[blockLen];
    hash.setHashLen(blockLen);

    long t = System.currentTimeMillis();

    createFootprints(basechannel);

    System.out.println("Creating footprints took (ms):" + (System.currentTimeMillis() - t));

    long footprint;

    int len = 0;

    // Holds the header, COPY records and the final INSERT of blockLen-1 bytes plus its 5-byte
    // prefix, hence twice the block length.
    ByteBuffer outbb = ByteBuffer.allocate(blockLen * 2);

    // Collects one INSERT record, with a zero placeholder length at bytes 1 to 4 that is filled in
    // just before writing.
    ByteBuffer insbb = ByteBuffer.allocate(1024 * 1024 * 2);

    //header
    outbb.putInt(PatchOutput.MAGIC);
    outbb.put((byte)PatchOutput.VER);
    outbb.put((byte)PatchOutput.PATCH_ALGO);
    //blocklen
    outbb.putInt(blockLen);
    outstream.write(outbb.array(), 0, outbb.position());
    outbb.clear();

    //client size
    long clientSize = clientchannel.size();

    progress.setMaximum((int)(clientSize / 1024));
    long size = basechannel.size();
    MappedByteBuffer mm = clientchannel.map(FileChannel.MapMode.READ_ONLY, 0, (int)Math.min(clientSize, MIN_MMAP_SIZE));
    // Receives the candidate base block for byte-by-byte verification.
    ByteBuffer bb2 = ByteBuffer.allocate(blockLen);

    long clen;
    md5.reset();

    boolean deferredInsertNeeded = false;
    byte[] bb2arr = bb2.array();

    // Base index of the last matched block; a new hit extends the current COPY run only when it
    // equals lastMatchIndex + 1.
    int lastMatchIndex = 0;
    // The main loop stops once blockLen or fewer bytes remain; those bytes go out as the tail
    // INSERT below.
    while ((clen = clientSize - clientFileCursor) > blockLen) {
      if (mm.remaining() < blockLen) {
        len = (int)Math.min(clientSize - clientFileCursor, MIN_MMAP_SIZE);
        progress.setValue((int)(clientFileCursor / 1024));
        mm = clientchannel.map(FileChannel.MapMode.READ_ONLY, clientFileCursor, len);
        mm.load();
        System.gc();
      }

      mm.get(blockBuf, 0, blockLen);

      clientFileCursor += blockLen;
      md5.update(blockBuf, 0, blockLen);
      footprint = hash.compute(blockBuf, 0, blockLen);
      candidate = search(footprint);

      if (candidate > -1) {
        // clen is reused here as the candidate's byte offset in the base file.
        clen = (long)candidate * blockLen;
        // Mirrors createFootprints' loop condition, which every indexed block meets.
        if (size - clen > blockLen) {
          // read the candidate block from the base file to verify it
          if (verifyMatches) {
            basechannel.position(clen);
            bb2.clear();
            while (bb2.remaining() > 0)
              basechannel.read(bb2);
          }

          if (!verifyMatches || Arrays.equals(bb2arr, blockBuf)) {
            // Example: a run at copyPos 10 with 3 blocks ends with lastMatchIndex 12. A hit on 13
            // makes it 4 blocks, while a hit on 40 emits COPY(10, 3) and starts a new run at 40.
            if (copyPos != -1 && lastMatchIndex != candidate - 1) {
              PatchOutput.emitCopy(copyPos, blocksFound, outbb);
              // Flush once fewer than 128 bytes remain, leaving room for more 9-byte COPY records.
              if (outbb.remaining() < 128) {
                outstream.write(outbb.array(), 0, outbb.position());
                outbb.clear();
              }
              copyPos = candidate;
              blocksFound = 1;
            }
            else {
              if (copyPos == -1)
                copyPos = candidate;
              blocksFound++;
            }
            lastMatchIndex = candidate;
            continue;
          }
        }
        //non-linear collisions
        totalFalse++;
      }

      // A miss ends any pending run. Its COPY must be written before the INSERT that follows, so
      // outbb is flushed here.
      if (copyPos > -1) {
        PatchOutput.emitCopy(copyPos, blocksFound, outbb);
        copyPos = -1;
        blocksFound = 0;
      }
      len = 0;
      deferredInsertNeeded = true;
      if (outbb.position() != 0) {
        outstream.write(outbb.array(), 0, outbb.position());
        outbb.clear();
      }

      insbb.put((byte)PatchOutput.INSERT_INST);
      insbb.putInt(0);
      // The first byte of the unmatched block leaves the window at once and opens the INSERT. The
      // next byte read overwrites slot 0.
      byte outgoingByte = blockBuf[0];
      insbb.put(outgoingByte);
      int rem;

      // roll the hash one byte at a time until a block matches again
      while (((clientSize - clientFileCursor) > 0)) {
        if (mm.remaining() == 0 && clientFileCursor + mm.remaining() < clientSize) {
          progress.setValue((int)(clientFileCursor / 1024));
          mm = clientchannel.map(FileChannel.MapMode.READ_ONLY, clientFileCursor, (int)Math.min(clientSize - clientFileCursor, MIN_MMAP_SIZE));
          mm.load();
          System.gc();
        }
        blockBuf[len] = mm.get();
        clientFileCursor++;
        md5.update(blockBuf[len]);
        byte incomingByte = blockBuf[len];

        footprint = hash.rehash(outgoingByte, incomingByte, footprint);
        candidate = search(footprint);

        if (candidate > -1) {
          copyPos = candidate;

          if (verifyMatches) {
            basechannel.position((long)copyPos * blockLen);
            bb2.clear();
            while (bb2.remaining() > 0)
              basechannel.read(bb2);
            copyPos = -1;
            rem = 0;
            // blockBuf is circular: the oldest byte is at len + 1
            int k = len + 1;
            for (; k < blockLen && bb2arr[rem] == blockBuf[k]; k++, rem++) {
            }
            if (k == blockLen)
              for (int l = 0; l < len + 1 && bb2arr[rem] == blockBuf[l]; l++, rem++) {
              }
            if (rem == blockLen)
              copyPos = candidate;
            else
              totalFalse++;
          }

          if (!verifyMatches || copyPos > -1) {
            // The length is the position minus the 5-byte opcode and length prefix. The window
            // bytes were never added to the INSERT, so they are covered by the COPY run that
            // starts at this match.
            insbb.putInt(1, insbb.position() - 5);
            outstream.write(insbb.array(), 0, insbb.position());
            insbb.clear();

            blocksFound++;
            deferredInsertNeeded = false;
            lastMatchIndex = copyPos;
            break;
          }
        }

        // Advance the circular index; the byte now at len is the next to leave the window, so it
        // joins the INSERT now.
        if (len == blockLen - 1) {
          len = 0;
          outgoingByte = blockBuf[0];
        }
        else {
          outgoingByte = blockBuf[++len];
        }
        insbb.put(outgoingByte);

        //buffer full, write data now
        if (insbb.remaining() == 0) {
          insbb.putInt(1, insbb.position() - 5);
          outstream.write(insbb.array(), 0, insbb.position());
          insbb.clear();
          insbb.put((byte)PatchOutput.INSERT_INST);
          insbb.putInt(0);
        }

      }
    }

    if (outbb.position() > 0) {
      outstream.write(outbb.array(), 0, outbb.position());
      outbb.clear();
    }
    // Reached only when rolling hit end of file without a match. The open INSERT is written, then
    // the blockLen-1 window bytes not yet emitted go out oldest-first: slots len+1 to blockLen-1,
    // then 0 to len-1.
    if (deferredInsertNeeded) {
      //write insertion of the last block
      insbb.putInt(1, insbb.position() - 5);
      outstream.write(insbb.array(), 0, insbb.position());
      insbb.clear();

      outbb.put((byte)PatchOutput.INSERT_INST);
      outbb.putInt(blockLen - 1);
      outbb.put(blockBuf, len + 1, blockLen - len - 1);
      outbb.put(blockBuf, 0, len);
    }

    if (copyPos > -1)
      PatchOutput.emitCopy(copyPos, blocksFound, outbb);

    // Non-zero only when the main loop ended with at most blockLen bytes left; they are read from
    // the current window and sent raw after a 5-byte INSERT prefix.
    int remsize = (int)(clientSize - clientFileCursor);
    if (clientSize - clientFileCursor > 0) {
      mm.get(blockBuf, 0, remsize);
      md5.update(blockBuf, 0, remsize);
      outbb.put((byte)PatchOutput.INSERT_INST);
      outbb.putInt(remsize);
      outstream.write(outbb.array(), 0, outbb.position());
      outbb.clear();
      outstream.write(blockBuf, 0, remsize);
    }
    System.out.println("Total false matches:" + totalFalse);

    // END is followed by the 16-byte MD5 of the whole new file, which PatchOutput.patch compares
    // with the digest of its output.
    outbb.put((byte)PatchOutput.END_INST);
    outbb.put(md5.digest());
    outstream.write(outbb.array(), 0, outbb.position());
    outstream.close();
    clientfis.close();
    basefis.close();

  }

  /**
   * A long holder whose equals, hashCode and compareTo all use the stored value. compareTo(Object)
   * casts, so a non-MutableLong argument throws ClassCastException.
   */
  private static class MutableLong implements Comparable {

    private long value;

    public MutableLong(long value) {
      this.value = value;
    }

    public void setValue(long value) {
      this.value = value;
    }

    public byte byteValue() {
      return (byte)value;
    }

    public short shortValue() {
      return (short)value;
    }

    public int intValue() {
      return (int)value;
    }

    public long longValue() {
      return value;
    }

    public float floatValue() {
      return value;
    }

    public double doubleValue() {
      return value;
    }

    public String toString() {
      return String.valueOf(value);
    }

    public int hashCode() {
      return (int)(value ^ (value >>> 32));
    }

    public boolean equals(Object obj) {
      if (obj instanceof MutableLong) {
        return value == ((MutableLong)obj).value;
      }
      return false;
    }

    public int compareTo(MutableLong anotherLong) {
      return value < anotherLong.value ? -1 : (value == anotherLong.value ? 0 : 1);
    }

    public int compareTo(Object oo) {
      return value < ((MutableLong)oo).value ? -1 : (value == ((MutableLong)oo).value ? 0 : 1);
    }
  }

  /**
   * One distinct hash within a bucket, plus the base block indices that produced it in ascending
   * order; search overwrites used indices with -1.
   */
  private static class Footprint {
    Footprint(long h, int[] il) {
      hash = h;
      indexlist = il;
    }

    long hash;
    int[] indexlist;
  }

}
