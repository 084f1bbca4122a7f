/*
 * Delegates delta creation to Patch and patch application to PatchApply. The Patch instance is
 * created on first diff with the inherited progress and reused by later calls. The File overloads
 * of diff and patch wrap the patch file in ZFileOutputStream and ZFileInputStream; the stream
 * overload of diff writes to the given stream unwrapped.
 */
package com.jalvelio.diff;

import com.renterex.fileutils.Patch;
import com.renterex.fileutils.PatchApply;
import com.renterex.fileutils.ZFileInputStream;
import com.renterex.fileutils.ZFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** SmallDiff: delta algorithm based on Patch and PatchApply.
 */
public class SmallDiff extends CacheAlgorithm {

  private Patch p;

  public void diff(File basefile, File clientfile, File output) throws IOException, InterruptedException {
    if (p == null)
      p = new Patch(progress);
    OutputStream os = new ZFileOutputStream(new FileOutputStream(output));
    // extract takes the client file first and the base second, plus the client file length.
    p.extract(new FileInputStream(clientfile), new FileInputStream(basefile), os, clientfile.length());
    os.close();
  }

  public void diff(FileInputStream basefis, FileInputStream clientfis, OutputStream os) throws IOException, InterruptedException {
    if (p == null)
      p = new Patch(progress);
    // Passes -1 where the File overload passes the client file length.
    p.extract(clientfis, basefis, os, -1L);
  }

  public void patch(File base, File patch, File outputfile) throws IOException, InterruptedException {
    PatchApply pa = new PatchApply(progress);
    OutputStream os = new BufferedOutputStream(new FileOutputStream(outputfile));
    // The patch stream comes first and the base second, the reverse of the argument order of this
    // method.
    pa.applyPatch(new BufferedInputStream(new ZFileInputStream(new FileInputStream(patch))), new FileInputStream(base), os);
    os.close();
  }
}
