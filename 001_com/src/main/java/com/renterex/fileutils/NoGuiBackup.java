/*
 * Runs a backup with no user interface. startBackup builds a local filter manager, and the
 * constructor's setup configures the shared BackupCoreFactory state: the context, selection set,
 * plugins, app descriptor and dial-up manager. backup() then drives a BackupProcessor from that
 * factory, so setup must come first. The process always ends through System.exit: status 2 when
 * the connection file is missing, 3 when the log cannot be opened, otherwise the processor's error
 * code.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.plugin.PluginLoader;
import com.renterex.dialup.DialupManager;
import com.renterex.dialup.JRas;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.gui.ProgressIndicator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.renterex.lbp.ClientCallback;

public class NoGuiBackup
{
	private static final boolean DEBUG = false;

	public NoGuiBackup(FilterManagerLocal fmgr)
	{
		setup(fmgr);
	}

	/**Loads and configures settings.
	 * Exits if the account has not been set up.
	 */
	protected void setup(FilterManagerLocal fmgr)
	{
		// The context comes first: without backupset.xml the default selection is built by
		// walking the roots, which fires context events.
		BackupCoreFactory.setContext(new FrameworkContext(FrameworkContext.FOREGROUND_CONTEXT));
		SelectionFileSet sfSet = SelectionFileSet.getSelectionSet(null, fmgr);
		// The factory is set up before plugins load because loadPlugins reads
		// BackupCoreFactory.getUserSettings().
		BackupCoreFactory.setupFactory(sfSet);
		BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");

		BackupCoreFactory.getContext().setPluginList( loadPlugins() );
		BackupCoreFactory.buildAndSetAppDescriptor( BackupUtils.getLbMessages().getString("B_5_NAME") + RenteRexGlobals.APPVERSION );

		// Checked before the dial-up manager is configured, so a missing connection file stops the
		// process with status 2 and nothing else runs.
		if(!Files.getFile(Files.CONNECTION_FILE).exists())
		{
			System.out.println("Account has not been setup");
			System.exit(2);
		}


		// When run, this task disconnects the dial-up link at once.
		TimerTask op = new TimerTask()
		{
			public void run()
			{
				DialupManager.getInstance().disconnectNow();
			}
		};

		// The delay given here is 2*60*1000 = 120000 ms, two minutes.
		DialupManager.setupDefaultInstance(BackupCoreFactory.getAccountSettings(), op, 2*60*1000);
	}

	public void backup()
	{
		Date dt = new Date();
		UserLog ulog = null;
		try{
			ulog = new UserLog(dt, ".log");
		}
		catch(IOException ex)
		{
			System.out.println("Could not initialize logging");

			System.exit(3);
		}
		
		BackupCoreFactory.getFileCollectorInstance();
		BackupProcessor bp = BackupCoreFactory.getBackupProcessor(BackupConstants.BACKUP);
		bp.setFileCollector(BackupCoreFactory.getFileCollectorInstance());
		
		// One listener object fills every callback role set below: backup, comms, progress bar,
		// logger and current progress.
		BackupEventListeners lst = new BackupEventListeners(ulog);
		
		BackupUtils.setLogLevel(lst);
		
		bp.setBackupCallback(lst);
		bp.setCommsCallback(lst);
		bp.setProgressBar(lst); // used if caller wants to receive progress tracker
		bp.setLogger(lst);
		bp.setCurrentProgress(lst);
		bp.setRetrieveNewVersion(true);
		// init must precede run on the processor.
		bp.init();
		bp.run();
		// Closed here because System.exit below does not return.
		ulog.close();
		System.out.println("Backup completed, error code =" +  bp.getError() );
		System.exit( bp.getError() );
	}


	/**
	 * Each loaded plugin is initialised only if its "plugins.enabled.uid." setting plus hex UID is
	 * true or absent. A PluginException, any other Exception or an IncompatibleClassChangeError is
	 * printed and the loop moves on to the next plugin. The result is the loader's
	 * getPluginList().
	 */
	public static List loadPlugins()
	{
		PluginLoader pl = new PluginLoader();
		pl.loadPlugins();

		Iterator it = pl.getLoadedPlugins();
		Plugin pli = null;

		UserSettings sett = BackupCoreFactory.getUserSettings();

		while (it.hasNext())
		{
			try
			{
				pli = (Plugin) it.next();

                if(sett.getBoolean("plugins.enabled.uid." + pli.getHexUID(), true))
                {
    				pli.init();
    				pli.getDescription();
                }

			}
			catch (PluginException ex1)
			{
			    System.out.println("Plugin loading failed: " + ex1.getMessage());
			}
			catch(Exception ex2)
			{
			    System.out.println("Plugin loading failed: " + ex2.getMessage());
			}
			catch(IncompatibleClassChangeError ex3)
			{
			    System.out.println("Plugin loading failed: " + ex3.getMessage());
			}
		}

		return pl.getPluginList();
	}

	public static void startBackup(String[] args)
	{
		if(JRas.isRunning())
		{
		}
		FilterManagerLocal fmgr = FilterManager.createLocal();
		NoGuiBackup nbk = new NoGuiBackup(fmgr);
		nbk.backup();
	}

	/**
	 * Passes the user log to its file-logger base; every progress and prlog method here is empty.
	 */
	static class BackupEventListeners extends AbstractFileLogger implements BackupCallback, ClientCallback, ProgressIndicator
	{
		public BackupEventListeners(UserLog aflog)
		{
			super(aflog);
		}

		public final void currentFile(String str)
		{
			
		}

		public void printSummary(int backedUp, String summary)
		{
		}

		/**
		 * Always true.
		 */
		public boolean shouldCloseConnection()
		{
			return(true);
		}

		public final void transferProgress(String totalStr)
		{
			
		}

		public void prlog(String str){}

		public void prlogErr(String str){}
		public void prlogWarn(String str){}

		public void setMaximum(int n){}

		public void setMinimum(int n){}

		public void setString(String s){}

		public final void setValue(int n){}
	}

	
}
