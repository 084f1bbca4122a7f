/*
 * Runs as a worker thread that takes index entries from a shared queue and streams each entry's
 * file from the backup directory to the server, over a backup client connection that is opened
 * only when first needed. For each entry it sends the hex name digest with sendStr, then the CRC
 * as an int, the file length as a long, and then the file bytes. An end-of-queue entry makes it
 * send an empty string, close the connection and return. After any failure it closes the
 * connection, and the next entry opens a new one. The creating thread reads sentCnt and txTime
 * once this thread has ended.
 */
package com.jalvelio.backup5.sebackup;

import com.jalvelio.util.HexConvert;
import com.jalvelio.util.ThrottledCopier;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.NullLogger;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.Files;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.LbpRequest;

/**
 *  Simple consumer for files sent from Side Effect BackupCreator.
 *  Runs in its own thread. There may be multiple instances running
 *  in different threads.
 */
public class TxConsumer implements Runnable
{
    /**
     * Holds IndexRowEntry objects, and several consumers may share the same queue.
     */
    private BlockingQueue q;
    private Logger logger;
    
    /**
     * Null means no open connection. run opens a connection when one is needed and sets this back
     * to null after any failure.
     */
    private AbstractBackupClient bc;
    
    /**
     * bout is the client's output stream and dout wraps it. Both are replaced on each successful
     * connection.
     */
    private OutputStream bout;
    
    private DataOutputStream dout;
    private int retryDelay = 30000;
    /**
     * These are volatile because another thread reads them after this thread finishes.
     */
    private volatile int sentCnt;
    private volatile long txTime;
    
    private ThrottledCopier throttledCopier = null;
    
    /**
     * 
     * @param q blocking queue containing IndexRowEntry elements
     * @param txLimit throttle value in bytes. No throttling if <= 1000.
     */
    public TxConsumer( BlockingQueue q, Logger logger, int conRetryDelay, int txLimit )
    {
        this.q = q;
        this.logger = logger;
        sentCnt = 0;
        retryDelay = conRetryDelay;
        // Example: a limit of 65536 creates a throttled copier, while 0 or 1000 leaves it null,
        // and send then copies at full speed.
        throttledCopier = txLimit > 1000 ? new ThrottledCopier( txLimit ) : null;
    }
    
    public int getSentCnt( )
    {
        return sentCnt;
    }
    
    public long getTxTime( )
    {
        return txTime;
    }

