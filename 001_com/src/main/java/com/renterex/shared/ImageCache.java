/*
 * Maps int constants to image files under images/ and loads each one as a Swing ImageIcon the
 * first time it is asked for, returning the same icon on later calls. Each constant's value is a
 * position in filenames, so the order of that array, not the grouping of the constants, decides
 * which image a constant gets. getIcon and getIconName are static and synchronized on the class,
 * so concurrent callers share one cache and never create two icons for one index.
 */
package com.renterex.shared;

import javax.swing.ImageIcon;

/**
**
**   ImageCache.java
**   Central repository for accessing images quickly by int representation
**
**/
public class ImageCache
{
	/**
	 * Tree-node state constants use 0–16 and 51–85 except 62, and the groups below fill the gaps.
	 * Together they cover every value from 0 to 105, so a new constant must take the next unused
	 * value and its file must go at that exact position.
	 */
	public static final int DENIED_FILE = 0;
	public static final int SUN = 1;
	public static final int MOON = 2;
	public static final int FAILED = 3;
	public static final int COMPLETED = 4;
	public static final int IDLE = 5;
	public static final int TILE = 6;
	public static final int COMPUTER = 7;
	public static final int SERVER = 8;
	public static final int WAIT = 9;
	public static final int PATCHING = 10;
	public static final int TRANSFER = 11;
	public static final int DIALING = 12;
	public static final int ICON = 13;
	public static final int FILE = 14;
	public static final int EXCLUDED_FILE = 15;
	public static final int INCLUDED_FILE = 16;
	/**
	 * FOLDER is 51, the position of directory.gif, which follows the menu and toolbar entries that
	 * occupy 17–50.
	 */
	public static final int FOLDER = 51;
	public static final int EXCLUDED_FOLDER = 52;
	public static final int FILTERED_FOLDER = 53;
	public static final int SOME_SELECTED = 54;
	public static final int INCLUDED_EXCLUDED = 55;
	public static final int FILTERED_EXCLUDED = 56;
	public static final int INCLUDED_FOLDER = 57;
	public static final int DISK = 58;
	public static final int INCLUDED_DISK = 59;
	public static final int SOME_SELECTED_DISK = 60;
	public static final int EXCLUDED_DISK = 61;
	/**
	 * DOCUMENTS starts at 63 because 62 belongs to ADV_SCHEDULE_MENU in the menu group.
	 */
	public static final int DOCUMENTS = 63;
	public static final int DOCUMENTS_SELECTED = 64;
	public static final int DOCUMENTS_EXCLUDED = 65;
	public static final int DOCUMENTS_SOME_SELECTED = 66;
	public static final int DOCUMENTS_SELECTED_EXCLUDED = 67;
	public static final int DOCUMENTS_FILTER = 68;
	public static final int DOCUMENTS_FILTER_EXCLUDED = 69;
	public static final int WIZARD_PANEL = 70;
	public static final int UNC_SHARE = 71;
	public static final int UNC_SHARE_EXCLUDED = 72;
	public static final int UNC_SHARE_INCLUDED = 73;
	public static final int UNC_SHARE_SOME_SELECTED = 74;
	public static final int FILTER_INCLUDED_FILE = 75;
	public static final int PLAIN_FILE = 76;
	public static final int PLUGIN_DESELECTED = 77;
	public static final int PLUGIN_SELECTED = 78;
	public static final int PLUGIN_INCLUDED = 79;
	public static final int PLUGIN_EXCLUDED = 80;
	public static final int PLUGIN_FILTERED = 81;
	public static final int PLUGIN_ERROR = 82;
	public static final int PLUGIN_INCLUDED_EXCLUDED = 83;
	public static final int PLUGIN_FILTERED_EXCLUDED = 84;
    public static final int DENIED_FOLDER = 85;
	// menu items
	public static final int CONNECTION_MENU = 17;
	public static final int SCHEDULE_MENU = 18;
	public static final int HELP_MENU = 19;
	public static final int BACKUP_MENU = 20;
	public static final int RESTORE_MENU = 21;
	public static final int EXIT_MENU = 22;
	public static final int CALCULATE_MENU = 23;
	public static final int ADVANCED_MENU = 24;
	public static final int SETTINGS_MENU = 25;
	public static final int REFRESH_MENU = 26;
	public static final int SEARCH_MENU = 27;
	public static final int ACCOUNT_MENU = 39;
	public static final int PASSWORD_MENU = 40;
	public static final int KEY_MENU = 41;
	public static final int OPTIONS_MENU = 42;
	public static final int SECURITY_MENU = 43;
	public static final int WIZARD_MENU = 44;
	public static final int CACHE_MENU = 45;
	public static final int BACKUP_MENU_G = 46;
	public static final int RESTORE_MENU_G = 47;
	public static final int CALCULATE_MENU_G = 48;
	public static final int ABOUT_MENU = 50;
	public static final int ADV_SCHEDULE_MENU = 62;
	
	// toolbar items
	public static final int SEARCH_TB = 28;
	public static final int CALCULATE_TB = 29;
	public static final int EXIT_TB = 30;
	public static final int HELP_TB = 31;
	public static final int BACKUP_TB = 32;
	public static final int RESTORE_TB = 33;
	public static final int CONNECTION_TB = 34;
	public static final int SCHEDULE_TB = 35;
	public static final int BACKUP_TBG = 36;
	public static final int RESTORE_TBG = 37;
	public static final int CALCULATE_TBG = 38;
	public static final int POWERED_TB = 49;
	public static final int LOG_SUMMARY_TB = 86;
	public static final int LOG_SUMMARY_DISABLED_TB = 87;
	
