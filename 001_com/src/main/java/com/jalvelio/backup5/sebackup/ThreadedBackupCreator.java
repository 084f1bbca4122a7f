/*
 * Extends the default backup creator so that, unless the backup goes to disk, each file reported
 * during indexing is queued and then sent by background consumer threads while indexing goes on.
 * The callback constructor starts the consumers and fileAdded feeds their shared queue. cleanup
 * must run last: it drops whatever is still queued, sends one end marker per consumer, waits for
 * them to finish and copies their transfer time into procStats.
 */
package com.jalvelio.backup5.sebackup;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DefaultBackupCreator;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ThreadedBackupCreator extends DefaultBackupCreator
{

    public ThreadedBackupCreator( IndexModel index, Logger logger, SelectionFileSet selectionSet, IndexModel.ProcessingStats procStats )
    {
        super( index, logger, selectionSet, procStats );
    }

    /**
     * Overrides the default indexing callback
     */
    protected IndexingCallback getIndexingCallback( )
    {
        // Disk backups keep the inherited callback with no extra threads, and only the other case
        // gets the queue and the consumers.
        if( backupToDisk )
            return new IndexingCallback();
        else
            return new ThreadedIndexingCallback();
    }
    
    public class ThreadedIndexingCallback extends IndexingCallback
    {
        private BlockingQueue txQ;
        private int nThreads;
        private ThreadGroup tg;
        private ArrayList consumers;
        private ArrayList threads;
        
        public ThreadedIndexingCallback( )
        {
            super();
            UserSettings props = BackupCoreFactory.getUserSettings();
            
            // Consumers pass this value to Thread.sleep between failed connection attempts. The
            // default is 30000 ms.
            int retryDelay = props.getInt( "connection.retries.delay", 30000, 3000, 600000 );
            int txLimit = props.getInt( "connection.tx.limit", 0 );
            boolean txOn = props.getBoolean( "connection.tx.limit.on", false );

            // Example: a limit of 64 with throttling on gives 65536 bytes. With throttling off the
            // limit becomes 0, and TxConsumer treats that as unthrottled because it only throttles
            // above 1000.
            txLimit = txOn ? txLimit * 1024 : 0;
            
            // Capacity is 1000. fileAdded uses offer, which returns false without waiting when the
            // queue is full, so an entry offered then is not queued.
            txQ = new ArrayBlockingQueue( 1000, false );
            tg = new ThreadGroup( "txthreads" );
            // Because the group and its threads are daemons, they do not keep the JVM alive if
            // cleanup is never reached.
            tg.setDaemon( true );
            consumers = new ArrayList();
            threads = new ArrayList();
            // The count is fixed at one consumer, so each loop over nThreads runs once.
            nThreads = 1;
            for( int i = 0; i < nThreads; i++ )
            {
                TxConsumer cons = new TxConsumer( txQ, logger, retryDelay, txLimit );
                Thread t = new Thread( tg, cons );
                t.setDaemon( true );
                t.start();
                consumers.add( cons );
                threads.add( t );
            }
        }
        
        protected void cleanup( )
        {
            // Clearing first discards unsent entries and frees room, so each end marker offered
            // next fits in the queue.
            txQ.clear();
            // a TYPE_EOF entry tells each consumer to finish
            IndexRowEntry e = new IndexRowEntry( IndexRowEntry.TYPE_EOF );
            int sent = 0;
            long ttime = 0;
            for( int i = 0; i < nThreads; i++ )
                txQ.offer( e );
            for( int i = 0; i < nThreads; i++ )
            {
                try {
                    ((Thread)threads.get( i )).join();
                }
                catch( InterruptedException e1 ) {
                    // Restores the interrupt flag, which join clears when it is interrupted.
                    Thread.currentThread().interrupt();
                }
                // The counters are read only after join, so each consumer has finished updating
                // them.
                sent += ((TxConsumer)consumers.get( i )).getSentCnt();
                ttime += ((TxConsumer)consumers.get( i )).getTxTime();
            }
            procStats.txTime = ttime;
            
            logger.logInfo( "Files sent during backup creation:" + sent );
            consumers.clear();
            // Interrupts any thread still running in the group, then waits one second.
            tg.interrupt();
            try {
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e1 ) {
            }
        }
        
        protected void fileAdded( IndexRowEntry e )
        {
            txQ.offer( e );
        }
    }
}
