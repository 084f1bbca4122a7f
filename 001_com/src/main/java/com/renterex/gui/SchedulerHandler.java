/*
 * Background thread that polls every five seconds and calls the subclass's doBackup when the
 * current hour matches the daily hour or an hour listed for today in the advanced schedule. It
 * reads the settings again on every pass, so changes take effect without restarting the thread.
 * The backupTime/prevHour pair and the timestamp of the backup index file keep backups to at most
 * one per hour. start launches the thread, and stopnow ends the loop after the current sleep.
 */
package com.renterex.gui;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.Files;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public abstract class SchedulerHandler extends Thread
{
  /**
   * These flags are volatile because other threads set them while run reads them on the scheduler
   * thread.
   */
  protected volatile boolean stopFlag;
  protected volatile boolean disabled;
  protected volatile boolean minimized;

	volatile int mincnt;
  private int schedHour;
  protected int backupHour;
	private int prevHour = -1;
  private boolean backupTime;
  private boolean advancedSchedule;
  private boolean scheduleEnabled;
  private Date now;
  private Calendar calendar = Calendar.getInstance();
	private int maxCount;
  private boolean fakeScheduled = false;
  private static final boolean DEBUG = false;

  public SchedulerHandler(boolean isApplet, boolean test)
    {
     if (test) {
        // maxCount sets how many passes go by between garbage collections. With 11, collection
        // runs on every twelfth pass, about once a minute at five seconds per pass; with 4 it runs
        // on every fifth pass.
        maxCount = 4;
     } else {
          maxCount = 11;
     }
	   disabled = false;
     backupTime = true;
    }

  public void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }

  public void setFakeScheduled(boolean b)
  {
    this.fakeScheduled = b;
  }

  public void setMinimized(boolean minimized)
  {
    this.minimized = minimized;
  }

  /**
   * Clears stopFlag before the thread begins, so the loop condition in run starts out true.
   */
  public synchronized void start()
    {
	   stopFlag = false;
	   super.start();
    }

  public void stopnow()
    {
	   stopFlag = true;
    }

  public void run()
    {
		  while (!stopFlag && !this.isInterrupted())
      {
 		      mincnt++;

		      if (mincnt > maxCount) {
			      System.gc();
			      this.yield();
			      mincnt = 0;
		      }

			  try	{
				// An interrupt during the sleep ends the thread by returning.
				this.sleep(5000);
			    } catch (Exception exc) {return;}

        UserSettings preferences = BackupCoreFactory.getUserSettings();
        scheduleEnabled = preferences.getBoolean("scheduler.active", true);
        advancedSchedule = preferences.getBoolean("scheduler.advancedschedule", false);
        
        if (!scheduleEnabled && !fakeScheduled && !advancedSchedule)
          continue; //Not scheduled

        // Only reached when the daily schedule, the advanced schedule or a fake request is on;
        // fakeScheduled lets a one-off backup run while both schedules are off.
        schedHour = preferences.getInt("scheduler.time", 19);
        now = new Date();
        calendar.setTime(now);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

        //Current hour has changed, so a backup may run again
        //(backupTime status is set here to true)
        if (currentHour != prevHour)
        {
          // backupTime goes false after a backup and is reset only here, once the hour differs
          // from the hour of the last backup.
          backupTime = true;
        }

        //Not backup time if already backed up within the current hour
        if (alreadyBackedUp())
            continue;

        boolean isCorrectTime = false;

        //standard daily schedule takes precedence over the advanced schedule
        if (scheduleEnabled && schedHour == currentHour)
          isCorrectTime = true;

        // Entering this branch clears fakeScheduled even when no backup follows.
        if (advancedSchedule && !isCorrectTime)
        {
          fakeScheduled = false;
          String timeString = "";

          if (backupTime)
          {
            switch (currentDay)
            {
            case Calendar.MONDAY :
              timeString = preferences.getString("scheduler.Monday");
              break;
            case Calendar.TUESDAY :
              timeString = preferences.getString("scheduler.Tuesday");
              break;
            case Calendar.WEDNESDAY :
              timeString = preferences.getString("scheduler.Wednesday");
              break;
            case Calendar.THURSDAY :
              timeString = preferences.getString("scheduler.Thursday");
              break;
            case Calendar.FRIDAY :
              timeString = preferences.getString("scheduler.Friday");
              break;
            case Calendar.SATURDAY :
              timeString = preferences.getString("scheduler.Saturday");
              break;
            case Calendar.SUNDAY :
              timeString = preferences.getString("scheduler.Sunday");
              break;
            }

            // inScheduledTime sets backupHour on a match. disabled blocks the backup but leaves
            // backupTime true, so the backup can still run later in the same hour.
            if (inScheduledTime(timeString, currentHour) && !disabled)
            {
              backupTime = false;
              prevHour = currentHour;
              this.doBackup();
            }
          }
        }
        //normal schedule
        else if (isCorrectTime || fakeScheduled)
        {
          // A fake request runs the backup at the current hour but records schedHour as
          // backupHour.
          fakeScheduled = false;

          if (backupTime && !disabled)
          {
            backupTime = false;
            backupHour = schedHour;
            prevHour = currentHour;
            this.doBackup();
          }
        }  // backup time
      } // end while
    }  // end sub

  /**
   * Parses a comma-separated hour list such as "8,abc,13" and skips tokens that are not numbers.
   * At hour 13 it matches and stores 13 in backupHour; a null string or no match returns false.
   */
  private boolean inScheduledTime(String timeString, int currentHour)
  {
    if (timeString != null)
    {
          StringTokenizer tok = new StringTokenizer(timeString, ",");
          while (tok.hasMoreTokens())
          {
            String hour = tok.nextToken();
            int hourInt;
            try
            {
              hourInt = Integer.parseInt(hour);
            }
            catch (NumberFormatException ne)
            {
              continue;
            }
              if (currentHour == hourInt)
              {
                  backupHour = hourInt;
                  return true;
              }
          }
    }
        return false;
  }

  protected abstract void doBackup();

  private boolean alreadyBackedUp()
  {
    // Uses the modification time of the index file path with ".z" appended; a missing file counts
    // as not backed up.
    File backupFile = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + ".z");

    if (!backupFile.exists())
      return false;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
    String lastModified = sdf.format(new Date(backupFile.lastModified()));
    String currentTime = sdf.format(new Date());

    // Compares at hour granularity: a file modified at 14:20 and a check at 14:55 format to the
    // same yyyyMMddHH string, so that pass is skipped.
    if (currentTime.equals(lastModified))
      return true;

    return false;
  }
}