    public void run()
    {
        File tmpDir = Files.getFile( Files.BACKUP_DIR );
        // This buffer is reused for every entry, and BinToHex fills it with the hex form of the
        // name hash.
        char[] hdigest = new char[32];
        Thread curThread = Thread.currentThread();
        try {
            do {
                // take blocks until an entry arrives and throws InterruptedException on interrupt,
                // which ends the thread through the outer catch.
                IndexRowEntry entry = (IndexRowEntry)q.take();
                // a TYPE_EOF entry marks the end of the queue
                if( entry.getType() == IndexRowEntry.TYPE_EOF )
                {
                    // The empty string tells the server that no more files follow. finally closes
                    // the connection even if that send fails.
                    if( bc != null )
                    try {
                        bc.sendStr( "" );
                    }
                    catch( IOException e ) {
                    } finally {
                        bc.close();
                    }
                    
                    return;
                }
                
                try {
                    InputStream in;
                    String hdigestStr;
                    HexConvert.BinToHex( entry.getNameHash() , hdigest );
                    
                    hdigestStr = new String( hdigest );
                    // Temp files live under a subdirectory named by the first two hex digits; for
                    // example, digest "ab39..." maps to BACKUP_DIR/ab/ab39....
                    File targetDir = new File( tmpDir , hdigestStr.substring( 0, 2 ) );
                    File tmpFile = new File( targetDir , hdigestStr );
                    
                    if( bc == null )
                    {
                        setupConnection();
                        // setupConnection leaves bc null when it fails. continue then moves on to
                        // the next take, so the entry just taken is not sent.
                        if( bc == null )
                        {
                            Thread.sleep( retryDelay );
                            continue;
                        }
                    }
                    
                    in = new FileInputStream( tmpFile );
                    try {
                        // A buffer is added only for files larger than 8192 bytes.
                        if( tmpFile.length() > 8192 )
                            in = new BufferedInputStream( in );
                        
                        // These four writes, in this order, form the per-file record: name, CRC,
                        // length, body.
                        bc.sendStr( hdigestStr );
                        dout.writeInt( entry.getCRC() );
                        dout.writeLong( tmpFile.length() );
                        send( in, bout, tmpFile.length() );
                        // A file is counted only after its whole body has been copied without an
                        // exception.
                        sentCnt++;
                        
                        logger.logDebug( "Sent " + entry.getName() );
                    } finally {
                        in.close();
                    }
                    
                }
                catch( Exception e ) {
                    // Any error drops the connection. The next entry reconnects through
                    // setupConnection, and the failed entry is not tried again.
                    if( bc != null )
                    try {
                        bc.close();
                    }
                    catch( Exception e2 ) {
                        e2.printStackTrace();
                    }
                    
                    bc = null;
                    
                    logger.logDebug( "Tx Thread interrupted (1)" );
                }
            } while( !curThread.isInterrupted() );
        }
        catch( InterruptedException e ) {
            logger.logDebug( "Tx Thread interrupted (2)" );
        } catch( Exception e )
        {
            logger.logDebug( "Tx Thread died miserably: " + e.getMessage() );
        }
    }
    
    private void setupConnection( ) throws Exception
    {
        // The client is set up for a backup-group request with new-version retrieval off, and init
        // runs before open.
        bc = BackupCoreFactory.getBackupClient( );
        bc.setLogger( new NullLogger() );
        
        LbpRequest req = new LbpRequest() {
            public int getRequestGroupID() { return LbpRequest.BACKUP_REQUEST; }
        };
        
        bc.setRequest( req );
        bc.setRetrieveNewVersion( false );
        bc.init();
        
        try {
            bc.open();
            bc.loginAndAuthenticate( false );

            bout = bc.getOutputStream();
            // After login a single byte 2 is written before any file record. dout wraps the same
            // stream, so later records follow that byte.
            bout.write( 2 );
            dout = new DataOutputStream( bout );
        }
        catch( Exception e ) {
            // On failure the half-open client is closed and bc is set to null, so run knows to
            // wait and try again.
            try {
                bc.close();
            }
            catch( Exception e2 ) {
                e2.printStackTrace();
            }
            bc = null;
            logger.logDebug( "Tx connection setup failed: " + e.getMessage() );
        }
    }

    private void send( InputStream in, OutputStream out, long transferSize ) throws IOException,
        InterruptedException
    {
        long sTime = System.currentTimeMillis();
        Thread curThread = Thread.currentThread();
        
        if( throttledCopier == null )
        {
            int nread;
            // Copies in 4096-byte chunks until read returns 0 or -1. An interrupt stops the copy
            // between chunks.
            byte[] buf = new byte[4096];
            int bufSize = buf.length;
            
            while( ( nread = in.read( buf, 0, bufSize ) ) > 0 )
            {
                if( curThread.isInterrupted() )
                    break;
                out.write( buf, 0, nread );
            }

        } else {
            // The progress tracker installed here ignores progress reports.
            throttledCopier.setProgressTracker( new ThrottledCopier.ProgressTracker() {
                public void bytesCopied( ThrottledCopier copier, long bytesCopied ) {
                }
            } );
            // The copier gets the same length that was written in the record header.
            throttledCopier.copy( in, out, transferSize );
        }
        
        // Elapsed time is added even when the copy stops early. An interrupt then raises
        // InterruptedException, and run drops the connection.
        txTime += System.currentTimeMillis() - sTime;
        if( curThread.isInterrupted() )
            throw new InterruptedException();
        
    }
    
}
