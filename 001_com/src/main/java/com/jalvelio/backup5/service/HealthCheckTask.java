package com.jalvelio.backup5.service;

import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BasicTaskLogger;
import com.renterex.fileutils.FileCollector;
import com.renterex.fileutils.LinuxFileNatives;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.StatFsStruct;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.ConnectionException;
import org.renterex.lbp.LbpRequest;

public class HealthCheckTask extends ServiceTask implements Runnable
{
    private static Logger log = Logger.getLogger(HealthCheckTask.class);

    private TaskExitListener exitListener;

    private Thread taskThread;

    private HealthCheckRequest request;

    private ResourceBundle messages;

    private HealthCheckResults results;

    private UserSettings settings;

    private String cacheDirStr;

    private String dbDirStr;

    private String logDirStr;

    private String tempDirStr;

    private static final String TIMESTAMP_MASK = "yyyyMMdd'T'HH:mm:ss";

    private DateFormat mf = new SimpleDateFormat(TIMESTAMP_MASK);

    private volatile boolean interrupted = false;

    private com.renterex.fileutils.Logger logger;

    public HealthCheckTask(TaskExitListener listener, HealthCheckRequest req)
    {
        exitListener = listener;
        messages = BackupUtils.getLbMessages();
        message = messages.getString("H_C_T_Starting_health_check");
        taskId = HEALTH_CHECK_TASK;
        request = req;
        results = new HealthCheckResults();

        settings = BackupCoreFactory.getUserSettings();
        // the folders in use: the user settings where set, else the install directory's defaults
        cacheDirStr = Files.getFileName(23);
        dbDirStr = Files.getFileName(45);
        logDirStr = Files.getFileName(13);
        tempDirStr = Files.getFileName(25);
    }



    public void doTask()
    {
        UserLog ulog = null;
        try
        {
            try
            { ulog = new UserLog(new Date(), ".hlog"); }
            catch (IOException e)
            { e.printStackTrace();
            }

            logger = new BasicTaskLogger(progressLog,ulog);

            configureProgressCounters(request);


            results.put("health.check.timestamp.mask",TIMESTAMP_MASK);
            timestamp("health.check.start.timestamp");

            // check memory
            if (request.checkRequested("MEMORY"))
            { results.put("MEMORY",Boolean.TRUE.toString());
              message = messages.getString("H_C_T_Performing_memory_check");
              checkMemory();
              value++;
            }
            else
            results.put("MEMORY", Boolean.FALSE.toString());


            if (interrupted)
            { interrupted(); return; }

            // check data protected
            if (request.checkRequested("DATA"))
            { results.put("DATA",Boolean.TRUE.toString());
              message = messages.getString("H_C_T_Checking_data_protected");
              checkDataProtected();
              value++;
            }
            else
            results.put("DATA", Boolean.FALSE.toString());


            if (interrupted)
            { interrupted(); return; }

            // check disk usage
            if (request.checkRequested("DISK"))
            { results.put("DISK",Boolean.TRUE.toString());
              message = messages.getString("H_C_T_Checking_disk_usage");
              checkDiskUsage();
              value++;
            }
            else
            results.put("DISK", Boolean.FALSE.toString());


            if (interrupted)
            { interrupted(); return; }

            // check connection speed
            if (request.checkRequested("SPEED"))
            { results.put("SPEED",Boolean.TRUE.toString());
              message = messages.getString("H_C_T_Checking_connection");
              checkConnectionSpeed();
              value++;
            }
            else
            results.put("SPEED", Boolean.FALSE.toString());

            if (interrupted)
            { interrupted(); return; }

            if (BackupUtils.win32)
            {
                // check service rights
                if (request.checkRequested("RIGHTS"))
                { results.put("RIGHTS",Boolean.TRUE.toString());
                  message = messages.getString("H_C_T_Checking_service_rights");
                  checkServiceRights();
                  value++;
                }
                else
                results.put("RIGHTS", Boolean.FALSE.toString());
            }
            else
            results.put("RIGHTS", Boolean.FALSE.toString());


            if (interrupted)
            { interrupted(); return; }

            timestamp("health.check.end.timestamp");
            //store results
            try
            { message = messages.getString("H_C_T_Storing_results");
              storeResults();
            }
            catch(Exception e)
            { e.printStackTrace();
              return;
            }
            value++;

            // health check complete
            message = messages.getString("H_C_T_Health_check_complete");
            logger.logInfo(message);
            logger.prlog(message);

        }
        finally
        { if (ulog != null) ulog.close(); }
    }



