/*
 * Logs JVM memory use on each backup progress event and, at the end of a run, saves the run's
 * extremes into user settings. The constructor opens a per-day file named yyyyMMdd.mlog in the log
 * directory for appending. progressEvent writes one line per event and tracks the lowest free and
 * highest total memory, with the event ids where they occurred. On the EPILOGUE event the file is
 * closed, and wrapUp stores the last-run values and the all-time records, then saves the settings.
 */
package com.renterex.fileutils;

import com.renterex.shared.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MemoryLog implements BackupListener {
	public static final String MEMORY_LOG_SUFFIX = ".mlog";

	private boolean initialized = false;

	private PrintWriter writer;
	private MessageFormat mf;
	private SimpleDateFormat df;
	private Runtime rt;
	private long lowestFree;
	private long highestTotal;
	private int lowestFreeEventId;
	private int highestTotalEventId;
	private long max;
	private UserSettings settings;

	public MemoryLog() {
		highestTotal = 0;
		highestTotalEventId = -1;
		lowestFree = Long.MAX_VALUE;
		lowestFreeEventId = -1;
		// If the file cannot be opened, initialized stays false and every later event is ignored.
		try {
			writer = new PrintWriter(new FileOutputStream(new File(Files.getFile(Files.LOG_DIR), getLogFileName()), true));
			writer.println("-----------------------------------------");
			initialized = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mf = new MessageFormat("{0},{1},{2},{3}");
		df = new SimpleDateFormat("HH:mm:ss.SSS");
		rt = Runtime.getRuntime();
		max = rt.maxMemory();
	}

	public void progressEvent(BackupEvent be) {
		if(initialized) {
			long free = rt.freeMemory();
			long total = rt.totalMemory();
			int id = be.getId();
			String time = df.format(new Date());
			// Numbers are passed as strings because MessageFormat would group the digits of a
			// Number argument with the locale separator, which adds commas inside the
			// comma-separated fields.
			String output = mf.format(new Object[] { time, Integer.toString(id), Long.toString(free), Long.toString(total) });
			writer.println(output);
			if(free < lowestFree) {
				lowestFree = free;
				lowestFreeEventId = id;
			}
			if(total > highestTotal) {
				highestTotal = total;
				highestTotalEventId = id;
			}
			if(be.getId() == BackupEvent.EPILOGUE) {
				writer.close();
				initialized = false; // in case there are any more BackupEvents to come
				wrapUp();
			}
		}
	}

	private void wrapUp() {
		settings = BackupCoreFactory.getUserSettings();
		// The data from this backup run
		settings.setLong("backup.memory.last.free", lowestFree);
		settings.setLong("backup.memory.last.eventid", lowestFreeEventId);
		settings.setLong("backup.memory.last.total", highestTotal);
		settings.setLong("backup.memory.last.total.eventid", highestTotalEventId);
		settings.setLong("backup.memory.last.max", max);
		// Lowest free of all backup runs
		long max_free = settings.getLong("backup.memory.max.free", Long.MAX_VALUE);
		if(lowestFree < max_free) {
			settings.setLong("backup.memory.max.free", lowestFree);
			settings.setLong("backup.memory.max.free.eventid", lowestFreeEventId);
		}
		// Max total of all backup runs
		long max_total = settings.getLong("backup.memory.max.total", 0);
		if(highestTotal > max_total) {
			settings.setLong("backup.memory.max.total", highestTotal);
			settings.setLong("backup.memory.max.total.eventid", highestTotalEventId);
		}
		// Max allocated ever
		long max_max = settings.getLong("backup.memory.max.max", 0);
		if(max > max_max)
			settings.setLong("backup.memory.max.max", max);
		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getLogFileName() {
		String fileDateStamp = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		return fileDateStamp + MEMORY_LOG_SUFFIX;
	}
}
