package com.jalvelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams throttled
 *
 */
public class ThrottledCopier {

    // length of time in ms that data is sent
    private static final long SEND_INTERVAL = 100;
    private static final long INTERVALS_PER_SECOND = 1000 / SEND_INTERVAL;
    private static final int MAX_BUFFER_SIZE = 3072;  // should be less than 1 size of SEND_INTERVAL

    private byte [] buf;
    private long bytesWrittenThisInterval;
    
    /**
     * Bytes per second
     */
    private long speedLimit;
    
    private long lastSleepTime;
    
    /**
     * Tracks progress and let's the user to interact with the copier while running
     */
    private ProgressTracker progressTracker;

    public interface ProgressTracker {
    	public void bytesCopied(ThrottledCopier copier, long bytesCopied);
    }

    public ThrottledCopier(int bytesPerSecond) {
        buf = new byte[MAX_BUFFER_SIZE];
    	speedLimit = bytesPerSecond;
        bytesWrittenThisInterval = 0;
        lastSleepTime = 0;
        progressTracker = null;
    }
    
    /**
     * @param args
     */
    public static void main(String[] args) {
        try {
            System.out.println("Throttle Copying...");
            new ThrottledCopier(1024 * 18).copy(new FileInputStream("input.txt"),
                                            new FileOutputStream("out.txt"), new File("input.txt").length());
            System.out.println("Done");
        }
        catch(Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Copies input stream to output stream with a limit of bytesPerSeconds.
     * This function would not close the streams!. It can be interrupted.
     * @param in
     * @param out
     * @param readLen
     * @throws IOException
     * @throws InterruptedException May be interrupted	
     */
    public synchronized void copy(final InputStream in, final OutputStream out, final long readLen) throws IOException, InterruptedException {
        long bytesLeft = readLen;
        long bytesPerInterval = max(speedLimit / INTERVALS_PER_SECOND, 1);
        
        // buf length is MAX_BUFFER_SIZE, number of bytes read during this
        // FOR loop cycle is stored in len
        for(int len = 0, bytesReadThisInterval = 0; bytesLeft > 0;) {
            if(lastSleepTime == 0) {
                // initialize counters the first time around
                bytesWrittenThisInterval = 0;
                lastSleepTime = now();
            }

            // output in increments of buflen bytes but never more than bytesPerInterval
            // unless buflen is larger than bytesPerInterval
            // never output more than the limit nor more than len
            while(bytesWrittenThisInterval < bytesPerInterval && bytesReadThisInterval < bytesLeft) {
                int toWrite = (int) min(
                							min(buf.length, bytesPerInterval - bytesWrittenThisInterval), 
                							bytesLeft - bytesReadThisInterval);
                len = in.read(buf, 0, toWrite);
                
                if(len < 0)
                {
                	throw new IOException("Read Error");
                }
                
                out.write(buf, 0, len);
                bytesReadThisInterval += len;
                bytesWrittenThisInterval += len;
            }
            
            // the smaller the SEND_INTERVAL, the better the distribution
            // but the more intervals created, the more instruction overhead
            // so sleep for the rest of the interval (at most 10 intervals)
            if(bytesWrittenThisInterval >= bytesPerInterval) {
                long pause = min(max((SEND_INTERVAL - elapsed(lastSleepTime)), 0) , 10 * SEND_INTERVAL);

                if(pause > 0) {
                    Thread.sleep(pause);
                }
                
                bytesWrittenThisInterval = 0;
                lastSleepTime += SEND_INTERVAL;
            }
            
            if(this.progressTracker != null) {
            	this.progressTracker.bytesCopied(this, bytesReadThisInterval);
            }

            // reset for next loop cycle
            bytesLeft -= bytesReadThisInterval;
            bytesReadThisInterval = 0;

            // Interrupt can't simply be propagated as other IO functions throw IO
            if(Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }        
    }
    
    /**
     * Gets the progress tracker
     * @return
     */
    public ProgressTracker getProgressTracker() {
		return progressTracker;
	}
    
    /**
     * Sets the progress tracker (be mindful with circular references between classes!)
     * @param progressTracker
     */
    public synchronized void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

    private long elapsed(long since) {
        return now() - since;
    }
    
    private long max(long a, long b) {
        return a > b ? a : b;
    }
    
    private long min(long a, long b) {
        return a < b ? a : b;
    }
    
    private long now() {
        return System.nanoTime() / 1000000;
    }

}