    private void timestamp(String id)
    { String dateStr = mf.format(new Date(System.currentTimeMillis()));
      results.put(id, dateStr);
    }

    public void run() 
    { taskThread = Thread.currentThread();
      try
      { doTask();
      }
      finally
      { exitListener.TaskExit(this);
      }
    }

    public void cancel()
    { taskThread.interrupt();
      interrupted = true;
    }

    private void interrupted()
    { 
    	message = messages.getString("H_C_T_Check_interrupted");
        logger.prlogErr(message);
        logger.logError(message);
    }

    private void checkMemory()
    {
        logger.logInfo(messages.getString("H_C_T_Checking_usage"));
        logger.prlog(messages.getString("H_C_T_Checking_usage"));


        long maxTotal = settings.getLong("backup.memory.last.total",0);
        logger.logInfo(messages.getString("H_C_T_Highest_total_last") + " " + BackupUtils.dispKb(maxTotal));
        logger.prlog(messages.getString("H_C_T_Highest_total_last") + " " + BackupUtils.dispKb(maxTotal));
        results.put("memory.last.total",Long.toString(maxTotal));

        long minFree = settings.getLong("backup.memory.last.free",0);
        logger.logInfo(messages.getString("H_C_T_Lowest_free_last") + " " + BackupUtils.dispKb(minFree));
        logger.prlog(messages.getString("H_C_T_Lowest_free_last") + " " + BackupUtils.dispKb(minFree));
        results.put("memory.last.free",Long.toString(minFree));

        long maxMax = settings.getLong("backup.memory.last.max",0);
        logger.logInfo(messages.getString("H_C_T_Max_memory_last") + " " + BackupUtils.dispKb(maxMax));
        logger.prlog(messages.getString("H_C_T_Max_memory_last") + " " + BackupUtils.dispKb(maxMax));
        results.put("memory.last.max",Long.toString(maxMax));

        long hiTotal = settings.getLong("backup.memory.max.total",0);
        logger.logInfo(messages.getString("H_C_T_Highest_total_ever") + " " + BackupUtils.dispKb(hiTotal));
        logger.prlog(messages.getString("H_C_T_Highest_total_ever") + " " + BackupUtils.dispKb(hiTotal));
        results.put("memory.max.total",Long.toString(hiTotal));

        long hiFree = settings.getLong("backup.memory.max.free",0);
        logger.logInfo(messages.getString("H_C_T_Highest_free_ever") + " " + BackupUtils.dispKb(hiFree));
        logger.prlog(messages.getString("H_C_T_Highest_free_ever") + " " + BackupUtils.dispKb(hiFree));
        results.put("memory.min.free",Long.toString(hiFree));

        long hiMax = settings.getLong("backup.memory.max.max",0);
        logger.logInfo(messages.getString("H_C_T_Highest_max_ever") + " " + BackupUtils.dispKb(hiMax));
        logger.prlog(messages.getString("H_C_T_Highest_max_ever") + " " + BackupUtils.dispKb(hiMax));
        results.put("memory.max.max",Long.toString(hiMax));

    }

