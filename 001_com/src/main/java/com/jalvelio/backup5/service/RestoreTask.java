/*
 * Runs a restore as a service task: run() records its thread, calls doTask and then always reports
 * to the exit listener. doTask opens a user log, then either hands the whole request map to a
 * RestoreCommand (push) or restores by pulling. A pull finds the archive list for the requested
 * date, locally or by asking for it, reads its rows from an SQLite database, filters them into
 * file and directory lists and gives those to a RestoreCommand. Two progress adapters copy overall
 * and per-item progress into fields inherited from ServiceTask, and the command's error becomes
 * errorCode.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.DatabaseIterator;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BasicTaskLogger;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.RestoreCommand;
import com.renterex.fileutils.RestoreFileCallback;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.index.DatabaseConverter;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.renterex.lbp.ArchiveDirRequest;
import org.renterex.lbp.ClientThread;

public class RestoreTask extends ServiceTask implements Runnable
{
    private UserLog userLog;
    private TaskExitListener exitListener;
    private Hashtable opts;
    private static final boolean DEBUG=false;
    private Thread taskThread;
    private Logger logger;
    private UserSettings settings;

    /**
     * Filled in by configureExtractOptions (push) or doPullRestore (pull) before a RestoreCommand
     * is built from it.
     */
    private ExtractOptions opt = new ExtractOptions();

    /**
     * Fixed at construction; doTask reads it to choose between doPushRestore and doPullRestore.
     */
    private boolean pushRestore = false;


    /**
     * Builds a pull restore.
     */
    public RestoreTask(TaskExitListener exitListener, Hashtable opts)
    {
        this(exitListener,opts,false);
    }


    public RestoreTask(TaskExitListener exitListener, Hashtable opts,
                       boolean pushRestore)
    {
        this.exitListener = exitListener;
        message = "Restoring";
        taskId = RESTORE_TASK;
        this.opts = opts;
        this.pushRestore = pushRestore;
    }


    /**
     * The finally block makes the exit listener hear of this task even if doTask throws.
     */
    public void run()
    {
        taskThread=Thread.currentThread();
        try
        {
            doTask();
        }
        finally
        {
            exitListener.TaskExit(this);
        }
    }


    /**
     * If the log file cannot be made, only a progress message is left, nothing is restored and
     * errorCode is untouched. Otherwise any Throwable from the restore, including a
     * ClassCastException from an option of the wrong type, is written to the user log and
     * swallowed. The log is then closed and cleared.
     */
    public void doTask()
    {
        try
        {
            userLog=new UserLog(new Date(),".rlog");
        }
        catch (IOException ieoe)
        {
            progressLog.add("Could not create log file");
            return;
        }
        // The logger writes to both progressLog and the user log, and both restore paths need it.
        logger=new BasicTaskLogger(progressLog,userLog);
        try
        {
            if (pushRestore)
                doPushRestore();
            else
                doPullRestore();
        }
        catch (Throwable thr)
        {
            userLog.logError("Restore failed:" + thr.getMessage(), thr);
            return;
        }
        finally
        {
            if (userLog != null)
                userLog.close();
            userLog = null;
        }
    }


    /**
     * Needs a Date under "date". The whole request map is passed to RestoreCommand, so it reads
     * any further keys itself.
     */
    private void doPushRestore()
    {
        // Settings must be loaded before configureExtractOptions, which writes
        // "restore.compression" into them.
        settings=BackupCoreFactory.getUserSettings();
        Date backupDate=(Date)opts.get("date");
        if (backupDate==null)
        {
            logger.logError("Backup date not supplied in restore request");
            return;
        }
        Boolean restoreDirect=(Boolean)opts.get("restoredirect");
        if (restoreDirect!=null)
            settings.setBoolean("restore.hot.decompress", restoreDirect);
        
        configureExtractOptions();
        ProgressIndicator progress = new ProgressImpl();
        ProgressIndicator currentProgress = new CurrentProgressImpl();
        RestoreFileCallbackImpl restore_callback = new RestoreFileCallbackImpl(opt.overwrite);
        RestoreCommand rCmd = new RestoreCommand(opt, restore_callback, null, opts);
        rCmd.setLogger(logger);
        rCmd.setProgress(progress);
        rCmd.setCurrentProgress(currentProgress);
        rCmd.doTask();
        errorCode=rCmd.getError();
    }


    /**
     * Returns after only logging when "date" is missing, before any settings or archive work.
     */
    private void doPullRestore()
    {
        Date backupDate=(Date)opts.get("date");
        if (backupDate==null)
        {
            logger.logError("Backup date not supplied in restore request");
            return;
        }

        settings=BackupCoreFactory.getUserSettings();
        ProgressIndicator progress = new ProgressImpl();
        ProgressIndicator currentProgress = new CurrentProgressImpl();
        String archname=null;
        IndexModel model=BackupCoreFactory.getIndexModel();
        // Archives are keyed by the backup date in milliseconds. If none is held locally, a
        // GET_ARC_DIR command fetches it: a nonzero error is copied to errorCode and ends the
        // pull, and otherwise the response is the archive name.
        if (!model.archiveExists(((Date)opts.get("date")).getTime()))
        {
            SimpleLbpCommand cmd = new SimpleLbpCommand(ClientThread.GET_ARC_DIR_COMMAND,null);
            ArchiveDirRequest archiveRequest=new ArchiveDirRequest((Date)opts.get("date"),null);
            cmd.setRequest(archiveRequest);
            BackupUtils.setLogLevel(logger);
            cmd.setLogger(logger);
            cmd.setProgress(progress);
            cmd.setCurrentProgress(currentProgress);
            cmd.doTask();
            if (cmd.getError() != 0)
            {
                errorCode = cmd.getError();
                return;
            }
            archname=(String)cmd.getResponse();
        }
        else
        {
            archname=model.getArchiveName(((Date)opts.get("date")).getTime());
            logger.logInfo("Re-using restore archive list in "+archname);
        }
        // "original" set to true restores to the files' own locations with an empty extract path.
        Boolean use_original_folders = (Boolean) opts.get("original");
        if (use_original_folders != null && use_original_folders.booleanValue())
        {
            opt.original = true;
            opt.extractpath = "";
        }
        else
        {
            opt.original = false;
            // Otherwise the target is "extractpath", or "Restore" under the state directory when
            // that key is absent. mkdirs creates it, and the absolute path is stored.
            File backupRestoreFile = null;
            String extractName = (String) opts.get("extractpath");
            if (extractName == null)
            {
                backupRestoreFile = new File(Files.getStateDir(), "Restore");
            }
            else
            {
                backupRestoreFile = new File(extractName);
            }
            backupRestoreFile.mkdirs();
            opt.extractpath = backupRestoreFile.getAbsolutePath();
        }
        opt.recurse = true;
        
        Boolean compressed=(Boolean)opts.get("compression");
        if (compressed!=null)
            settings.setBoolean("restore.compression", compressed);

        // A missing "overwrite" means false. The Boolean is kept for the file callback, and opt
        // gets the unboxed value.
        Boolean overwrite = (Boolean) opts.get("overwrite");
        if (overwrite == null)
        {
            overwrite = new Boolean(false);
            opt.overwrite = false;
        }
        else
        {
            opt.overwrite =  overwrite;
        }

        // Filled by restoreFromIterator: the request date maps to the file list and "directories"
        // to the directory list.
        HashMap manyLists=new HashMap();
        try
        {
            Database database=new Database();
            database.open(archname);
            try
            {
                // The first column joins dirname and name into one full path, and dir_id links
                // each row to its backuplistdirs row by ROWID. Each row goes, in this column
                // order, to DatabaseConverter.fromRow.
                DatabaseIterator dbIter=database.execStep("select dirname || name,type,uncsize,compsize,resultsize,date,hash,crc,extra,namehash,oldhash from backuplist,backuplistdirs where dir_id=backuplistdirs.ROWID");
                try
                {
                    restoreFromIterator(dbIter,true,manyLists);
                }
                finally
                {
                    // Closes the iterator before the database, the reverse of opening. Both are
                    // closed even if the filtering throws.
                    dbIter.close();
                }
            }
            finally
            {
                database.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.prlog("Failed to build restore list: " + e.getMessage());
            return;
        }
        RestoreFileCallbackImpl restore_callback = new RestoreFileCallbackImpl(overwrite);
        RestoreCommand rCmd = new RestoreCommand(opt,manyLists, restore_callback,null);
        rCmd.setLogger(logger);
        rCmd.setProgress(progress);
        rCmd.setCurrentProgress(currentProgress);
        rCmd.doTask();
        errorCode=rCmd.getError();
    }


    private void restoreFromDb(String path)
    {

    }


    /**
     * The database flag decides how rows are read: by casting the iterator to DatabaseIterator and
     * converting nextRow, or by plain next() as IndexRowEntry.
     */
    private void restoreFromIterator(Iterator archIter,boolean database,HashMap manyLists)
    {
        logger.logFine("Preparing to restore files");
        ArrayList fileList = new ArrayList();
        ArrayList dirList = new ArrayList();

        // filterType only marks that a name filter exists, so the entry name is fetched and, off
        // Linux, lowercased to match the lowercased filters.
        int filterType = 0;
        String FileExt = (String) opts.get("filterext");
        String FilePath = (String) opts.get("filterpath");
        Date filterDate = (Date) opts.get("filterdate");
        if (FileExt != null)
        {
            if (!BackupUtils.linux)
            {
                FileExt = FileExt.toLowerCase();
            }
            filterType = 1;
        }

        if (FilePath != null)
        {
            if (!BackupUtils.linux)
            {
                FilePath = FilePath.toLowerCase();
            }
            filterType = 1;
        }

        IndexRowEntry result = null;

        String pathName = null;
        DatabaseConverter converter=new DatabaseConverter();
        while (archIter.hasNext())
        {
            if (database)
                result=converter.fromRow(((DatabaseIterator)archIter).nextRow());
            else
                result=(IndexRowEntry)archIter.next();

            if (filterType != 0)
            {
                pathName = result.getName();
                if (!BackupUtils.linux)
                    pathName = pathName.toLowerCase();
            }

            // every supplied filter must match
            if (FileExt != null && !pathName.endsWith(FileExt) ||
                FilePath != null && !pathName.startsWith(FilePath) ||
                filterDate != null && filterDate.getTime() > result.getDate())
                continue;

            SearchData searchData = new SearchData(result.getName(),
                result.getDate(), result.getFileSize());
            searchData.setIndexRowEntry(result);
            // Directories are kept as raw IndexRowEntry objects, while files are wrapped in
            // SearchData (name, date, size) with their entry attached, so the two lists hold
            // different types.
            if (result.getType() == IndexRowEntry.TYPE_DIR)
                dirList.add(result);
            else
                fileList.add(searchData);
        }
        // Keyed by the same Date object held in the request under "date".
        manyLists.put((Date)opts.get("date"),fileList);
        manyLists.put("directories",dirList);
    }


    /**
     * Resets opt to its defaults on each call, then applies the request. "extractpath" falls back
     * to state-dir "Restore" when missing or blank. "createdirs" sets recurse, and "restoreempty"
     * sets restoreEmptyFolders. settings must already be loaded.
     */
    private void configureExtractOptions()
    {
        opt.original=false;
        opt.recurse=true;
        opt.extractpath="Restore";

        Boolean originalFolders=(Boolean)opts.get("original");
        if (originalFolders!=null && originalFolders.booleanValue())
        {
            opt.original=true;
            opt.extractpath="";
        }
        else
        {
            opt.original=false;
            File restoreFolder=null;
            String restorePath=(String)opts.get("extractpath");
            if (restorePath==null || restorePath.trim().equals(""))
                restoreFolder=new File(Files.getStateDir(),"Restore");
            else
                restoreFolder=new File(restorePath);

            restoreFolder.mkdirs();
            opt.extractpath=restoreFolder.getAbsolutePath();
        }
        Boolean compressed=(Boolean)opts.get("compression");
        if (compressed!=null)
            settings.setBoolean("restore.compression", compressed.booleanValue());
        Boolean overwrite=(Boolean)opts.get("overwrite");
        if (overwrite==null)
            opt.overwrite=false;
        else
            opt.overwrite=overwrite.booleanValue();
        
        if (opts.get("permissions")!=null)
            opt.restorePermissions=((Boolean)opts.get("permissions")).booleanValue();
        
        if (opts.get("createdirs")!=null)
            opt.recurse=((Boolean)opts.get("createdirs")).booleanValue();
        
        if (opts.get("restoreempty")!=null)
            opt.restoreEmptyFolders=((Boolean)opts.get("restoreempty")).booleanValue();
    }

    /**
     * Routes overall progress into the task's value, maximum and message fields, which are
     * inherited from ServiceTask. The minimum is ignored.
     */
    private final class ProgressImpl implements ProgressIndicator
    {
        public void setValue(int value)
        {
            RestoreTask.this.value=value;
        }
        public void setMaximum(int max)
        {
            RestoreTask.this.maximum=max;
        }
        public void setMinimum(int val) {}
        public void setString(String str)
        {
            RestoreTask.this.message=str;
        }

        public ProgressImpl()
        {
        }
    }

    /**
     * Routes progress for the current item into currentValue, currentMax and currentDesc. The
     * minimum is ignored.
     */
    private final class CurrentProgressImpl implements ProgressIndicator
    {

        public void setValue(int value)
        {
            RestoreTask.this.currentValue=value;
        }
        public void setMaximum(int max)
        {
            RestoreTask.this.currentMax=max;
        }
        public void setMinimum(int val) {}
        public void setString(String str)
        {
            RestoreTask.this.currentDesc=str;
        }

        public CurrentProgressImpl()
        {
        }
    }


    /**
     * Answers RestoreCommand's per-file questions with fixed replies: true for every failed
     * directory or file creation.
     */
    private static class RestoreFileCallbackImpl implements RestoreFileCallback
    {
        private boolean overwrite = false;

        public RestoreFileCallbackImpl(boolean ovr)
        {
            overwrite = ovr;
        }

        public boolean createDirFail(File file)
        {
            return true;
        }

        public boolean createFileFail(File file)
        {
            return true;
        }

        /**
         * Gives the same answer for every existing file: OVERWRITE_ALL when overwrite was
         * requested, otherwise SKIP_ALL.
         */
        public int fileExists(File f1, Fdata fd)
        {
            if (overwrite)
                return OVERWRITE_ALL;
            else
                return SKIP_ALL;
        }
    }

}
