/*
 * Runs one backup as a service task. doTask opens a user log, configures the shared
 * BackupCoreFactory, builds a BackupProcessor, starts it and waits for it to finish. Meanwhile the
 * inner callback classes copy progress, file names and log lines into the status fields inherited
 * from ServiceTask. A listener turns processor events into status messages and marks the cache
 * update as a transaction that cancel will not interrupt. run wraps doTask so the exit listener is
 * told in every case, and doTask's finally resets the factory and drops the processor so that a
 * later task starts anew.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.guiutil.CompoundTask;
import com.renterex.dialup.DialupManager;
import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.BackupCallback;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.fileutils.BackupStats;
import com.renterex.fileutils.DefaultSetup;
import com.renterex.fileutils.MemoryLog;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserLogAutoDeleter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientCallback;

public class BackupTask extends ServiceTask implements Runnable
{
    private static Logger log = Logger.getLogger( BackupTask.class );
    
    
    /**
     * Processing log file. Same as progressLog but serialized to
     * disk.
     */
    private UserLog userLog;
    /**
     * Set during doTask and set to null in its finally. cancel and printSummary read it and check
     * for null.
     */
    private BackupProcessor processor;
    
    /**
     * Called when we are done
     */
    private TaskExitListener exitListener;
    private ResourceBundle messages;
    /**
     * Passed to BackupCoreFactory.getBackupProcessor to choose the processor. It is 0 when the
     * two-argument constructor is used.
     */
    private byte command;
    
    private static final boolean DEBUG = false;

    public BackupTask( TaskExitListener exitListener, ResourceBundle messages )
    {
        this( exitListener, messages, (byte) 0 );
    }
    
    public BackupTask( TaskExitListener exitListener, ResourceBundle messages, byte cmd )
    {
        this.exitListener = exitListener;
        this.messages = messages;
        message = "Starting backup";
        taskId = BACKUP_TASK;
        command = cmd;
    }
    
    public void cancel()
    {
        
        // Copied to a local because doTask's finally may set processor to null at any moment.
        BackupProcessor p = processor;
        if( p == null || !p.isAlive() )
            return;
        
        // a cache update in progress must not be interrupted
        if( transactionState == CompoundTask.TRANSACTION_IN_PROGRESS )
            return;
        
        // Interrupting is the only stop request. If no processor is running, cancel simply
        // returns.
        p.interrupt();
    }

    public void run()
    {
        try {
            // Even if doTask throws, finally reports the exit, so the listener is told once per
            // call to run.
            doTask();
        } catch ( Throwable e )
        {
            e.printStackTrace();
        } finally {
            exitListener.TaskExit( this );
        }
        
    }
    
    /**
     *  Performs this task
     */
    public void doTask()
    {
        FilterManagerLocal filterManager = FilterManager.createLocal();
        
        try {
            // The log is created for the current date with a .log suffix. If that fails, the task
            // returns before it touches the factory, and errorCode is left unchanged.
            userLog = new UserLog( new Date(), ".log" );
        } catch ( IOException e )
        {
            progressLog.add( "Could not create log file" );
            log.error( e );
            return;
        }
        MemoryLog memLog = new MemoryLog();
        
  
        try {
            LoggerImpl logger = new LoggerImpl( userLog );
            BackupUtils.setLogLevel( logger );
            // Factory state is static and shared, so it is set up here and reset to null in
            // finally. The selection set is built with this task's filter manager.
            BackupCoreFactory.setupFactory( SelectionFileSet.getSelectionSet( null, filterManager ) );
            
            DialupManager.getInstance().setDialupProperties( BackupCoreFactory.getAccountSettings() );
            
            UserLogAutoDeleter.enableAccordingToUserSettings( BackupCoreFactory.getUserSettings() );
            // memLog is registered on the static factory, so finally must remove it, or it would
            // keep receiving events from later tasks.
            BackupCoreFactory.addBackupListener( memLog );
            
            processor = BackupCoreFactory.getBackupProcessor( command );
            // All callbacks are attached before init and start, so they are in place for the
            // processor's whole run.
            processor.setBackupCallback( new BackupCallbackImpl() );
            processor.setCommsCallback( new CommsCallbackImpl() );
            processor.setLogger( logger );
            processor.setProgressBar( new ProgressImpl() );
            processor.setCurrentProgress( new CurrentProgressImpl() );

            processor.addBackupListener( new BackupListener() {
                public void progressEvent( BackupEvent e )
                {
                    // THREAD_EXIT only asks for a garbage collection. Each other handled event
                    // sets the status message and, except CACHE_UPDATE_STOP, resets value to 0.
                    // Any other event id is ignored.
                    if( e.getId() == BackupEvent.THREAD_EXIT )
                        System.gc();
                    else
                    if( e.getId() == BackupEvent.BACKUP_START )
                    {
                        message = "Preparing backup";
                        value = 0;
                    } else
                    if( e.getId() == BackupEvent.COMPRESSION_AND_PATCHING )
                    {
                        message = "Compressing and patching";
                        value = 0;
                    } else
                    if( e.getId() == BackupEvent.TRANSFER_START )
                    {
                        message = "Sending backup";
                        value = 0;
                    } else
                    if( e.getId() == BackupEvent.CACHE_UPDATE_START )
                    {
                        message = "Updating cache";
                        value = 0;
                        // While this state holds, cancel returns without interrupting.
                        // CACHE_UPDATE_STOP sets it back.
                        transactionState = CompoundTask.TRANSACTION_IN_PROGRESS;
                    } else
                    if( e.getId() == BackupEvent.CACHE_UPDATE_STOP )
                    {
                        message = "";
                        transactionState = CompoundTask.NO_TRANSACTION;
                    } else
                    if( e.getId() == BackupEvent.EPILOGUE )
                    {
                        message = "Idle";
                        value = 0;
                    }
                }
            } );
            
            // If defaults were loaded into the selection set, the set is saved to the default set
            // file. A failed save is only logged, and the backup still runs.
            boolean loaded = DefaultSetup.loadDefaultFiltersIfApplicable( BackupCoreFactory.getSelectionSet(), filterManager );
            if( loaded )
            {
                try {
                    BackupUtils.saveSelectionFileSet( Files.getFile( Files.DEFAULT_SET_FILE ), BackupCoreFactory.getSelectionSet() );
                } catch ( IOException e )
                {
                    String s = "Unable to load default filters: " + e.getMessage();
                    log.error( s );
                }
            }
            processor.init();
            
            processor.start();
            // join blocks this thread until the processor thread ends, and only then is its error
            // code read.
            processor.join();
            
            errorCode = processor.getError();
            
        } catch ( InterruptedException e )
        {
            // An interrupted wait leaves errorCode as it was.
            userLog.logError( "Backup process wait interrupted" );
        } catch( Throwable e ) {
            e.printStackTrace();
            userLog.logError( "Backup failed: " + e, e );
            // Any other failure is reported as GENERAL_ERROR.
            errorCode = AbstractBackupClient.GENERAL_ERROR;
        } finally {
            if( userLog != null )
                userLog.close();
            // EPILOGUE is fired whether the backup finished, failed or was interrupted.
            BackupCoreFactory.fireProgressEvent( new BackupEvent( processor, BackupEvent.EPILOGUE ) );
            BackupCoreFactory.removeBackupListener( memLog ); // it is static!
            BackupCoreFactory.setupFactory( null );
            // With processor back at null, cancel and printSummary see that no backup is running.
            processor = null;
            userLog = null;
        }
    }

    private final class CommsCallbackImpl implements ClientCallback
    {
        public void transferProgress( String msg )
        {
            currentDesc = msg;
        }
    }

    private final class BackupCallbackImpl implements BackupCallback
    {
        public void currentFile( String filename )
        {
            currentDesc = filename;
        }
        public boolean shouldCloseConnection( )
        {
            // Always asks for the connection to be closed.
            return true;
        }
        public void printSummary( int status, String finishDate )
        {
            BackupStats stats;

            // Status 1 and 0 both print the file count, using the singular message when nfiles is
            // 1. Status 1 stamps the current time. Status 0 adds the online time, the space used
            // against the account limit and the transfer start time. Status -25 prints the limit
            // and the space required, and any other status prints the online time and a failure
            // message.
            if( processor == null )
                return;

            stats = processor.getBackupStats();
            int nfiles = stats.totalFilesFolders;
            if( status == 1 )
            {
                if( nfiles != 1 )
                    progressLog.add( nfiles + " " + messages.getString( "B_D_files_backed_up" ) );
                else
                    progressLog.add( nfiles + " " + messages.getString( "B_D_file_was_backed_up" ) );
                progressLog.add( messages.getString( "B_D_No_files_changed_or_added" ) );
                progressLog.add( messages.getString( "B_D_Completed_successfully" ) + " "
                    + DateFormat.
                    getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ).format(
                    new Date() ) );
                
            } else if( status == 0 )
            {
                if( nfiles != 1 )
                    progressLog.add( nfiles + " " + messages.getString( "B_D_files_backed_up" ) );
                else
                    progressLog.add( nfiles + " " + messages.getString( "B_D_file_was_backed_up" ) );
                progressLog.
                    add( messages.getString( "B_D_online" ) + " "
                         + BackupUtils.dispTime( processor.getTotalTime() ) );
                progressLog.add( messages.getString( "B_D_You_are_using" ) + " "
                                 + BackupUtils.dispKb( stats.totalSelection ) + " "
                                 + messages.getString( "B_D_of_a" ) + " "
                                 + processor.getBackupLimit() + " MB "
                                 + messages.getString( "B_D_account" ) );
                
                progressLog.add( messages.getString( "B_D_Completed_successfully" ) + " "
                    + DateFormat.
                    getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ).format( 
                    processor.getTransferStartDate() ) );
            } else if( status == -25 )
            {
                // The limit is reported in MB and the required space through dispKb.
                progressLog.add( "Your current limit is " + processor.getBackupLimit() + "MB uncompressed data" );
                progressLog.add( "Space required by backup: " + BackupUtils.dispKb( stats.totalSelection ) );
                progressLog.add( "Backup limit exceeded" );
            } else
            {
                progressLog.add( messages.getString( "B_D_online" ) + " "
                                 + BackupUtils.dispTime( processor.getTotalTime() ) );
                progressLog.add( messages.getString( "B_D_Backup_was_not_successful" ) );
            }
        }
    }

    /**
     * Each message becomes the current description and is added to progressLog with an M:, E: or
     * W: prefix; for example, prlogErr("disk full") adds "E:disk full".
     */
    private final class LoggerImpl extends AbstractFileLogger
    {
        LoggerImpl( UserLog ulog )
        {
            super( ulog );
        }
        public void prlog( String msg )
        {
            currentDesc = msg;
            progressLog.add( "M:" + msg );
        }
        public void prlogErr( String msg )
        {
            currentDesc = msg;
            progressLog.add( "E:" + msg );
        }
        public void prlogWarn( String msg )
        {
            currentDesc = msg;
            progressLog.add( "W:" + msg );
        }
    }

    /**
     * Drives the overall progress fields value, maximum and message. The minimum is ignored.
     */
    private final class ProgressImpl implements ProgressIndicator
    {
        public void setValue( int value )
        {
            // BackupTask.this is needed because the parameter hides the inherited field.
            BackupTask.this.value = value;
        }
        public void setMaximum( int n )
        {
            maximum = n;
        }
        public void setMinimum( int n )
        {
        
        }
            
        
        public void setString( String s )
        {
            message = s;
        }
        
    }

    /**
     * Drives the per-item fields currentValue, currentMax and currentDesc, separately from the
     * overall progress. The minimum is ignored.
     */
    private final class CurrentProgressImpl implements ProgressIndicator
    {
        public void setValue( int value )
        {
            currentValue = value;
        }
        public void setMaximum( int n )
        {
            currentMax = n;
        }
        public void setMinimum( int n )
        {
        
        }
        public void setString( String s )
        {
            currentDesc = s;
        }
        
    }
    
}