    private void checkDataProtected()
    {
        logger.logInfo(messages.getString("H_C_T_Checking_data_protected"));
        logger.prlog(messages.getString("H_C_T_Checking_data_protected"));
        IndexModel indexDb = null;

        BackupCoreFactory.setupFactory(SelectionFileSet.getSelectionSet(null,FilterManager.createLocal()));
        FileCollector fc = BackupCoreFactory.getFileCollectorInstance();

        try
        {
            indexDb = BackupCoreFactory.getIndexModel();
            indexDb.open();
            Thread.sleep(100);

			// configure progress counters for file collection
			displayCurrentProgress = true;
			currentMax = 2;
			currentValue = 1;
            logger.logInfo(messages.getString("H_C_T_Checking_file_selection"));
            logger.prlog(messages.getString("H_C_T_Checking_file_selection"));
            currentDesc = messages.getString("H_C_T_Checking_file_selection_wait");
            // retrieve stats
			IndexModel.SelectionStats stats = fc.getFileCollection(indexDb);
			currentValue++;
			currentDesc = messages.getString("H_C_T_Retrieving_data_stats");
			results.put("data.total.size",Long.toString(stats.backupSize));
            logger.logInfo(messages.getString("H_C_T_Data_protected") + " " + BackupUtils.dispKb(stats.backupSize));
            logger.prlog(messages.getString("H_C_T_Data_protected") + " " + BackupUtils.dispKb(stats.backupSize));
            results.put("data.num.files",Long.toString(stats.fileCount));
            logger.logInfo(messages.getString("H_C_T_Files_protected") + " " + stats.fileCount);
            logger.prlog(messages.getString("H_C_T_Files_protected") + " " + stats.fileCount);
            results.put("data.num.dirs",Long.toString(stats.dirCount));
            logger.logInfo(messages.getString("H_C_T_Dirs_protected") + " " + stats.dirCount);
            logger.prlog(messages.getString("H_C_T_Dirs_protected") + " " + stats.dirCount);
            results.put("data.num.files.and.dirs",Long.toString(stats.total()));
            logger.logInfo(messages.getString("H_C_T_Files_and_dirs") + " " + stats.total());
            logger.prlog(messages.getString("H_C_T_Files_and_dirs") + " " + stats.total());

            long accountLimitBytes = (long) settings.getInt("backup.account.limit",0);
            accountLimitBytes = accountLimitBytes * 1024L * 1024L;
            logger.logInfo(messages.getString("H_C_T_Account_limit") + " " + BackupUtils.dispKb(accountLimitBytes));
            logger.prlog(messages.getString("H_C_T_Account_limit") + " " + BackupUtils.dispKb(accountLimitBytes));

			MessageFormat mf = new MessageFormat(messages.getString("H_C_T_Data_protected_TEMPLATE"));
			String usedStr;
			if (stats.backupSize > 0)
			{
			    usedStr = BackupUtils.asPercentageStr(stats.backupSize,accountLimitBytes);
				String msg = mf.format(new Object[] {BackupUtils.dispKb(stats.backupSize),usedStr,BackupUtils.dispKb(accountLimitBytes)});
				logger.logInfo(msg);
				logger.prlog(msg);
			}
			
        	long mandatoryFileListSize = fc.getMandatoryFileListSize();
        	int mandatoryFileListCount = fc.getMandatoryFileList().size();
	        results.put("data.mandatory.files.count",Integer.toString(mandatoryFileListCount));
	        results.put("data.mandatory.files.size",Long.toString(mandatoryFileListSize));
	        String mandFileStr = messages.getString("H_C_T_Mandatory_files");
	        String mandFileSizeStr = messages.getString("H_C_T_Mandatory_files_size");
			if (mandatoryFileListCount > 0)
     	    {
    	        logger.logInfo(mandFileStr + " " + mandatoryFileListCount);
    	        logger.prlog(mandFileStr + " " + mandatoryFileListCount);
    	        logger.logInfo(mandFileSizeStr + " " + BackupUtils.dispKb(mandatoryFileListSize));
     	        logger.prlog(mandFileSizeStr + " " + BackupUtils.dispKb(mandatoryFileListSize));
			}

        }
        catch (Exception e)
        {
            logger.logError(messages.getString("H_C_T_Data_protected_error") + " " + e.getMessage());
            logger.prlogErr(messages.getString("H_C_T_Data_protected_error") + " " + e.getMessage());
        }
        finally
        { if (indexDb != null) indexDb.close(); 
          displayCurrentProgress = false;
        }
    }

