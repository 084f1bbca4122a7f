/*
 * A plugin that runs an external ntbackup system-state backup into a configured folder each time a
 * backup starts. init registers it as a backup listener and stop removes it; progressEvent reacts
 * only to BACKUP_START and runs the backup synchronously on the caller's thread. initGUI adds a
 * "System State" menu item under the settings menu (inside the plugins submenu when present),
 * which opens the settings dialog. The setup-dialog path keeps the dialog it creates, so
 * isModified can report a save until reset clears it. The two setting keys are shared with the
 * dialog.
 */
package com.jalvelio.backup5.plugin.state;

import com.jalvelio.backup5.plugin.GUIPlugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.plugin.SetupConfigurable;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.UserSettings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Plugin that runs a system state backup into a configurable folder when a backup starts.
 */
public class SystemStatePlugin implements GUIPlugin, ActionListener, BackupListener, SetupConfigurable
{
    /**
     * Set by initGUI and used as the parent of dialogs opened from the menu; null before initGUI
     * runs.
     */
    private JFrame		owner;
    /**
     * Set only by getSetupDialog; dialogs opened from the menu are not stored here, so isModified
     * does not see their saves.
     */
    private SystemStateDialog dialog;
    
    /**
     * These keys are read here at backup time and written by SystemStateDialog, so the two classes
     * must use the same strings.
     */
    static public final String 
    	LOG_PREFIX = "[System State Plugin] ",
    					
        ENABLE_BACKUPS_BOOL = "systemstate.plugin.enable.backups",
        TARGET_DIR_STR	= "systemstate.plugin.target.dir";
    
    public String getName()
    {
        return "System State Plugin";
    }
    
    public String getPluginName()
    {
        // With version 1 and minor version 5 this gives "System State Plugin v1.5".
        return getName() + " v" + getVersion() + "." + getMinorVersion();
    }
    
    public String getHexUID()
    {
        return "25";
    }
    
    public JDialog getSetupDialog(Dialog owner)
    {
        dialog = new SystemStateDialog(owner);
        return dialog;
    }
    
    public boolean isModified()
    {
        // Reports false when no setup dialog has been created since the last reset.
        return dialog != null ? dialog.isModified() : false;
    }
    
    public void reset()
    {
        dialog = null;
    }
    
    public Map dependencyMap()
    {
        return null;
    }
   
    public String getDescription()
    {
        return "Backs the system state up to a specific folder";
    }
    
    public int getLoadPriority()
    {
        return 1;
    }
    
    public int getVersion()
    {
        return 1;
    }
    
    public int getMinorVersion()
    {
        return 5;
    }
    
    public List getToolBarActions()
    {
        return null;
    }

    public void init()   throws PluginException 
    {
        BackupCoreFactory.addBackupListener(this);
    }
    
    public void initGUI(JFrame owner, JToolBar mainToolBar,JTabbedPane mainTabbedPane) 
    	throws PluginException
	{
		this.owner = owner;

		// Find settings menu 
		JMenuBar mainMenuBar = owner.getJMenuBar();
		// Menus are matched by component name rather than visible title, and the first match wins.
		int cnt = mainMenuBar.getMenuCount();
		JMenu settingsMenu = null;
		for (int i=0; i<cnt; i++)
		{
			JMenu m = mainMenuBar.getMenu(i);
			String sName = m.getName(); 
			if (sName!=null && sName.equals("settingsMenu")) 
			{
				settingsMenu = m;
				break;
			}
		}
		
		// Without a settings menu the item is never added and plugin GUI setup fails with
		// PluginException.
		if (settingsMenu==null)
			throw new PluginException("settings menu not found");

		//Find the plugins menu
		Component c = findMenuComponent(settingsMenu,"pluginMenu");
		JMenuItem mi = new JMenuItem("System State");
		mi.setActionCommand("systemStateSettings");
		mi.addActionListener(this);
		if (c!=null)
		{
			JMenu m1 = (JMenu )c;
			// The plugins submenu is made visible explicitly before the item is added to it.
			m1.setVisible(true);
			m1.add(mi);
		}
		else
			// If the plugins menu is missing, just add it to the Settings menu. 
			settingsMenu.add(mi);

	}
    
