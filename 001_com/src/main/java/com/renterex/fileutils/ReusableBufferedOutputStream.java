/*
 * A BufferedOutputStream whose target can be swapped, so one buffer is reused across several
 * streams.
 */
package com.renterex.fileutils;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class ReusableBufferedOutputStream extends BufferedOutputStream{

  public ReusableBufferedOutputStream(OutputStream out) {
    super(out);
  }
  public ReusableBufferedOutputStream(OutputStream out, int size) {
    super(out,size);
  }
  
  public void setOutputStream(OutputStream out){
    this.out = out;
    // Resetting count drops any unflushed bytes, so callers must flush before swapping.
    this.count = 0;
  }
  
}