    private void checkDiskUsage()
    {

        logger.logInfo(messages.getString("H_C_T_Checking_disk_usage"));
        logger.prlog(messages.getString("H_C_T_Checking_disk_usage"));

		long freeAvailableBytes = 0;
		long totalNumberOfBytes = 0;

        logger.logInfo(messages.getString("H_C_T_Usage_checked"));
        logger.prlog(messages.getString("H_C_T_Usage_checked"));

        logger.logInfo(messages.getString("H_C_T_Cache_dir") + " " + cacheDirStr);
        logger.prlog(messages.getString("H_C_T_Cache_dir") + " " + cacheDirStr);

        logger.logInfo(messages.getString("H_C_T_Database_dir") + " " + dbDirStr);
        logger.prlog(messages.getString("H_C_T_Database_dir") + " " + dbDirStr);

        logger.logInfo(messages.getString("H_C_T_Logs_dir") + " " + logDirStr);
        logger.prlog(messages.getString("H_C_T_Logs_dir") + " " + logDirStr);

        logger.logInfo(messages.getString("H_C_T_Temp_dir") + " " + tempDirStr);
        logger.prlog(messages.getString("H_C_T_Temp_dir") + " " + tempDirStr);


        int index = 0;
        String rootDir;

        ArrayList dirlist = new ArrayList(4);

        dirlist.add(cacheDirStr);
        dirlist.add(dbDirStr);
        dirlist.add(logDirStr);
        dirlist.add(tempDirStr);
        // remove duplicates
        String dir;
        ArrayList dirroots = new ArrayList();
        while(index < dirlist.size())
        {
          dir = (String) dirlist.get(index);
        // find root
        if (dir.indexOf(File.separatorChar) > -1)
          rootDir = dir.substring(0,dir.indexOf(File.separatorChar));
        else
          rootDir = dir;

        if (!dirroots.contains(rootDir)) dirroots.add(rootDir);

        index++;
        }

        if (!BackupUtils.win32)
        { dirroots.clear();
          dirroots.add("/");
        }

        Collections.sort(dirroots);
        // On Linux disk usage needs the native calls, as in BackupProcessor.
        if (!BackupUtils.win32 && !LinuxFileNatives.isAvailable())
            return;

        for (int ix = 0; ix < dirroots.size(); ix++)
        {
        dir = (String) dirroots.get(ix);
        try
        {
          if (BackupUtils.win32)
          { freeAvailableBytes = BackupApi.getFreeDiskSpace(dir);
            totalNumberOfBytes = BackupApi.getTotalDiskSpace(dir);
          }
          else
          { StatFsStruct statStruct = LinuxFileNatives.statfs(dir);
            freeAvailableBytes = statStruct.getFreeDiskSpaceAvailable();
            totalNumberOfBytes = statStruct.getTotalDiskSpace();
          }

          logger.logInfo(messages.getString("H_C_T_Disk_usage_for") + " " + dir);
          logger.prlog(messages.getString("H_C_T_Disk_usage_for") + " " + dir);
          logger.logInfo("   " + messages.getString("H_C_T_Total_space") + " " + BackupUtils.dispKb(totalNumberOfBytes));
          logger.prlog("   " + messages.getString("H_C_T_Total_space") + " " + BackupUtils.dispKb(totalNumberOfBytes));
          logger.logInfo("   " + messages.getString("H_C_T_Free_space") + " " + BackupUtils.dispKb(freeAvailableBytes));
          logger.prlog("   " + messages.getString("H_C_T_Free_space") + " " + BackupUtils.dispKb(freeAvailableBytes));

          String dirKey = "disk.usage." + ix;
          results.put(dirKey,dir);
          results.put(dirKey + ".total.space", Long.toString(totalNumberOfBytes));
          results.put(dirKey + ".free.space", Long.toString(freeAvailableBytes));
        }
        catch(Exception e)
        {
            logger.prlogErr(messages.getString("H_C_T_Error_disk_usage") + " " + e.getMessage());
            logger.logError(messages.getString("H_C_T_Error_disk_usage") + " " + e.getMessage());
            e.printStackTrace();

        }
        } // for ix

    }