	// extra
	public static final int OPTIONS_TREE_ICON_SELECTED = 88;
	public static final int OPTIONS_TREE_ICON_NORMAL = 89;
	public static final int WIZARD_TOP_RIGHT_LOGO = 90;
	public static final int HELP_P = 91;
	public static final int HELP_CLOSE_P = 92;
	public static final int HELP_CLOSE_DOWN_P = 93;
	public static final int UNC_SHARE_PROFILED_INCLUDED = 94;
	public static final int UNC_SHARE_PROFILED_EXCLUDED = 95;
	public static final int DOCUMENTS_PROFILED_INCLUDED = 96;
	public static final int DOCUMENTS_PROFILED_EXCLUDED = 97;
	public static final int FOLDER_PROFILED_INCLUDED = 98;
	public static final int FOLDER_PROFILED_FILTER_INCLUDED = 99;
	public static final int FOLDER_PROFILED_EXCLUDED = 100;
	public static final int DISK_PROFILED_INCLUDED = 101;
	public static final int DISK_PROFILED_EXCLUDED = 102;
	public static final int FILE_PROFILED_INCLUDED = 103;
	public static final int FILE_PROFILED_EXCLUDED = 104;
	public static final int FILE_PROFILED_FILTER_INCLUDED = 105;
	
	
	/**
	 * Prefix joined to each file name; the resulting relative path is what getIcon hands to
	 * ImageIcon.
	 */
	public static final String imageRoot="images/";
	/**
	 * Should be an exact list of images in order of index above
	 */
	private static String[] filenames = { 
		"denied.gif",
		"sun.gif",
		"moon.gif", 
		"failed.gif",
		"completed.gif",
		"idle.gif",
		"stripe.gif",
		"computer.gif",
		"server.gif",
		"wait.gif",
		"patching.gif",
		"transfering.gif",
		"dialing.gif",
		"icon.gif",
		"box.gif",
		"excluded.gif",
		"checked.gif",
		"connectionm.gif",
		"schedulem.gif",
		"helpm.gif",
		"backupm.gif",
		"restorem.gif",
		"exitm.gif",
		"calculatem.gif",
		"advancedm.gif",
		"settingsm.gif",
		"refreshm.gif",
		"searchm.gif",
		"searcht.gif",
		"calculatet.gif",
		"exitt.gif",
		"helpt.gif",
		"backupt.gif",
		"restoret.gif",
		"connectiont.gif",
		"schedulet.gif",
		"backuptg.gif",
		"restoretg.gif",
		"calculatetg.gif",
		"accountm.gif",
		"passm.gif",
		"keym.gif",
		"optionsm.gif",
		"securitym.gif",
		"wizardm.gif",
		"cachem.gif",
		"backupmg.gif",
		"restoremg.gif",
		"calculatemg.gif",
		"pba5.gif",
		"aboutm.gif",
		"directory.gif",
		"excludeddirectory.gif",
		"filtereddirectory.gif",
		"someselected.gif",
		"checkedexcludeddirectory.gif",
		"filteredexcludeddirectory.gif",
		"checkeddirectory.gif",
		"disk.gif",
		"diskselected.gif",
		"disksomeselected.gif",
		"diskexcluded.gif",
		"advancedschedulem.gif",
		"documents.gif",
		"documentsselected.gif",
		"documentsexcluded.gif",
		"documentssomeselect.gif",
		"documentsselectexclude.gif",
		"documentsfilter.gif",
		"documentsfilterexcluded.gif",
		"wizpanel.gif",
		"nwshare.gif",
		"nwshare_ex.gif",
		"nwshare_inc.gif",
		"nwshare_some.gif",
		"filter_included_file.gif",
		"file.gif",
		"plugin_des.gif",
		"plugin_sel.gif",
		"plugin_inc.gif",
		"plugin_exc.gif",
		"plugin_fil.gif",
		"plugin_err.gif",
		"plugin_inc_exc.gif",
		"plugin_fil_exc.gif",
		"denieddirectory.gif",
		"log_summary.gif",
		"log_summaryd.gif",
		"bulletactive.gif",
		"bullet.gif",
		"wizard_trl.gif",
		"helpp.gif",
		"help_close.gif",
		"help_close_h.gif",
		"nwshare_prof_inc.gif",
		"nwshare_prof_excl.gif",
		"documents_prof_inc.gif",
		"documents_prof_excl.gif",
		"folder_prof_inc.gif",
		"folder_prof_filter_inc.gif",
		"folder_prof_excl.gif",
		"disk_prof_inc.gif",
		"disk_prof_excl.gif",
		"file_prof_inc.gif",
		"file_prof_excl.gif",
		"file_prof_filter_inc.gif",
		
		};
	/**
	 * One slot per file name, 106 in all, because the trailing comma after the last name adds no
	 * element; valid indices therefore run from 0 to 105.
	 */
	private static ImageIcon[] cache = new ImageIcon[filenames.length]; 
	
	public static synchronized ImageIcon getIcon(int index)
	{
		// A null slot means the image has not been loaded yet, and it is filled once and then
		// reused; an index below 0 or above 105 fails here with ArrayIndexOutOfBoundsException.
		if(cache[index] == null )
		{
			// For example, getIcon(FOLDER) builds the path images/directory.gif and uses the bare
			// name directory.gif as the icon's description.
			cache[index] = new ImageIcon(imageRoot + filenames[index], filenames[index]);
		}
			
		return  cache[index];
	}
	public static synchronized String getIconName(int index)
	{
		// Returns only the file name, without the images/ prefix, and does not load or cache the
		// icon.
		return  filenames[index];
	}
}
