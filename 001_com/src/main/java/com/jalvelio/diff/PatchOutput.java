/*
 * Defines the patch stream format and applies a patch to a base file. A patch starts with a 4-byte
 * magic number, a version byte, an algorithm byte and a 4-byte block length, followed by one-byte
 * opcodes: COPY copies whole blocks from the base, ADD writes escaped literal bytes, INSERT writes
 * a length-prefixed literal run, and END carries a 16-byte MD5. The patch method runs the opcodes
 * in stream order, writing output through a digest stream. It then compares the MD5 of everything
 * written with the checksum stored after END. writeHeader and emitCopy build the same records into
 * a ByteBuffer; SimpleDelta writes the header inline with an identical layout.
 */
package com.jalvelio.diff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

public class PatchOutput {

  public static final int MAGIC           = 0x6EC460;
  public static final int VER             = 0x02;
  public static final int COPY_INST_SHORT = 'C';
  public static final int COPY_INST_BYTE  = 'B';
  public static final int COPY_INST       = 'D';
  public static final int INSERT_INST     = 'F';
  public static final int ADD_INST        = 'A';
  /**
   * Inside an ADD run, this byte followed by itself stands for one literal byte of this value.
   * Followed by any other byte, it ends the run, and that second byte is the next opcode.
   */
  public static final int ADD_END_INST    = 0xFD;
  public static final int END_INST        = 'E';

  /**
   * Written into the header; patch rejects a stream whose algorithm byte is higher than this.
   */
  static final int PATCH_ALGO = 1;

  /**
   * Puts 10 bytes (int, byte, byte, int), so bb needs at least 10 bytes remaining or ByteBuffer
   * throws BufferOverflowException.
   */
  static final void writeHeader(ByteBuffer bb, int blockLen) {
    bb.putInt(MAGIC);
    bb.put((byte)VER);
    bb.put((byte)PATCH_ALGO);
    bb.putInt(blockLen);
  }

  /**
   * Offset and length count blocks, not bytes; patch multiplies both by the header block length.
   * Example: offset 3, length 2, block length 4096 copies base bytes 12288 to 20479.
   */
  static final void emitCopy(int offset, int length, ByteBuffer o) throws IOException {
    o.put((byte)COPY_INST);
    o.putInt(offset);
    o.putInt(length);
  }

  /** Apply patch to a base file to get an output file
   * Existing output file will be overwritten
   */
  public void patch(File basefile, File patchfile, File outputfile) throws IOException, InterruptedException {
    if (!basefile.exists())
      throw new IOException("base file does not exist");
    if (!patchfile.exists())
      throw new IOException("patch file does not exist");
    patch(new FileInputStream(basefile), new BufferedInputStream(new InflaterInputStream(new FileInputStream(patchfile))), new FileOutputStream(outputfile));
  }

  /** Apply patch to a base file to get an output file
   */
  public void patch(FileInputStream basefis, InputStream patchis, FileOutputStream os) throws IOException, InterruptedException {
    try {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("md5");
    }
    catch (Exception _x) {
      _x.printStackTrace();
      throw new RuntimeException("Could not get md5");
    }

    DataInputStream dis = new DataInputStream(patchis);
    int magic = dis.readInt();
    if (magic != MAGIC)
      throw new IOException("Invalid patch file: wrong magic");
    if ((patchis.read() > VER))
      throw new IOException("Patch file version not supported");
    if ((patchis.read() > PATCH_ALGO))
      throw new IOException("Patch file algorithm not supported");

    // The buffer starts at no more than 8192 bytes; COPY reads in chunks of its size and INSERT
    // replaces it when a longer run arrives.
    int blocklen = dis.readInt();
    //buffer grows for large insert blocks
    byte[] buf = new byte[Math.min(blocklen, 8192)];
    // When inslen is 1, the ADD case has already consumed the next opcode into inst, so the loop
    // must not read another byte.
    int inst = -1;//instruction
    int len;
    int inslen = 0;
    boolean ready = false;
    byte[] md5sum = new byte[16];
    FileChannel baseChannel = basefis.getChannel();
    // Every byte written to os2 also updates md5, so the buffered stream must be flushed by close
    // before the digest is taken.
    BufferedOutputStream os2 = new BufferedOutputStream(new DigestOutputStream(os, md5));
    System.out.println("Base file size(KB):" + baseChannel.size() / 1024);

    md5.reset();
    while (!ready) {
      if (inslen == 0)
        inst = patchis.read();
      // End of stream without an END opcode leaves ready false and skips checksum loading, so
      // md5sum stays all zero.
      if (inst == -1)
        break;
      inslen = 0;

      switch (inst) {

        case COPY_INST: {
          int offset = dis.readInt();
          int length = dis.readInt();
          // FileInputStream and its channel share one file position, so setting the channel
          // position makes the following basefis.read calls start at the block.
          baseChannel.position((long)offset * blocklen);

          // Computed in long, so a large block count times block length does not overflow int.
          long rem = length * (long)blocklen;
          long read = 0;
          int toRead = buf.length;
          // Clamp the first read so no more than rem bytes are copied; the loop re-clamps after
          // each read.
          if ((rem - read) < buf.length)
            toRead = (int)(rem - read);
          int r;
          while (read < rem && (r = basefis.read(buf, 0, toRead)) > -1) {
            read += r;
            os2.write(buf, 0, r);
            if ((rem - read) < buf.length)
              toRead = (int)(rem - read);
          }
          // A base file shorter than offset plus length blocks ends the read loop early and is
          // reported here.
          if (read != rem)
            throw new IOException("short write while applying patch");
          break;
        }
        case ADD_INST:
          // Bytes other than the escape value are copied verbatim; the run ends at end of stream
          // or at an escape pair that names a new opcode.
          while ((len = patchis.read()) > -1) {
            if (len == ADD_END_INST) {
              len = patchis.read();
              if (len == ADD_END_INST)
                os2.write(len);
              else {
                inst = len;
                inslen = 1;
                break;
              }
            }
            else
              os2.write(len);
          }
          continue;

        case INSERT_INST:
          // The 4-byte length is followed by exactly that many raw bytes; readFully throws
          // EOFException if the stream ends sooner.
          len = dis.readInt();
          if (buf.length < len)
            buf = new byte[len];
          dis.readFully(buf, 0, len);
          os2.write(buf, 0, len);
          break;
        case END_INST:
          dis.readFully(md5sum, 0, 16);
          // Trailing bytes after END are only reported, not rejected.
          if (patchis.available() > 0 && patchis.read() != -1)
            System.out.println("Hmmm.. There are " + patchis.available() + " bytes more data in the instruction stream");
          ready = true;
          break;
        default:
          throw new IOException("invalid patch instruction:" + Integer.toHexString(inst));
      }
    }
    if (!ready)
      System.out.println("Not all patch instructions applied!");
    basefis.close();
    // Closing os2 flushes its buffer through the DigestOutputStream, which must happen before
    // md5.digest() below.
    os2.close();
    patchis.close();
    if (!MessageDigest.isEqual(md5sum, md5.digest())) {
      throw new IOException("Checksums differ");
    }
    } finally {
      // Each close runs even if an earlier one throws; the streams were already closed above on
      // success, and closing a closed stream has no effect.
      try { basefis.close(); } finally { try { patchis.close(); } finally { os.close(); } }
    }

  }

}