    private void checkConnectionSpeed()
    {
        logger.logInfo(messages.getString("H_C_T_Checking_line_speed"));
        logger.prlog(messages.getString("H_C_T_Checking_line_speed"));

        LbpRequest req = new LbpRequest()
        {public int getRequestGroupID()
          { return LbpRequest.SPEED_TEST_REQUEST;
          }
        };

        int attemptTime = settings.getInt("connection.speedtest.timespan",10000);
        req.getUserInfoProperties().put("timespan",new Integer(attemptTime));

        MessageFormat mf = new MessageFormat(messages.getString("H_C_T_Test_warning_TEMPLATE"));
        String warnMsg = mf.format(new Object[] { new Integer(attemptTime/1000) });

        logger.logInfo(warnMsg);
        logger.prlog(warnMsg);



        try
        {
            SimpleLbpCommand testCmd =
            new SimpleLbpCommand(ClientThread.SPEED_TEST,null);
            testCmd.setRequest(req);
            testCmd.setLogger(logger);
            testCmd.doTask();
            if (testCmd.getError() != 0)
            throw new ConnectionException(messages.getString("H_C_T_Connection_test_failed"));

            Integer bufferSize = (Integer) req.getUserInfoProperties().get("bufferSize");
            Long bytesSentL = (Long) req.getUserInfoProperties().get("totalBytes");
            Long totalTimeMs = (Long) req.getUserInfoProperties().get("totalTime");


            long bytesPerSecond = (bytesSentL.longValue() * 1000L) / totalTimeMs.longValue();


            mf.applyPattern(messages.getString("H_C_T_Block_size_sent_TEMPLATE"));
            String blockSizeMessage = mf.format(new Object[] { bufferSize });
            logger.logInfo(blockSizeMessage);
            logger.prlog(blockSizeMessage);

            logger.logInfo(messages.getString("H_C_T_Bytes_sent") + " " + BackupUtils.dispKb(bytesSentL.longValue()));
            logger.prlog(messages.getString("H_C_T_Bytes_sent") + " " + BackupUtils.dispKb(bytesSentL.longValue()));

            logger.logInfo(messages.getString("H_C_T_Total_time") + " " + totalTimeMs + "ms");
            logger.prlog(messages.getString("H_C_T_Total_time") + " " + totalTimeMs + "ms");

            logger.logInfo(messages.getString("H_C_T_Connection_speed_estimate") + " " + BackupUtils.dispKb(bytesPerSecond) + "/s");
            logger.prlog(messages.getString("H_C_T_Connection_speed_estimate") + " " + BackupUtils.dispKb(bytesPerSecond) + "/s");

            results.put("speed.block.size",bufferSize.toString());
            results.put("speed.bytes.sent",bytesSentL.toString());
            results.put("speed.total.time",totalTimeMs.toString());
            results.put("speed.estimate.per.sec",String.valueOf(bytesPerSecond));
        }
        catch(ConnectionException ce)
        { results.put("speed.error",Boolean.TRUE.toString());
          logger.prlogErr(ce.getMessage());
          logger.logError(ce.getMessage());
        }
        catch (Exception e)
        { results.put("speed.error",Boolean.TRUE.toString());
          logger.prlogErr(messages.getString("H_C_T_Line_speed_error") + " " + e.getMessage());
          logger.logError(messages.getString("H_C_T_Line_speed_error") + " " + e.getMessage());
        }
    }