    /*
     * Starts the system state backup when a backup event with id BACKUP_START arrives
     */
    public void progressEvent(BackupEvent ev)
    {
    	// Only event id BACKUP_START starts the run. It runs on the caller's thread, which waits until
    	// ntbackup exits.
    	if(ev.getId()==BackupEvent.BACKUP_START)
        {
    	    // The cast assumes BACKUP_START events always carry a BackupProcessor as their source.
    	    BackupProcessor bp =(BackupProcessor)ev.getSource();
    		runSystemStateBackup(bp);
        }
    }
    
    /*
     * Find a menu component identified by name
     */
    private Component findMenuComponent(JMenu m,String sName)
    {
		// Only direct children of the menu are searched; returns null when no child has that name.
		int cnt = m.getMenuComponentCount();
		for (int j=0; j<cnt; j++)
		{
			Component c = m.getMenuComponent(j);
			String name = c.getName(); 
			if (name!=null && name.equals(sName)) 
				return c;
		}
		return null;
    }

    public void stop()
    {
        BackupCoreFactory.removeBackupListener(this);
    }

    /*
     * Handles actions associated with this plugin
     */
    public void actionPerformed(ActionEvent e)
    {        
    	// The command string is ignored, and each action opens a fresh dialog.
    	new SystemStateDialog(owner).setVisible(true);
    }
    
    /*
     * Backs the system state up to the target folder as specified in the user settings
     * @param bp BackupProcessor instance
     */
    private void runSystemStateBackup(BackupProcessor bp)
    {
        Logger logger =  bp.getLogger();
        UserSettings settings = BackupCoreFactory.getUserSettings();  
	    // Settings are read at each backup start, so the latest saved values apply.
	    boolean enabled = settings.getBoolean(ENABLE_BACKUPS_BOOL, false);
	    String targetDir = settings.getString(TARGET_DIR_STR);
	    
	    try
        {
	    	Process p = null;
    	    // When disabled, the skip is logged and no process is started.
    	    if(!enabled)
    	    {
    	    	String mesg = "System state backups disabled - skipping";
    	        logger.logInfo(LOG_PREFIX + mesg);
                logger.prlog(mesg);
    	        return;
    	    }
    	    
    	    String message = "Running system state backup";
            logger.logInfo(LOG_PREFIX + message);
            logger.prlog(message);
    	    
    	    // If no target was ever stored, new File(null) throws NullPointerException, which the
    	    // generic catch logs as a warning.
    	    File f = new File(targetDir);
    	    if(!f.exists()) 
    	        f.mkdirs();
    	    
            // The archive is written as sysstate.bkf inside the target folder, with that folder as
            // the working directory. For example, target C:\state gives /f
            // "C:\state\sysstate.bkf".
            p = Runtime.getRuntime().exec("ntbackup backup systemstate /f \"" + f.getAbsolutePath() + "\\sysstate.bkf\"",null,f);
            message =  "Waiting for system state backup to complete"; 
            logger.logInfo(LOG_PREFIX + message);
            logger.prlog(message);
            // Blocks until the process ends; the exit code is only logged, and a non-zero code is
            // not recorded as an error.
            int exitcode = p.waitFor();
            message = "Backup completed with exitcode: " + exitcode; 
            logger.logInfo(LOG_PREFIX + message);
            logger.prlog(message);
                
        }
        catch( InterruptedException e ) 
        {
        	// An interrupt is logged as an error and recorded under error.plugin.state in the
        	// backup analysis.
        	String mesg = "System state backup interrupted";
        	logger.logError( LOG_PREFIX + mesg );
        	logger.prlogErr(mesg);
            bp.getBackupStats().
        	backupAnalysis.addException("error.plugin.state");
            Thread.currentThread().interrupt(); // restore the interrupt status
        }
        catch (Exception e)
        {
        	// Failures such as exec's IOException are logged as warnings, not errors, but are
        	// recorded under the same error.plugin.state key.
        	String mesg = "Could not backup system state: " + e.getMessage();
        	logger.logWarning(LOG_PREFIX + mesg);
        	logger.prlogWarn(mesg);
	    	bp.getBackupStats().
	    	backupAnalysis.addException("error.plugin.state");
	    	e.printStackTrace();
	    }
	    
        
    }
    
}