    private void checkServiceRights()
    {
        logger.logInfo(messages.getString("H_C_T_Checking_service_rights"));
        logger.prlog(messages.getString("H_C_T_Checking_service_rights"));
        checkServicePermissions();
        checkServiceWriteAccess();
    }

    private void checkServicePermissions()
    { 
    	log.debug("Into checkServicePermissions()");

        try
        {
        	// the test class is loaded by name at run time
        	Class testClass = 
        		Class.forName("com.jalvelio.backup5.service.ServicePermissionsTest");
        	Object testInstance = testClass.newInstance();
        	Method testMethod = testClass.getMethod("testPermissions",new Class[] {HealthCheckResults.class,com.renterex.fileutils.Logger.class});
        	testMethod.invoke(testInstance,new Object[] {results,logger});
        }
        catch (Exception e)
        { log.error(e);
          logger.logError(e.getMessage());
        }
        
        log.debug("Exit checkServicePermissions()");
    }

    private void checkServiceWriteAccess()
    {
        logger.logInfo(messages.getString("H_C_T_Checking_write_access"));
        logger.prlog(messages.getString("H_C_T_Checking_write_access"));

        boolean fail = false;

        boolean writeAccess = IoUtils.checkWriteAccessForDir(new File(cacheDirStr));
        logger.logInfo(messages.getString("H_C_T_Cache_dir") + " " + 
                       (writeAccess ? "writeable":"error"));
        logger.prlog(messages.getString("H_C_T_Cache_dir") + " " + 
                       (writeAccess ? "writeable":"error"));
        results.put("service.cache.access",Boolean.toString(writeAccess));
        if (!writeAccess) fail = true;


        writeAccess = IoUtils.checkWriteAccessForDir(new File(tempDirStr));
        logger.logInfo(messages.getString("H_C_T_Temp_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        logger.prlog(messages.getString("H_C_T_Temp_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        results.put("service.temp.access",Boolean.toString(writeAccess));
        if (!writeAccess) fail = true;

        writeAccess = IoUtils.checkWriteAccessForDir(new File(dbDirStr));
        logger.logInfo(messages.getString("H_C_T_Database_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        logger.prlog(messages.getString("H_C_T_Database_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        results.put("service.db.access",Boolean.toString(writeAccess));
        if (!writeAccess) fail = true;

        writeAccess = IoUtils.checkWriteAccessForDir(new File(logDirStr));
        logger.logInfo(messages.getString("H_C_T_Logs_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        logger.prlog(messages.getString("H_C_T_Logs_dir") + " " + 
        (writeAccess ? "writeable":"error"));
        results.put("service.logs.access",Boolean.toString(writeAccess));
        if (!writeAccess) fail = true;

        if (fail)
        {
        	// at least one of the directories is not writeable
        	logger.logError(messages.getString("H_C_T_Write_access_error_line1"));
        	logger.prlogErr(messages.getString("H_C_T_Write_access_error_line1"));
        	logger.logError(messages.getString("H_C_T_Write_access_error_line2"));
        	logger.prlogErr(messages.getString("H_C_T_Write_access_error_line2"));
        	logger.logError(messages.getString("H_C_T_Write_access_error_line3"));
        	logger.prlogErr(messages.getString("H_C_T_Write_access_error_line3"));
        }        
    }

    private void storeResults()
    {
        File resultsFile = new File(Files.getInstallDir(),"healthcheckresults.txt");
        try (FileOutputStream out = new FileOutputStream(resultsFile))
        {
            results.store(out,"This file was dynamically produced by the service health check - please do not edit this file!");
        }
        catch (IOException e)
        {
            logger.logError("Unable to store results - " + e.getMessage());
            logger.prlogErr("Unable to store results - " + e.getMessage());
        }

    }

    private void configureProgressCounters(HealthCheckRequest req)
    {
        maximum = req.getCheckCount();
        value = 0;
    }


    public HealthCheckResults getResults()
    {
        return results;
    }

}
