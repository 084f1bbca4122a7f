/*
 * Builds and runs the main backup window, wiring the backup-selection, restore and log tabs to
 * shared toolbar and menu actions. The constructor loads the serialized window settings and the
 * connection password first, then sets up dial-up idle disconnect, loads plugins, builds the GUI
 * and starts a daemon timer that saves or reloads the selection set. Menu items, toolbar buttons
 * and the Mac application menu send command strings to actionPerformed, and tab changes switch the
 * window between backup, restore and log modes. Backup-client status events can arrive off the
 * Swing event thread and are handed to it through SwingUtilThread. Exit goes through exitnow,
 * which saves settings and the selection set, shuts down the index model, removes the shutdown
 * hook and ends the JVM.
 */
package com.renterex.gui;

import com.jalvelio.backup5.os.mac.MacApplicationListenerProxy;
import com.jalvelio.backup5.os.mac.MacApplicationProxy;
import com.jalvelio.backup5.os.win32.BackupApi;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.GUIPlugin;
import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.plugin.PluginLoader;
import com.jalvelio.backup5.service.client.BackupInProgressCheck;
import com.jalvelio.backup5.service.client.ServiceBackupTask;
import com.jalvelio.guiutil.GenericProgressDialog;
import com.jalvelio.guiutil.HelpPanel;
import com.jalvelio.guiutil.WizardDialog;
import com.jalvelio.locale.AppLocale;
import com.renterex.dialup.DialupManager;
import com.renterex.dialup.JRas;
import com.renterex.fileutils.AppDefaults;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DefaultSetup;
import com.renterex.fileutils.FileCache;
import com.renterex.fileutils.FileCollector;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.gui.options.AdvancedOptionsDialog;
import com.renterex.guinative.DesktopIndicator;
import com.renterex.guinative.DesktopIndicatorListener;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.ImageCache;
import com.renterex.shared.RenteRexGlobals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.log4j.Logger;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.event.LBPEvent;
import org.renterex.lbp.event.LBPEventListener;

/**
 * Main application frame. It registers itself as the listener for its own window events, the
 * desktop indicator, backup-client status events and locale changes, and it is the ActionListener
 * for most menu items, the help-pane close button and the look-and-feel radio items, whose
 * commands are all dispatched in actionPerformed.
 */
public class RenteRex extends JFrame implements program, ActionListener,
		DesktopIndicatorListener, WindowListener, LBPEventListener,
		AppLocale.ChangeListener {

	private static final boolean DEBUG = false;

	// Logger
	private static Logger log = Logger.getRootLogger();
	volatile boolean busy = false;

	/**
	 * Backup-selection panel on tab 0; its selection set is the one handed to
	 * BackupCoreFactory.setupFactory, saved by the timer and passed to each ServiceBackupTask.
	 */
	JFileSelectPanel backupPanel;

	RestorePanel restorePanel;

	private JTabbedPane tabbedPane;

	private JMenuBar menuBar;

	private JMenu fileMenu;
	private JMenu toolsMenu;
	private JMenu filtermenu;
	private JMenu viewMenu;
	private JMenu helpMenu;

	private JToolBar toolBar;
	private JToolBar logToolbar;
	private JPanel toolBarPanel;
	private JPanel topPanel;

	private Thread shutdownHook;

	/**
	 * The shared actions below are created in createActions and reused by both the toolbar and the
	 * menus, so enabling or disabling an action affects both places.
	 */
	RestoreAction restoreAction;
	AbstractAction backupAction;
	AbstractAction calcAction;
	AbstractAction searchAction;

	AbstractAction schedAction;
	AbstractAction exitAction;
	AbstractAction helpAction;
	AbstractAction connectionAction;

	DesktopIndicator indicator;

	SafeLabel status;
	SafeLabel backupdate;
	SafeLabel filecountsize;

	// Banner panel stuff

	private JPanel bpanel;

	// handles
	JButton backupNowButton;
	JButton restoreButton;

	/**
	 * Log tab at index 2; changeForLog refreshes it and the Summary toolbar button toggles its
	 * summary-only view.
	 */
	LogPanel logPanel;

	StatusBar statusPanel;
	FilterManagerLocal filterManager;

	// settings
	GUISettings lbsettings;

	boolean running;
	boolean registered;
	/**
	 * Becomes true when the first command-line argument parses as an integer; see parseArguments.
	 */
	boolean externalrun = false; // false for gui
	// true for runs from
	// startup program

	boolean lowmem = false;

	/**
	 * Set by a "-backupnow" second argument; the first event-thread task after construction clears
	 * it and opens the backup dialog.
	 */
	private boolean backupnow = false;
	private boolean backupnowandschedule = false;
	/**
	 * Set by a "-s" second argument; when true the constructor never schedules the window to be
	 * shown.
	 */
	private boolean fakeScheduled = false;
	int exitcode = 0;

	/**
	 * Read from the "security.last_level" user setting. Level 2 asks for the password during
	 * loadLbSettings and turns on FileCache encryption; any level above 0 asks again in
	 * changeForRestore before the restore tab is shown.
	 */
	private int seclevel; // 0 no password
	// 1 password
	// 2 password and secure db

	private String dbpassword;

	BannerPanel banner;

	/**
	 * Set only when a registered user closes the banner through the "closeadd" command.
	 */
	private boolean bannerClosed = false;

	private JSplitPane hsplit; // split pane for help window
	/**
	 * Null whenever the help pane is not shown; helpAction uses that to choose between building
	 * the pane and relinking it.
	 */
	HelpPanel helppanel;

	/**
	 * Bundle captured once at construction; later locale changes do not reload it or relabel the
	 * built components, which is why appLocaleChanged tells the user to restart.
	 */
	private final ResourceBundle messages;
	/**
	 * Created in loadAndInstallPlugins; getPluginList, Bridge.getPluginList and the setup wizard
	 * read its list, so they must not be used before plugins are loaded.
	 */
	private PluginLoader loader;

	/**
	 * Window for running program
	 * 
	 * @param args
	 */
	public RenteRex(Splash splash, String[] args) {
		this.running = true;
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		messages = AppLocale.getCurrent().getMainRes();

		// The same composed title is given to JRas and later used for the app descriptor and the
		// About box.
		String apiText = BackupUtils.getBackupApiEnabledStr();
		setTitle(messages.getString("B_5_NAME") + RenteRexGlobals.APPVERSION + apiText);
		JRas.setTitle(this.getTitle());

		// Exits with status 1 when JRas reports that another instance is running, before any
		// settings or plugins are touched.
		if (JRas.isRunning()) {
			// another instance is already running
			System.exit(1);
		}

		// Must come before the dial-up setup and setupLookAndFeel: it assigns dbpassword, which
		// loadConProperties needs, and lbsettings, whose look-and-feel name setupLookAndFeel
		// reads.
		loadLbSettings();

		// 120000 ms is the idle time handed to the dial-up manager along with DisconnectTask,
		// which offers to drop the connection.
		DialupManager.setupDefaultInstance(ConnectionDialog
				.loadConProperties(this.dbpassword), new DisconnectTask(),
				120000 // idle disconnect 2 minutes
		);

		this.filterManager = BackupCoreFactory.getFilterManager();
		BackupCoreFactory.setContext(new FrameworkContext(1));

		if (splash != null) {
			splash.setText(messages.getString("L_B_Loading_Plugins"));
		}

		// Plugins are loaded and initialized here and their list stored in the framework context;
		// initGUIPlugins later walks the same list to add plugin GUI pieces.
		BackupCoreFactory.getContext().setPluginList(loadAndInstallPlugins());
		setupLookAndFeel();

		if (splash != null) {
			splash.setText(messages.getString("B_5_Loading_filters"));
		}

		if (splash != null) {
			splash.setText(messages.getString("B_5_Scanning_file_system"));
		}

		// trap exceptions for files we can't open
		if (BackupUtils.win32) {
			// SeBackupPrivilege is the Windows privilege that lets a process read files regardless
			// of their access lists; if it cannot be enabled startup continues without it.
			try {
				BackupApi.setPrivilege("SeBackupPrivilege", true);
			} catch (Exception e) {
				// continue without the backup privilege
			}
		}

		// GUI stuff below here

		createActions();
		this.backupPanel = new JFileSelectPanel(this, this.status, this.filterManager);
		this.restorePanel = new RestorePanel(this);
		this.logPanel = new LogPanel();
		this.tabbedPane = new JTabbedPane();

		// Tab order is fixed: 0 is backup selection, 1 is restore, 2 is log. TabChangeListener,
		// showLogPanel, RestoreAction, calcAction and searchAction all rely on these indexes.
		JPanel innerLeft = new JPanel(new BorderLayout());
		innerLeft.add(this.backupPanel, BorderLayout.CENTER);
		this.tabbedPane.addTab(messages.getString("B_5_My_Computer"),
				ImageCache.getIcon(ImageCache.COMPUTER), innerLeft);

		innerLeft = new JPanel(new BorderLayout());
		innerLeft.add(this.restorePanel, BorderLayout.CENTER);
		this.tabbedPane.addTab(messages.getString("B_5_My_Backups"), ImageCache
				.getIcon(ImageCache.SERVER), innerLeft);
		this.tabbedPane.addTab(messages.getString("B_5_Log"), this.logPanel);
		// Added only after all tabs exist; the first addTab selects index 0, and the handlers use
		// filtermenu and logToolbar, which are created later, so an earlier event would reach them
		// before they exist.
		this.tabbedPane.addChangeListener(new TabChangeListener());

		// status bar
		this.statusPanel = new StatusBar();
		this.filecountsize = new SafeLabel("");
		this.backupdate = new SafeLabel("");
		this.status = new SafeLabel(messages.getString("Ready"));
		this.statusPanel.addStatus(this.status.getJLabel(), 130);
		this.statusPanel.addStatus(this.backupdate.getJLabel(), 360);
		this.statusPanel.addStatus(this.filecountsize.getJLabel(), 220);
		this.statusPanel.addFiller();

		this.toolBar = new JToolBar();
		this.toolBar.setFloatable(false);
		this.toolBar.setOpaque(false);
		JPanel tbarPanel = new JPanel(new BorderLayout(2, 3));

		// The cyclic GradientPaint runs from the background colour at the top to a brighter shade
		// at half height and back again, so the strip is darker at both edges and lightest in the
		// middle.
		this.toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setPaint(new GradientPaint(0, 0, getBackground(), 0,
						getHeight() / 2, getBackground().brighter(), true));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};

		this.toolBarPanel.add(this.toolBar);

		this.topPanel = new JPanel(new BorderLayout(0, 0));
		this.topPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		this.topPanel.add(this.toolBarPanel, BorderLayout.WEST);
		tbarPanel.add(this.topPanel, BorderLayout.NORTH);
		tbarPanel.add(this.tabbedPane, BorderLayout.CENTER);
		tbarPanel.add(this.statusPanel, BorderLayout.SOUTH);
		this.banner = null;

		// check if we've backed up previously
		if (splash != null) {
			splash.setText(messages
					.getString("B_5_Checking_backup_status"));
		}

		// add indicator
		this.indicator = new DesktopIndicator(0, "");
		this.indicator.addDesktopIndicatorListener(this);
		this.indicator.show();

		// The same filter menu serves as the menu-bar entry and as the selection panel's popup; it
		// must exist before setupMenu adds it and before changeForBackup enables it.
		this.filtermenu = this.backupPanel.createFilterMenu();
		this.filtermenu.setMnemonic(KeyEvent.VK_N);
		this.backupPanel.setPopupMenu(this.filtermenu.getPopupMenu());

		setupMenu();
		setupToolBar();

		Container pan = getContentPane();
		pan.setLayout(new BorderLayout(1, 1));
		// The left side holds the whole main area; the right side is only filled when the help
		// pane is added.
		this.hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		this.hsplit.setLeftComponent(tbarPanel);
		pan.add(this.hsplit, BorderLayout.CENTER);

		// The factory is given the panel's selection set, the connection password and this frame
		// as status listener, so statusEvent starts receiving backup-client events from here on.
		BackupCoreFactory
				.setupFactory(this.backupPanel.getSelectionSet());
		BackupCoreFactory.setDBPassword(this.dbpassword);
		BackupCoreFactory.addLBPEventListener(this);

		configureBannerPanel("file:backpage.html");

		// deal with databases
		if (RenteRexGlobals.useSQLDB) {
			if (splash != null) {
				splash.setText(messages
						.getString("B_5_Loading_indexing_database"));
			}
			startIndexModel();
		}

		// With level 2 the file cache is encrypted using the password's bytes in the platform
		// default charset as key.
		if (this.seclevel == 2) { // secure database and cache
			FileCache.setEncrypted(true);
			FileCache.setCacheKey(this.dbpassword.getBytes());
		}

		initGUIPlugins();
		// Brings menus, status text and toolbars into backup mode to match tab 0, which is
		// selected without a change event.
		changeForBackup();
		DefaultSetup.loadDefaultFiltersIfApplicable(this.backupPanel
				.getSelectionSet(), this.filterManager);

		// A missing connection file means first run: the splash is closed at once and the help
		// pane is suppressed, and windowOpened will show the setup wizard.
		if (!Files.getFile(Files.CONNECTION_FILE).exists()) {
			if (splash != null) {
				splash.setVisible(false);
				splash.dispose();
			}
			// no config file
			this.lbsettings.showhelppane = false;
		}

		if (this.lbsettings.showhelppane) {
			addHelpPane("help/select.html");
		} else {
			// hide divider
			this.hsplit.setDividerSize(0);
		}

		if (splash != null) {
			splash.setVisible(false);
			splash.dispose();
		}

		// Runs after the GUI exists but before the window is scheduled, because backupnow and
		// fakeScheduled decide what happens next.
		parseArguments(args);
		setBackupStatus();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Hands the panel the real status label, since it was constructed before this.status was
		// assigned.
		this.backupPanel.setStatus(this.status);
		// Closing is routed through windowClosing and doExit so settings are saved before the
		// process ends.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		try {
			pack();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		}
		// Uses the final title, including the version and API text, to build the app descriptor.
		BackupCoreFactory.buildAndSetAppDescriptor(this.getTitle());

		addWindowListener(this);
		if (!this.fakeScheduled) {
			// Showing is deferred to the event thread. backupnow is cleared inside this same task,
			// so windowOpened, which runs later on that thread, sees false and does not click
			// Backup a second time.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					adjustDisplayProperties();
					setVisible(true);

					if (backupnow) {
						backupnow = false;
						triggerBackupDialog();
					}
				}
			});
		}

		// Shuts down the index model if the JVM ends some other way; exitnow removes the hook
		// after doing the same shutdown itself.
		this.shutdownHook = new Thread() {
			public void run() {
				shutdownIndexModel();
			}
		};
		Runtime.getRuntime().addShutdownHook(this.shutdownHook);

		// Save the selection set every few seconds if it was modified
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				if (backupPanel.isModified()) {
					try {
						File selectionSetFile = Files.getFile(Files.DEFAULT_SET_FILE);
						if (selectionSetFile.lastModified() > BackupUtils.getSelectionSetLastModified()) {
							log.error("Aborting save of backupset.xml from GUI because filesystem version is newer");
							backupPanel.checkForUpdates();
						} else {
							log.debug("Calling saveSelectionFileSet()");
							BackupUtils.saveSelectionFileSet(selectionSetFile, backupPanel
									.getSelectionSet());
						}
						RenteRex.this.backupPanel.setModified(false);
					} catch (IOException ex) {
						log.debug("Exception calling saveSelectionFileSet() from RenteRex timer thread", ex);
						ex.printStackTrace();
					}
				} else {
					// Check if the backupset.xml has been updated
					backupPanel.checkForUpdates();
				}
			}
		}, 20000, 3000);

		// Listen for locale changes
		AppLocale.addChangeListener(this);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		doExit();

	}

	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Brings the frame forward on restore from minimized only when JRas reports it is available.
	 */
	public void windowDeiconified(WindowEvent e) {
		if (JRas.isAvailable()) {
			toFront();
			repaint();
		}
	}

	/**
	 * Runs once the frame is first shown: focuses the selection panel, sizes the help split,
	 * restores the saved maximized state, starts the in-progress check and either runs the setup
	 * wizard or honours backupnow.
	 */
	public void windowOpened(WindowEvent e) {
		DesktopIndicator.restoreWindow();
		this.backupPanel.requestFocus();

		if (this.hsplit.getRightComponent() != null) {
			// A proportional divider location only takes effect once the split pane has a real
			// size, which is why it is set here as well as in addHelpPane.
			this.hsplit.setDividerLocation(0.7);
		}

		this.setExtendedState(this.lbsettings.extendedState);
		try {
			// The check gets backupAction; ServiceBackupAction treats the "backupdetected" and
			// "backupended" commands separately from a user click. The daemon thread does not keep
			// the JVM alive.
			BackupInProgressCheck check = new BackupInProgressCheck(
					this.backupAction, false);

			Thread t = new Thread(check, "BackupInProgressCheckThread");
			t.setDaemon(true); // The thread won't prevent the JVM from exiting, when main is done
			t.start();
		} catch (Exception e1) {
			log.error(e1);

		}

		// if no config file shown setup dialog
		if (!Files.getFile(Files.CONNECTION_FILE).exists()) {
			WizardDialog wizard = SetupWizardFactory.getWizardDialog(this,
					this.lbsettings, this.loader.getPluginList());

			wizard.setLocationRelativeTo(this);
			wizard.setVisible(true);

			if (!wizard.isCancelled()) {
				this.registered = wizard.getWizardData("registeredStatus")
						.equals("true");

				if (this.registered && !BackupUtils.isDisplayAdvert()) {
					removeBanner();
				} else {
					addBanner("file:backpage.html");
				}
			}
		} else { // otherwise already setup (don't do twice)
			if (this.backupnow) { // automatically run backup dialog
				// doClick on the toolbar button sends its "backupnow" command, so the selection
				// set is saved before the backup starts.
				this.backupNowButton.doClick();

			}
		}
	}

	/**
	 * For each plugin enabled under "plugins.enabled.uid.<hex uid>" (enabled when the key is
	 * missing), a GUIPlugin may add to the toolbar and tabs. A failing plugin is reported in a
	 * warning and the loop moves on; IncompatibleClassChangeError is an Error, not an Exception,
	 * so it needs its own catch.
	 */
	private void initGUIPlugins() {

		Iterator iter = BackupCoreFactory.getContext().getPluginList()
				.iterator();
		UserSettings settings = BackupCoreFactory.getUserSettings();

		while (iter.hasNext()) {
			Plugin plugin = (Plugin) iter.next();

			try {
				if (settings.getBoolean(
						"plugins.enabled.uid." + plugin.getHexUID(),
						true)) {

					if (plugin instanceof GUIPlugin) {
						GUIPlugin guiPlugin = (GUIPlugin) plugin;

						guiPlugin.initGUI(this, this.toolBar, this.tabbedPane);
					}
				}
			} catch (PluginException e) {

				JOptionPane.showMessageDialog(this, messages
						.getString("L_B_Failed_Load_Plugin")
						+ " "
						+ plugin.getName() + ": " + e.getMessage(), messages
						.getString("L_B_Plugin_Loading_Failed"),
						JOptionPane.WARNING_MESSAGE);
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, messages
						.getString("L_B_Failed_Load_Plugin")
						+ " "
						+ plugin.getName() + ": " + e1.getMessage(), messages
						.getString("L_B_Plugin_Loading_Failed"),
						JOptionPane.WARNING_MESSAGE);
			} catch (IncompatibleClassChangeError e1) {

				JOptionPane.showMessageDialog(this, "Failed to load plugin "
						+ plugin.getName()
						+ ", incompatible plugin library",
						"Plugin loading failed", JOptionPane.WARNING_MESSAGE);

			}
		}

	}

	/**
	 * Loads the plugins and calls init on each one enabled under the same settings key as
	 * initGUIPlugins; failures are reported per plugin without stopping the loop. Returns the
	 * loader's plugin list, which the constructor stores in the framework context.
	 */
	List loadAndInstallPlugins() {

		this.loader = new PluginLoader();

		this.loader.loadPlugins();

		Iterator iter = this.loader.getLoadedPlugins();
		Plugin plugin = null;
		UserSettings settings = BackupCoreFactory.getUserSettings();
		while (iter.hasNext()) {
			try {

				plugin = (Plugin) iter.next();

				if (settings.getBoolean("plugins.enabled.uid."
						+ plugin.getHexUID(), true)) {
					plugin.init();
					plugin.getDescription();
				}
			} catch (PluginException e) {

				JOptionPane.showMessageDialog(this, messages
						.getString("L_B_Failed_Load_Plugin")
						+ " "
						+ plugin.getName() + ": " + e.getMessage(), messages
						.getString("L_B_Plugin_Loading_Failed"),
						JOptionPane.WARNING_MESSAGE);
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, messages
						.getString("L_B_Failed_Load_Plugin")
						+ " "
						+ plugin.getName() + ": " + e1.getMessage(), messages
						.getString("L_B_Plugin_Loading_Failed"),
						JOptionPane.WARNING_MESSAGE);
			} catch (IncompatibleClassChangeError e1) {

				JOptionPane.showMessageDialog(this, "Failed to load plugin "
						+ plugin.getName()
						+ ", incompatible plugin library",
						"Plugin loading failed", JOptionPane.WARNING_MESSAGE);

			}
		}

		return this.loader.getPluginList();
	}

	/**
	 * On Mac the platform look is kept and nothing here runs. Elsewhere the saved look-and-feel
	 * class is applied; GTK stops there and keeps its own fonts. Otherwise one font from
	 * "font.face" (default Dialog) and "font.size" (default 11) is put into every listed component
	 * key, non-native looks get the custom tree icons, and Kunststoff is registered so the
	 * look-and-feel menu can offer it. Any exception is swallowed and the current look stays.
	 */
	void setupLookAndFeel() {
		if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
			return;
		}
		try {
			UIManager.setLookAndFeel(this.lbsettings.lnf);
			UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
			LookAndFeel lf = UIManager.getLookAndFeel();

			// GTK keeps its own fonts
			if (lf.getName().indexOf("GTK") > -1) {
				return;
			}

			AppDefaults defaults = BackupCoreFactory.getDefaults();
			String name = defaults.getString("font.face", "Dialog");
			int size = defaults.getInt("font.size", 11);

			Font f = new Font(name, Font.PLAIN, size);

			UIManager.put("Menu.font", f);
			UIManager.put("MenuItem.font", f);
			UIManager.put("Label.font", f);
			UIManager.put("Button.font", f);
			UIManager.put("Panel.font", f);
			UIManager.put("Viewport.font", f);
			UIManager.put("CheckBox.font", f);
			UIManager.put("RadioButtonMenuItem.font", f);
			UIManager.put("ToggleButton.font", f);
			UIManager.put("CheckBoxMenuItem.font", f);
			UIManager.put("RadioButton.font", f);
			UIManager.put("List.font", f);
			UIManager.put("EditorPane.font", f);
			UIManager.put("ComboBox.font", f);
			UIManager.put("ToolTip.font", f);
			UIManager.put("Table.font", f);
			UIManager.put("Tree.font", f);
			UIManager.put("PasswordField.font", f);
			UIManager.put("TextField.font", f);
			UIManager.put("TextArea.font", f);
			UIManager.put("TextPane.font", f);

			if (!lf.isNativeLookAndFeel()) {
				UIManager.put("Tree.expandedIcon", new ExpandedIcon());
				UIManager.put("Tree.collapsedIcon", new CollapsedIcon());
			}
			// Lazy loading of Kunststoff
			boolean kunststoffInstalled = false;
			UIManager.LookAndFeelInfo[] info = UIManager
					.getInstalledLookAndFeels();
			for (int i = 0; i < info.length; i++) {
				if (info[i].getName().equals("Kunststoff")) {
					kunststoffInstalled = true;
					break;
				}

			}
			if (!kunststoffInstalled) {
				UIManager.installLookAndFeel("Kunststoff",
						"com.incors.plaf.kunststoff.KunststoffLookAndFeel");

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Examples: ["64", "-backupnow", "-s"] sets externalrun, backupnow and backupnowandschedule;
	 * ["16", "-s"] sets externalrun, lowmem and fakeScheduled. A non-numeric first argument
	 * changes nothing, and "-s" only counts as schedule-after-backup when it is third and follows
	 * "-backupnow".
	 */
	void parseArguments(String[] args) {

		if (args.length > 0) {
			try {
				int amb = Integer.parseInt(args[0]);
				if (amb <= 32) {
					this.lowmem = true;
				}
				this.externalrun = true;
			} catch (Exception e) {
			}
		}

		// backupnow arg from autoinstaller or standalone launched from shortcut
		if (args.length > 1) {
			if (args[1].equals("-backupnow")) {
				this.backupnow = true;
				if (args.length > 2) {
					if (args[2].equals("-s")) {
						this.backupnowandschedule = true;
					}
				}
			}
			if (args[1].equals("-s")) {
				this.fakeScheduled = true;
			}
		}
	}

	void showLogPanel() {
		// Selecting index 2 fires TabChangeListener, which calls changeForLog.
		this.tabbedPane.setSelectedIndex(2);
	}

	// ---- start help stuff ----------------------------------------------

	void addHelpPane(String link) {
		this.lbsettings.showhelppane = true;
		this.hsplit.setOneTouchExpandable(true);
		this.hsplit.setDividerSize(10);

		JPanel main = new JPanel(new BorderLayout());

		ImageIcon icon = ImageCache.getIcon(ImageCache.HELP_CLOSE_P);
		JButton button = new JButton();
		button.setActionCommand("X");
		button.setPreferredSize(new Dimension(icon.getIconWidth(), icon
				.getIconHeight()));

		button.setIcon(icon);
		button
				.setPressedIcon(ImageCache
						.getIcon(ImageCache.HELP_CLOSE_DOWN_P));
		button.setBorder(BorderFactory.createEmptyBorder());
		button.addActionListener(this);

		JPanel bpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		bpanel.setOpaque(false);
		bpanel.setBackground(bpanel.getBackground().darker());
		bpanel.add(button);

		JPanel title = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
		title.setOpaque(false);

		JLabel t = new JLabel(messages.getString("B_5_RENTEREX_HELP"),
				ImageCache.getIcon(ImageCache.HELP_P),
				SwingConstants.CENTER);
		t.setFont(t.getFont().deriveFont(Font.BOLD));
		title.add(t);

		JPanel titlepanel = new JPanel(new BorderLayout(0, 0)) {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				// Cyclic gradient from light blue at the top to white at half height and back to
				// light blue at the bottom.
				g2.setPaint(new GradientPaint(0, 0, new Color(201, 208, 229), 0,
						getHeight() / 2, Color.WHITE, true));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		titlepanel.setBackground(titlepanel.getBackground().darker());
		titlepanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createMatteBorder(0, 0, 1, 1, title.getBackground().darker()),
				BorderFactory.createMatteBorder(1, 1, 0, 0, title
						.getBackground().brighter())));
		titlepanel.add(title, BorderLayout.WEST);
		titlepanel.add(bpanel, BorderLayout.EAST);

		main.add(titlepanel, BorderLayout.NORTH);

		this.helppanel = new HelpPanel(link);
		this.helppanel.setRequestFocusEnabled(false);

		main.add(this.helppanel, BorderLayout.CENTER);
		this.hsplit.setRightComponent(main);
		this.hsplit.setDividerLocation(0.7);
		repaint();
	}

	/**
	 * Clearing helppanel makes the next helpAction build a fresh pane rather than relink the old
	 * one.
	 */
	void removeHelpPane() {
		this.lbsettings.showhelppane = false;
		this.hsplit.setRightComponent(null);
		this.hsplit.setDividerSize(0);
		this.helppanel = null;
	}

	// ---- end help stuff ------------------------------------------------

	public void onDesktopIndicatorClicked(DesktopIndicator indicator) {
		DesktopIndicator.restoreWindow();
	}

	/**
	 * A saved height under 100 is taken as no saved geometry; the packed size is then kept unless
	 * it plus a tenth of the screen width, or plus an eighth of the height, would overflow.
	 * Example: screen 1280x1024, packed 1200x950: 1200+128 > 1280, so w=1280-128=1152 and
	 * h=1024-128=896, centred at x=(1280-1152)/2=64, y=(1024-896)/2=64.
	 */
	void adjustDisplayProperties() {

		// adjust for large and high resolution displays
		if (this.lbsettings.mainh < 100) { // first time running (no config)
			int width = (int) getToolkit().getScreenSize().getWidth();

			int height = (int) getToolkit().getScreenSize().getHeight();

			int h = getHeight();
			int w = getWidth();

			if ((w + width / 10) > width || (h + height / 8) > height) {
				h = height - height / 8;
				w = width - width / 10;
			}

			this.lbsettings.mainw = w;
			this.lbsettings.mainh = h;
			this.lbsettings.mainx = (width - w) / 2;
			this.lbsettings.mainy = (height - h) / 2;
		}

		if (log.isDebugEnabled()) {
			log.debug("adjusting main window position");
			log.debug("mainh:" + this.lbsettings.mainh);
			log.debug("mainw: " + this.lbsettings.mainw);
			log.debug("mainx: " + this.lbsettings.mainx);
			log.debug("mainy: " + this.lbsettings.mainy);
		}

		setSize(this.lbsettings.mainw, this.lbsettings.mainh);
		setLocation(this.lbsettings.mainx, this.lbsettings.mainy);
		setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
	}

	/**
	 * The extended state is read before leaving the maximized state, so the saved state can still
	 * say maximized while the saved bounds come from the window after setExtendedState(NORMAL).
	 * The settings object is then written with Java serialization; any failure is shown in an
	 * error dialog.
	 */
	void saveLbSettings() {
		int extendedState = getExtendedState();

		if (extendedState == MAXIMIZED_BOTH) {
			setExtendedState(NORMAL);
		}

		populateLbSettings(extendedState);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(Files.getFile(Files.LB_SETTINGS_FILE));
			ObjectOutputStream oos = new ObjectOutputStream(
					fos);

			oos.writeObject(this.lbsettings);
			oos.close();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, messages
					.getString("L_B_Settings_Could_Not_Be_Saved"), e
					.getMessage(), JOptionPane.ERROR_MESSAGE);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Also records the current look-and-feel class name, which setupLookAndFeel applies on the
	 * next start.
	 */
	private void populateLbSettings(int extendedState) {
		// populate settings to save
		this.lbsettings.extendedState = extendedState;
		this.lbsettings.mainw = getWidth();
		this.lbsettings.mainh = getHeight();
		this.lbsettings.mainx = getLocation().x;
		this.lbsettings.mainy = getLocation().y;

		if (log.isDebugEnabled()) {
			log.debug("saving main window position");
			log.debug("mainh:" + this.lbsettings.mainh);
			log.debug("mainw: " + this.lbsettings.mainw);
			log.debug("mainx: " + this.lbsettings.mainx);
			log.debug("mainy: " + this.lbsettings.mainy);
		}

		this.lbsettings.lnf = UIManager.getLookAndFeel().getClass().getName();
	}

	/**
	 * Returns the "spass" connection property, or an empty string when it is absent;
	 * changeForRestore hands it to PasswordDialog for comparison.
	 */
	private String getPasswordFromDB() {
		Properties con = ConnectionDialog
				.loadConProperties(this.dbpassword);

		return con.getProperty("spass", "");
	}

	/**
	 * Any failure to open or deserialize the settings file, including a missing file, falls back
	 * to a fresh GUISettings.
	 */
	private void loadLbSettings() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(Files.getFile(Files.LB_SETTINGS_FILE));
			ObjectInputStream ois = new ObjectInputStream(fis);

			this.lbsettings = (GUISettings) ois.readObject();
			ois.close();
		} catch (Exception e) {
			this.lbsettings = new GUISettings();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// Gives the search dialog a 700x500 default when the stored object holds no size.
		if (this.lbsettings.searchDialogSize == null) {
			this.lbsettings.searchDialogSize = new java.awt.Dimension(700, 500);
		}

		this.seclevel = BackupCoreFactory.getUserSettings().getInt(
				"security.last_level", 0);

		if (this.seclevel == 2) { // password and encrypted db and cache
			// On password check, the typed text is compared with the "spass" connection property;
			// a mismatch shows an error and exits with status 0. dbpassword is assigned only after
			// a match.
			final PasswordDialog pd = new PasswordDialog(this, null) {
				protected void doPasswordCheck(String pd) {
					String salt = "DB_PASSWORD_PLACEHOLDER";
					Properties con = ConnectionDialog.loadConProperties(salt);
					String passd = con.getProperty("spass");

					if (passd == null || !passd.equals(pd)) {
						JOptionPane.showMessageDialog(RenteRex.this, RenteRex.this.messages
								.getString("B_5_The_password_you_entered_is_incorrect"), RenteRex.this.messages
								.getString("B_5_Password_check_failed"), JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}

					RenteRex.this.dbpassword = salt;
					closeDialog();
				}
			};

			try {
				// invokeAndWait blocks the constructing thread until the dialog closes and the
				// checks below finish, so dbpassword and registered are set before loadLbSettings
				// returns.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						pd.setVisible(true);

						Properties con = ConnectionDialog
								.loadConProperties(RenteRex.this.dbpassword);

						// Connection properties without "suser" are treated as unreadable and end
						// the process with status 0.
						if (con.get("suser") == null) {
							JOptionPane.showMessageDialog(RenteRex.this, messages
									.getString("B_5_Unable_to_read_user_settings!"), messages
									.getString("B_5_Initialize_failed"), JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}

						String ustatus = (String) con.get("userstatus");

						// Only the exact value "registered" counts as a registered user; a missing
						// or other value means unregistered.
						if ((ustatus != null) && ustatus.equals("registered")) {
							RenteRex.this.registered = true;
						} else {
							RenteRex.this.registered = false;
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else { // log in quietly
			// Without the password prompt the connection properties are read straight away and
			// only the registration status is taken from them.
			this.dbpassword = "DB_PASSWORD_PLACEHOLDER";

			Properties con = ConnectionDialog
					.loadConProperties(this.dbpassword);

			String ustatus = (String) con.get("userstatus");

			if ((ustatus != null) && ustatus.equals("registered")) {
				this.registered = true;
			} else {
				this.registered = false;
			}
		}
	}

	/**
	 * The banner panel is built once and then reused; a null link falls back to the default page.
	 */
	void addBanner(String link) {
		if (this.bpanel == null) {
			this.bpanel = GUIFactory.createEtchedPanel();
			this.banner = new BannerPanel(this);
			this.bpanel.add(this.banner);
			getContentPane().add(this.bpanel, BorderLayout.SOUTH);
			validate();
		}
		if (link == null) {
			link = "file:backpage.html";
		}
		this.banner.setLink(link);
	}

	/**
	 * Dropping bpanel makes the next addBanner build a new BannerPanel.
	 */
	void removeBanner() {
		if (this.bpanel != null) {
			getContentPane().remove(this.bpanel);
			validate();
			this.bpanel = null;
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	public int getExitcode() {
		return this.exitcode;
	}

	public String getConnectionDBPassword() {
		return this.dbpassword;
	}

	/**
	 * Saves window settings and the selection set, shuts down the index model, hides the desktop
	 * indicator, then removes the shutdown hook so the index model is not shut down a second time
	 * as the JVM exits.
	 */
	void exitnow() {
		// save settings before exiting
		saveLbSettings();
		this.backupPanel.saveBackupSet();
		shutdownIndexModel();

		if (this.indicator != null) {
			this.indicator.removeDesktopIndicatorListener(this);
			this.indicator.hide();
		}
		if (this.shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
		}
		System.exit(this.exitcode);
	}

	/**
	 * Closing the window always ends the process.
	 */
	void doExit() {
		exitnow();
	}

	/**
	 * The last-modified time of OLD_INDEX is shown as the last backup time; when the file is
	 * absent the label is left as it was.
	 */
	void setBackupStatus() {
		File f = Files.getFile(Files.OLD_INDEX);

		if (f.exists()) {
			Date d = new Date(f.lastModified());

			this.backupdate.setText(messages.getString("B_5_Last_backup")
					+ DateFormat.getDateTimeInstance().format(d));
		}
	}

	public List getPluginList() {
		return this.loader.getPluginList();
	}

	/**
	 * Restores saved geometry and state, shows the window, and then invokes the backup action with
	 * an empty command, so the selection is not saved first but the resume question is still
	 * asked.
	 */
	public void triggerBackupDialog() {
		adjustDisplayProperties();
		setExtendedState(this.lbsettings.extendedState);
		setVisible(true);
		ActionEvent ae = new ActionEvent(this, 0, "");

		this.backupAction.actionPerformed(ae);
	}

	// change controls for log view
	void changeForLog() {
		this.filtermenu.setEnabled(false);
		this.logToolbar.setVisible(true);
		// The log refresh is queued as a later event-thread task instead of running inside the
		// tab-change event.
		SwingUtilities.invokeLater(new SwingUtilThread(
				SwingUtilThread.UPDATE_LOG));
		this.filecountsize.setText("");
	}

	// menu actions -------------------------------------------------------

	private void createActions() {
		this.backupAction = new ServiceBackupAction();
		this.restoreAction = new RestoreAction();
		this.calcAction = new AbstractAction(messages.getString("Calculate_Size")) {
			public void actionPerformed(ActionEvent e) {
				// Switching to tab 0 fires changeForBackup before the size dialog opens; the panel
				// is repainted after it returns.
				if (RenteRex.this.tabbedPane.getSelectedIndex() != 0) {
					RenteRex.this.tabbedPane.setSelectedIndex(0);
				}
				FileCollector fc = BackupCoreFactory
						.getFileCollectorInstance();

				final CalcSizeDialog t = new CalcSizeDialog(RenteRex.this, fc);
				t.setVisible(true);
				RenteRex.this.backupPanel.repaint(); // force a fresh draw since user may have
				// deselected files
			}
		};

		this.searchAction = new AbstractAction(messages
				.getString("B_5_Find_files_in_backups")) {
			public void actionPerformed(ActionEvent e) {
				// Passing false runs any needed restore reload at once on this thread. If the
				// restore password check at the tab switch fails, changeForRestore falls back to
				// tab 0, so the second index test keeps the search from opening.
				loadRestoreData(false);

				if (RenteRex.this.tabbedPane.getSelectedIndex() != 1) {
					RenteRex.this.tabbedPane.setSelectedIndex(1);
				}

				if (RenteRex.this.tabbedPane.getSelectedIndex() == 1) {
					RenteRex.this.restorePanel.searchAction();
				}
			}
		};

		// Opens the options dialog on its schedule tab, with a fresh Bridge so the dialog can
		// change this frame's state.
		this.schedAction = new AbstractAction(messages.getString("Schedule")) {
			public void actionPerformed(ActionEvent e) {
				AdvancedOptionsDialog dlg = new AdvancedOptionsDialog(
						RenteRex.this, true, new Bridge());

				dlg.setActiveTab(AdvancedOptionsDialog.BACKUP_SCHEDULE_TAB);
				dlg.setVisible(true);
			}
		};

		this.exitAction = new AbstractAction(messages.getString("Exit")) {
			public void actionPerformed(ActionEvent e) {
				doExit();
			}
		};

		this.connectionAction = new AbstractAction(messages
				.getString("Connection")) {
			public void actionPerformed(ActionEvent e) {
				AdvancedOptionsDialog dlg = new AdvancedOptionsDialog(
						RenteRex.this, true, new Bridge());

				dlg.setActiveTab(AdvancedOptionsDialog.CONNECTIONS_TAB);
				dlg.setVisible(true);
			}
		};

		// Builds the help pane when it is hidden, otherwise points it back to the selection help
		// page and reopens the split to 70 percent.
		this.helpAction = new AbstractAction(messages.getString("Help")) {
			public void actionPerformed(ActionEvent e) {
				if (RenteRex.this.helppanel == null) {
					addHelpPane("help/select.html");
				} else {
					RenteRex.this.helppanel.setLink("help/select.html");
					RenteRex.this.hsplit.setDividerLocation(0.7);
				}
			}
		};
	}

	/**
	 * Puts text under the icon, suppresses the focus rectangle and tightens margins to 2 pixels
	 * under the Windows look.
	 */
	private void setupToolBarButton(JButton button, Font f) {
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setOpaque(false);

		// Don't draw the focus border around the text
		button.setFocusPainted(false);

		button.setFont(f);
		if (UIManager.getLookAndFeel().getName().indexOf("Windows") > -1) {
			button.setMargin(new Insets(2, 2, 2, 2));
		}
	}

	/**
	 * Two points smaller than Tree.font, which setupLookAndFeel may have set; for example 11 gives
	 * 9.
	 */
	private Font getToolbarButtonFont() {
		// decrease button text font by two points
		Font font = UIManager.getFont ( "Tree.font" );

		return font.deriveFont(font.getStyle(), font.getSize() - 2);
	}

	/**
	 * Adds a 7-pixel-wide strip painted with a horizontal gradient from a lighter to a darker
	 * shade of logToolbar's background. The colour is read at paint time, so logToolbar only has
	 * to exist by the first paint, not when the strip is added to the main toolbar.
	 */
	private void addToolbarStart(JToolBar tb) {
		JPanel panel = new JPanel(new BorderLayout(0, 0)) {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setPaint(new GradientPaint(0, 0, RenteRex.this.logToolbar.getBackground()
						.brighter(), getWidth() - 5, 0, RenteRex.this.logToolbar
								.getBackground().darker(), true));
				g.fillRect(0, 0, getWidth() - 3, getHeight());
			}
		};
		panel.setPreferredSize(new Dimension(7, 0));
		panel.setOpaque(true);
		tb.add(panel);
	}

	private void setupToolBar() {
		this.toolBar.setRequestFocusEnabled(false);

		Font f = getToolbarButtonFont();

		addToolbarStart(this.toolBar);
		JButton button = this.toolBar.add(this.backupAction);

		// The "backupnow" command makes ServiceBackupAction save the selection set before
		// starting.
		button.setActionCommand("backupnow");
		button.setText(messages.getString("Backup"));
		button.setToolTipText(messages.getString("Backup_Now"));
		button.setIcon(ImageCache.getIcon(ImageCache.BACKUP_TB));
		button.setDisabledIcon(ImageCache.getIcon(ImageCache.BACKUP_TBG));
		this.backupNowButton = button;
		setupToolBarButton(button, f);

		button = this.toolBar.add(this.calcAction);
		setupToolBarButton(button, f);
		button.setToolTipText(messages
				.getString("B_5_Calculate_backup_selection_size"));
		button.setText(messages.getString("Size"));
		button.setIcon(ImageCache.getIcon(ImageCache.CALCULATE_TB));
		button.setDisabledIcon(ImageCache.getIcon(ImageCache.CALCULATE_TBG));

		this.toolBar.addSeparator();

		button = this.toolBar.add(this.restoreAction);
		// The restore button is stored in the action under the "button" key.
		this.restoreAction.putValue("button", button);
		button.setText(messages.getString("Restore"));
		button.setToolTipText(messages.getString("B_5_Restore_selected_files"));
		button.setIcon(ImageCache.getIcon(ImageCache.RESTORE_TB));
		setupToolBarButton(button, f);

		button = this.toolBar.add(this.searchAction);
		button.setText(messages.getString("Find"));
		button.setToolTipText(messages.getString("B_5_Search_for_files_in_backups"));
		button.setIcon(ImageCache.getIcon(ImageCache.SEARCH_TB));
		setupToolBarButton(button, f);

		this.toolBar.addSeparator();

		button = this.toolBar.add(this.connectionAction);
		button.setText(messages.getString("Connection"));
		button.setToolTipText(messages.getString("B_5_Setup_internet_connection"));
		button.setIcon(ImageCache.getIcon(ImageCache.CONNECTION_TB));
		setupToolBarButton(button, f);
		button = this.toolBar.add(this.schedAction);
		button.setText(messages.getString("Automate"));
		button.setToolTipText(messages.getString("B_5_Scheduler_settings"));
		button.setIcon(ImageCache.getIcon(ImageCache.SCHEDULE_TB));
		setupToolBarButton(button, f);
		button = this.toolBar.add(this.helpAction);
		button.setToolTipText(messages.getString("Help"));
		button.setIcon(ImageCache.getIcon(ImageCache.HELP_TB));
		setupToolBarButton(button, f);
		// log toolbar
		this.logToolbar = new JToolBar();
		this.logToolbar.setFloatable(false);

		this.logToolbar.setRequestFocusEnabled(false);

		// since tool bar is on top of gradient panel, turn off opaque
		this.logToolbar.setOpaque(false);

		this.logToolbar.setVisible(false);
		this.logToolbar.setOrientation(SwingConstants.HORIZONTAL);
		addToolbarStart(this.logToolbar);

		String s = messages.getString("Summary");
		// toggles the summary-only log view
		button = this.logToolbar.add(new AbstractAction(s) {
			public void actionPerformed(ActionEvent e) {
				JButton b = (JButton) e.getSource();

				RenteRex.this.logPanel
						.setSummaryOnly(!RenteRex.this.logPanel.isSummaryOnly());
				b.setSelected(RenteRex.this.logPanel.isSummaryOnly());
			}
		});
		button.setSelected(false);
		button.setToolTipText(s);
		button.setIcon(ImageCache.getIcon(ImageCache.LOG_SUMMARY_DISABLED_TB));
		button.setSelectedIcon(ImageCache.getIcon(ImageCache.LOG_SUMMARY_TB));
		setupToolBarButton(button, f);
		this.toolBarPanel.add(this.logToolbar);

		JLabel l = new JLabel(ImageCache.getIcon(ImageCache.POWERED_TB));

		l.setHorizontalTextPosition(SwingConstants.CENTER);
		l.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.topPanel.add(l, BorderLayout.EAST);
	}

	/**
	 * Builds the File, filter, Tools, View and Help menus. Several items use this frame as
	 * listener with the action commands that actionPerformed dispatches on.
	 */
	private void setupMenu() {
		this.menuBar = new JMenuBar();
		this.menuBar.setBorder(BorderFactory.createEmptyBorder());
		setJMenuBar(this.menuBar);
		this.fileMenu = new JMenu(messages.getString("File"));
		this.fileMenu.setMnemonic(KeyEvent.VK_F);
		this.fileMenu.setName("fileMenu");

		this.toolsMenu = new JMenu(messages.getString("Tools"));
		this.toolsMenu.setMnemonic(KeyEvent.VK_T);
		this.toolsMenu.setName("settingsMenu");

		this.viewMenu = new JMenu(messages.getString("View"));
		this.viewMenu.setMnemonic(KeyEvent.VK_V);
		this.viewMenu.setName("viewMenu");

		this.helpMenu = new JMenu(messages.getString("Help"));
		this.helpMenu.setMnemonic(KeyEvent.VK_H);
		this.helpMenu.setName("helpMenu");

		JMenuItem mi = null;

		// The network-volume item is only offered on Windows or NetWare.
		if (BackupUtils.win32 || RenteRexGlobals.NETWARE) {
			mi = new JMenuItem(messages
					.getString("B_5_Add_network_volume"));
			mi.setActionCommand("network_volume");
			mi.setMnemonic(KeyEvent.VK_N);
			mi.addActionListener(this);
			this.toolsMenu.add(mi);
		}

		mi = this.toolsMenu.add(this.schedAction);
		mi.setMnemonic(KeyEvent.VK_U);
		mi.setText(messages.getString("B_5_Automatic_Backups"));

		mi = new JMenuItem(messages.getString("B_5_ACCOUNT"));
		mi.setActionCommand("Account");
		mi.setName("setupWizard");
		mi.addActionListener(this);
		// The account item is disabled when LockDown reports the "setup" area as locked.
		if (LockDown.isLocked("setup")) {
			mi.setEnabled(false);
		}

		this.toolsMenu.add(mi);

		this.toolsMenu.addSeparator();

		mi = new JMenuItem(messages.getString("B_5_Remote_management"));
		mi.setActionCommand("RPC");
		mi.setName("rpcSettings");
		mi.addActionListener(this);
		this.toolsMenu.add(mi);

		mi = new JMenuItem(messages.getString("B_5_Health_check"));
		mi.setActionCommand("HealthCheck");
		mi.setName("healthCheck");
		mi.addActionListener(this);
		this.toolsMenu.add(mi);

		JMenu menu = new JMenu(messages.getString("B5_MENU_Snapshot"));
		menu.setName("Snapshot");
		this.toolsMenu.add(menu);

		JMenu pluginMenu = new JMenu(messages.getString("B5_MENU_Plugins"));
		pluginMenu.setName("pluginMenu");
		// plugins menu is hidden by default
		pluginMenu.setVisible(false);

		this.toolsMenu.add(pluginMenu);

		mi = new JMenuItem("Manage Plugins");
		mi.setActionCommand("SetupPlugins");
		mi.addActionListener(this);
		this.toolsMenu.add(mi);

		mi = new JMenuItem(messages.getString("B5_SNAPSHOT_MENU_Backup"));
		mi.setActionCommand("snapshot");
		mi.setName("Snapshot");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(messages.getString("B5_SNAPSHOT_MENU_Recover"));
		mi.setActionCommand("recover");
		mi.setName("Recover");
		mi.addActionListener(this);
		menu.add(mi);

		menu = new JMenu(messages.getString("B5_MENU_Language"));
		this.viewMenu.add(menu);
		ButtonGroup g = new ButtonGroup();
		int added = 0;
		// Each language item carries its language code as action command; choosing one sets and
		// saves the locale, which then reaches appLocaleChanged. The Default item has no command
		// set, so Swing reports its text instead.
		ActionListener langActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JRadioButtonMenuItem b = (JRadioButtonMenuItem) e.getSource();
				if (b.isSelected()) {
					try {
						AppLocale.setCurrent(AppLocale.getFromLangCode(e
								.getActionCommand()));
						AppLocale.saveCurrentLangSetting();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		AppLocale currLocale = AppLocale.getCurrent();
		// Add a menu item for each other supported locale.
		Iterator appLocales = AppLocale.availableSortedAppLocales();
		while (appLocales.hasNext()) {
			AppLocale other = (AppLocale) appLocales.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(other
					.getLocale().getDisplayLanguage());
			item.setActionCommand(other.getLocale().getLanguage());
			item.addActionListener(langActionListener);
			// Identity comparison: the current locale object is expected to be one of the
			// instances returned by the iterator.
			if (other == currLocale)
				item.setSelected(true);
			g.add(item);
			menu.add(item);
			added++;
		}
		if (added > 0)
			menu.addSeparator();
		// Add a menu item for the default.
		JRadioButtonMenuItem defaultItem = new JRadioButtonMenuItem("Default");
		if (currLocale == AppLocale.DEFAULT_LOCALE)
			defaultItem.setSelected(true);
		defaultItem.addActionListener(langActionListener);
		g.add(defaultItem);
		menu.add(defaultItem);

		// Each remaining installed look gets a radio item whose command is its display name;
		// actionPerformed switches for "Windows", "Metal", "Mac OS X", "GTK+" and "Kunststoff".
		// CDE/Motif is never listed, and Windows only on Windows.
		if (!BackupUtils.mac) {
			menu = new JMenu(messages.getString("B_5_Change_look_&_feel"));
			this.viewMenu.add(menu);
			g = new ButtonGroup();

			UIManager.LookAndFeelInfo[] infos = UIManager
					.getInstalledLookAndFeels();

			LookAndFeel lf = UIManager.getLookAndFeel();
			String name = null;

			if (lf == null) {
				name = "Metal";
			} else {
				name = lf.getName();
			}
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getName().equals("CDE/Motif")) {
					continue;
				}
				if (!BackupUtils.win32 && infos[i].getName().equals("Windows")) {
					// Non windows don't get the windows look-and-feel
					continue;
				}
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(infos[i]
						.getName());

				item.addActionListener(this);
				g.add(item);
				menu.add(item);
				if (infos[i].getName().equals(name)) {
					item.setSelected(true);
				}
			}

			// Outside Mac the options dialog is a Tools item; on Mac it comes from the
			// application's Preferences menu through AppleMenuEventHandler.
			mi = new JMenuItem(messages.getString("B_5_Options"));
			mi.setActionCommand("options");
			mi.setName("Options");
			mi.addActionListener(this);
			this.toolsMenu.add(mi);
		}

		// Legend items have no listeners; they only show each tree icon next to its meaning.
		JMenu legendMenu = new JMenu(messages.getString("B_5_Icon_legend"));

		legendMenu.setMnemonic(KeyEvent.VK_L);
		mi = new JMenuItem(messages.getString("B_5_not_selected_file"),
				ImageCache.getIcon(ImageCache.FILE));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_selected_file"), ImageCache
				.getIcon(ImageCache.INCLUDED_FILE));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_filter_selected_file"),
				ImageCache.getIcon(ImageCache.FILTER_INCLUDED_FILE));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_excluded_file"), ImageCache
				.getIcon(ImageCache.EXCLUDED_FILE));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_file_denied"), ImageCache
				.getIcon(ImageCache.DENIED_FILE));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_file_profiling_included"),
				ImageCache.getIcon(ImageCache.FILE_PROFILED_INCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(
				messages.getString("B_5_file_profiling_filter_included"),
				ImageCache.getIcon(ImageCache.FILE_PROFILED_FILTER_INCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_file_profiling_excluded"),
				ImageCache.getIcon(ImageCache.FILE_PROFILED_EXCLUDED));
		legendMenu.add(mi);
		legendMenu.addSeparator();
		mi = new JMenuItem(messages.getString("folder"), ImageCache
				.getIcon(ImageCache.FOLDER));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_some_files_selected"),
				ImageCache.getIcon(ImageCache.SOME_SELECTED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_all_files_selected"),
				ImageCache.getIcon(ImageCache.INCLUDED_FOLDER));
		legendMenu.add(mi);
		mi = new JMenuItem(messages
				.getString("B_5_all_selected_some_excluded"), ImageCache
				.getIcon(ImageCache.INCLUDED_EXCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_all_files_excluded"),
				ImageCache.getIcon(ImageCache.EXCLUDED_FOLDER));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_filter_applied"),
				ImageCache.getIcon(ImageCache.FILTERED_FOLDER));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_filter_applied_some_excluded"),
				ImageCache.getIcon(ImageCache.FILTERED_EXCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(
				messages.getString("B_5_folder_profiling_included"),
				ImageCache.getIcon(ImageCache.FOLDER_PROFILED_INCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(
				messages.getString("B_5_folder_profiling_filter_included"),
				ImageCache.getIcon(ImageCache.FOLDER_PROFILED_FILTER_INCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_folder_profiling_excluded"),
				ImageCache.getIcon(ImageCache.FOLDER_PROFILED_EXCLUDED));
		legendMenu.add(mi);
		legendMenu.addSeparator();
		mi = new JMenuItem(messages.getString("B_5_plugin_deselected"),
				ImageCache.getIcon(ImageCache.PLUGIN_DESELECTED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_plugin_some_selected"),
				ImageCache.getIcon(ImageCache.PLUGIN_SELECTED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_plugin_all_selected"),
				ImageCache.getIcon(ImageCache.PLUGIN_INCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages
				.getString("B_5_plugin_all_selected_some_excluded"), ImageCache
				.getIcon(ImageCache.PLUGIN_INCLUDED_EXCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_plugin_excluded"),
				ImageCache.getIcon(ImageCache.PLUGIN_EXCLUDED));
		legendMenu.add(mi);
		mi = new JMenuItem(messages.getString("B_5_plugin_filter"), ImageCache
				.getIcon(ImageCache.PLUGIN_FILTERED));
		legendMenu.add(mi);
		mi = new JMenuItem(
				messages.getString("B_5_plugin_filter_some_excluded"),
				ImageCache.getIcon(ImageCache.PLUGIN_FILTERED_EXCLUDED));

		legendMenu.add(mi);

		this.helpMenu.add(legendMenu);
		this.helpMenu.addSeparator();

		mi = this.helpMenu.add(this.helpAction);
		mi.setText(messages.getString("B_5_RENTEREX_HELP"));

		// On Mac, About and Preferences come from the application menu; elsewhere an About item
		// sends "About Renterex".
		if (BackupUtils.mac) {
			MacApplicationProxy app = MacApplicationProxy.getApplication();
			app.setEnabledPreferencesMenu(true);
			app.setEnabledAboutMenu(true);
			app.addApplicationListener(new AppleMenuEventHandler());
		} else {
			// On other platforms we need to add the About item ourselves
			final String ABOUT = messages.getString("B_5_ABOUT") + " "
					+ messages.getString("B_5_NAME");

			mi = new JMenuItem(ABOUT);
			mi.setActionCommand("About Renterex");
			mi.addActionListener(this);
			mi.setMnemonic(KeyEvent.VK_A);
			this.helpMenu.add(mi);
		}

		// file menu
		mi = this.fileMenu.add(this.backupAction);
		mi.setMnemonic(KeyEvent.VK_B);

		mi = this.fileMenu.add(this.restoreAction);
		mi.setText(messages.getString("Restore"));
		mi.setMnemonic(KeyEvent.VK_R);

		mi = this.fileMenu.add(this.calcAction);
		mi.setMnemonic(KeyEvent.VK_C);

		mi = this.fileMenu.add(this.searchAction);
		mi.setMnemonic(KeyEvent.VK_F);

		// Don't put an "exit" menu item on mac
		if (!BackupUtils.mac) {
			this.fileMenu.addSeparator();
			mi = this.fileMenu.add(this.exitAction);
			mi.setMnemonic(KeyEvent.VK_X);
		}

		this.menuBar.add(this.fileMenu);

		// With the Mac screen menu bar enabled the filter menu is left out of the menu bar; it
		// remains reachable as the selection panel's popup.
		String s = System.getProperty("apple.laf.useScreenMenuBar");
		if (((s == null) || !s.equals("true"))) {
			this.menuBar.add(this.filtermenu);
		}

		this.menuBar.add(this.toolsMenu);
		this.menuBar.add(this.viewMenu);
		this.menuBar.add(this.helpMenu);
	}

	// -------------------
	// restore stuff

	void changeForBackup() {
		this.filtermenu.setEnabled(true);
		this.status.setText(messages.getString("Ready"));
		this.logToolbar.setVisible(false);
		if (this.helppanel != null) {
			this.helppanel.setLink("help/select.html");
		}
	}

	/**
	 * With any security level above 0 the password is asked first; a wrong password selects tab 0,
	 * which fires changeForBackup through the tab listener, and returns before any restore data is
	 * loaded.
	 */
	private void changeForRestore() {
		if (this.seclevel > 0) {
			PasswordDialog pd = new PasswordDialog(this, getPasswordFromDB());

			pd.setVisible(true);

			if (!pd.isCorrect()) {
				this.tabbedPane.setSelectedIndex(0);
				return;
			}
		}

		this.tabbedPane.setSelectedIndex(1);
		this.logToolbar.setVisible(false);
		this.filecountsize.setText("");
		this.filtermenu.setEnabled(false);
		// true defers the restore reload to a later event-thread task so the tab switch finishes
		// first.
		loadRestoreData(true);
		if (this.helppanel != null) {
			this.helppanel.setLink("help/restore.html");
		}
	}

	/**
	 * Reloads the restore panel only when the index reports no backup date (-1) or a date
	 * different from the panel's archive date. Example: both at the same timestamp means nothing
	 * is queued and the status text is left alone. The index model is closed in finally on every
	 * path, including IndexingException.
	 */
	private void loadRestoreData(boolean later) {
		// loads restore screen list with archive index data from backup
		IndexModel indexModel = null;
		try {

			indexModel = BackupCoreFactory.getIndexModel();
			indexModel.open();
			long d = indexModel.getLastBackupDate();

			if (d == -1 || (this.restorePanel.getArchiveDate() != d)) {
				// load restore data only if required or there is new data
				this.status.setText(messages.getString("B_5_Loading"));

				if (later) {
					SwingUtilities.invokeLater(new SwingUtilThread(
							SwingUtilThread.UPDATE_RESTORE_PANEL));
				} else {
					new SwingUtilThread(SwingUtilThread.UPDATE_RESTORE_PANEL)
							.run();
				}
			}
		} catch (IndexingException e) {
			e.printStackTrace();
			return;
		} finally {
			if (indexModel != null) {
				indexModel.close();
			}
		}
	}

	// access indexing

	private void startIndexModel() {
		BackupCoreFactory.startNewIndexModel();
	}

	private void shutdownIndexModel() {
		BackupCoreFactory.shutdownIndexModel();
	}

	// - For LBPEventListener -------------------------------------------------------------------------

	public void statusEvent(LBPEvent evt) {
		switch (evt.getId()) {
		case LBPEvent.ADD_URL_AVAILABLE:
			SwingUtilities
					.invokeLater(new SwingUtilThread(
							SwingUtilThread.SET_BANNER_LINK, ((AbstractBackupClient) evt
									.getSource()).getAdvertURL()));
			break;
		case 1:
			if (!((AbstractBackupClient) evt.getSource()).isRegistered()) {
				SwingUtilities
						.invokeLater(new SwingUtilThread(
								SwingUtilThread.ADD_BANNER));
				this.registered = false;
			} else {
				SwingUtilities
						.invokeLater(new SwingUtilThread(
								SwingUtilThread.REMOVE_BANNER));
				this.registered = true;
			}
			break;
		default:
		}
	}

	// - end LBPEventListener
	// -------------------------------------------------------------------------

	// Swing utility thread class
	private class SwingUtilThread implements Runnable {

		static final int UPDATE_LOG = 0;
		static final int UPDATE_RESTORE_PANEL = 1;
		static final int ADD_BANNER = 2;
		static final int SET_BANNER_LINK = 3;
		static final int REMOVE_BANNER = 4;

		private int command;

		private Object param;

		// use for cmds that don't need params

		public SwingUtilThread(int cmd) {
			this.command = cmd;
		}

		// use for cmds that may need params
		SwingUtilThread(int cmd, Object param) {
			this.param = param;
			this.command = cmd;
		}

		public void run() {
			switch (this.command) {
			case (UPDATE_LOG):
				RenteRex.this.logPanel.updateLog();
				break;
			case (UPDATE_RESTORE_PANEL):
				// load backup for onscreen when program done loading/scanning
				try {
					// A failed load is only printed; the status text still goes back to Ready.
					RenteRex.this.restorePanel.loadLastBackup();
				} catch (IndexingException e) {
					e.printStackTrace();
				}
				RenteRex.this.status.setText(messages.getString("Ready"));
				repaint();
				break;
			case (ADD_BANNER):
				break;
			case (REMOVE_BANNER):
				removeBanner();
				break;

			}
		}
	}

	/**
	 * progressTriggered stops a detected backup from opening a second progress dialog while one is
	 * already running; "backupended" clears it and refreshes the log list if the log tab is
	 * showing. Example: "backupdetected" with progressTriggered false skips the resume question
	 * and opens the dialog; with true it returns at once.
	 */
	class ServiceBackupAction extends AbstractAction {

		private boolean progressTriggered = false;

		private GenericProgressDialog currentDialog;

		public ServiceBackupAction() {
			super(messages.getString("B_5_Backup_Now"));
		}

		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();

			log.debug(command);
			// Many things can come through here, make sure the ones that shouldn't don't
			if (command.equals("backupended")) {
				progressTriggered = false;
				log.debug("progressTriggered = false");
				if (tabbedPane.getSelectedComponent() == logPanel)
					logPanel.updateLogList();
				return;
			} else if (command.equals("backupdetected")) {
				if (progressTriggered) {
					log.debug("BACKUP_DETECTED vetoed - progressTriggered already true");
					return;
				}
			} else if (command.equals("backupnow")) {
				log.debug("Saving selection");
				backupPanel.saveBackupSet();
			}
			// Any progress dialog still visible is hidden before a new one replaces it.
			if (currentDialog != null && currentDialog.isVisible()) {
				log.debug("dialogVisible = true - closing");
				currentDialog.setVisible(false);
			}
			progressTriggered = true;
			log.debug("progressTriggered = true");
			if (!command.equals("backupdetected")) {
				if (!askBackupResume()) {
					return;
				}
			}
			log.debug("Setting dialogVisible = true");
			currentDialog = new GenericProgressDialog(RenteRex.this, true, false);
			// When the progress dialog reports being hidden, the listener ends the whole
			// application through doExit.
			currentDialog.addHideListener(new HideListener() {
				public void hidePerformed() {
					doExit();
				}
			});
			ServiceBackupTask backupTask = new ServiceBackupTask(currentDialog
					.getLogger(), backupPanel.getSelectionSet());
			currentDialog.setTask(backupTask);
			currentDialog.setTitle(messages.getString("Backup"));

			// The code after this line runs once setVisible returns; it clears the dialog
			// reference, then refreshes the last-backup label and reloads filters.
			currentDialog.setVisible(true);
			currentDialog = null;
			log.debug("Setting currentDialog = null");
			updateAfterBackup();

		}
	}

	class RestoreAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			if (RenteRex.this.tabbedPane.getSelectedIndex() != 1) {
				RenteRex.this.tabbedPane.setSelectedIndex(1);
			}

			// The second check matters because selecting tab 1 may ask for the password and fall
			// back to tab 0 when it is wrong.
			if (RenteRex.this.tabbedPane.getSelectedIndex() == 1) {
				RenteRex.this.restorePanel.restoreAction();
			}
		}

	}

	/**
	 * Switches the window mode to match the selected tab index; tabs added by plugins have higher
	 * indexes and match none of these cases.
	 */
	class TabChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			switch (RenteRex.this.tabbedPane.getSelectedIndex()) {
			case 0: // backup drive
				changeForBackup();
				break;
			case 1: // restore drive
				changeForRestore();
				break;
			case 2: // logs
				changeForLog();
				break;
			}
		}
	}

	/**
	 * Dispatches on the command string; the strings must match those set in setupMenu,
	 * addHelpPane, the look-and-feel menu and AppleMenuEventHandler.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals("X")) {
			removeHelpPane();
		} else if (cmd.equals("Account")) {
			// call SetupWizard

			String[] btns = {
					messages.getString("Cancel"),
					messages.getString("B_5_RUN_ACCOUNT_WIZARD")
			};

			// Cancel is the default; only choice 1 runs the wizard, and closing the dialog returns
			// -1, which does nothing.
			int choice = JOptionPane
					.showOptionDialog(
							this,
							messages.getString("B_5_ACCOUNT_CHANGE_WARN"),
							messages.getString("Please_confirm"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE, null, btns,
							btns[0]);

			if (choice == 1) {
				WizardDialog wizard = SetupWizardFactory.getWizardDialog(this,
						this.lbsettings, this.loader.getPluginList());

				wizard.setLocationRelativeTo(this);
				wizard.setVisible(true);

				if (!wizard.isCancelled()) {
					String status = (String) wizard.getWizardData("registeredStatus");

					this.registered = status.equals("true");
				}
			}
		} else if (cmd.equals("About Renterex")) {
			final AboutBox about = new AboutBox(this, getTitle(), this.registered);
			about.setVisible(true);

			repaint();
		} else if (cmd.equals("Advanced")) {
			final AdvancedDialog adv = new AdvancedDialog(this, this.lbsettings);

			adv.setVisible(true);

			if (!adv.isCancelled()) {
				saveLbSettings();
			}
			repaint();
		} else if (cmd.equals("options")) {
			// HTMLEditorKit's style sheet is shared by HTMLEditorKit instances, so this rule sets
			// the body font for HTML views built afterwards to the default label font.
			Font f = new JLabel().getFont();
			StyleSheet css = new HTMLEditorKit().getStyleSheet();
			css.addRule("body { font-size: " + f.getSize() + "pt; "
					+ "font-family: " + f.getFamily() + "; " + "color: #000000; }");
			AdvancedOptionsDialog dialog = new AdvancedOptionsDialog(this,
					true, new Bridge());

			dialog.setVisible(true);

			configureBannerPanel(BackupUtils.getDisplayAdvertUrl());
		} else if (cmd.equals("Delete cache")) {
			// delete user's local cache after confirming
			String[] btns = {
					messages.getString("B_5_Delete_cache"),
					messages.getString("B_5_Keep_cache")
			};

			// "Keep cache" is the default button; only choice 0 clears the index cache and the
			// in-memory file cache, and any Throwable is reported and ends the command.
			int choice = JOptionPane.showOptionDialog(this, messages
					.getString("B_5_WARN_DELETE_CACHE"), messages
					.getString("B_5_Delete_cache"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, btns, btns[1]);

			if (choice == 0) {
				IndexModel indexModel = null;
				try {
					indexModel = BackupCoreFactory.getIndexModel();
					indexModel.deleteCache(null);
					// cache from file cache instance too
					FileCache.getInstance().clearCache();
				} catch (Throwable t) {
					JOptionPane.showMessageDialog(this, messages
							.getString("B_5_Error_deleting_cache")
							+ ": " + t.getMessage(), messages
							.getString("IO_Error"), JOptionPane.ERROR_MESSAGE);
					return;
				} finally {
					if (indexModel != null) {
						indexModel.close();
					}
				}
			}
		} else if (cmd.equals("MandatoryFiles")) {
			MandatoryFilesDialog mfd = new MandatoryFilesDialog(this);

			mfd.setVisible(true);
		} else if (cmd.equals("Change key")) {
			AccountChangeDialog acd = new AccountChangeDialog(this,
					AccountChangeDialog.KEY_PANEL, this.lbsettings,
					this.dbpassword);

			acd.setVisible(true);
			// The dialog may have changed the password, so the frame takes whatever value it now
			// holds.
			this.dbpassword = acd.getDBpassword();
		} else if (cmd.equals("Account size")) {
			AccountSizeDialog asd = new AccountSizeDialog(this,
					this.lbsettings);

			asd.setVisible(true);
		} else if (cmd.equals("Change password")) {
			AccountChangeDialog acd = new AccountChangeDialog(this,
					AccountChangeDialog.PASSWD_PANEL,
					this.lbsettings, this.dbpassword);

			acd.setVisible(true);
			this.dbpassword = acd.getDBpassword();
		} else if (cmd.equals("Windows")) {
			try {
				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");

				UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

				SwingUtilities.updateComponentTreeUI(this);

				// restore the help pane divider if the help pane is shown
				if (this.hsplit.getRightComponent() != null) {
					this.hsplit.setDividerSize(10);
				}

				applyChangesToLookAndFeel(); // validation/re-paint
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (cmd.equals("Metal")) {
			try {
				// The file table is cleared before switching the look; Metal also gets the custom
				// tree icons back, since setupLookAndFeel only installs them at startup.
				this.backupPanel.clearFileTable();
				UIManager
						.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
				UIManager.put("Tree.expandedIcon", new ExpandedIcon());
				UIManager.put("Tree.collapsedIcon", new CollapsedIcon());

				UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

				SwingUtilities.updateComponentTreeUI(this);

				applyChangesToLookAndFeel(); // validation/re-paint
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (cmd.equals("Mac OS X")) {
			try {

				// clear the file table first
				this.backupPanel.clearFileTable();

				UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");

				UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

				SwingUtilities.updateComponentTreeUI(this);

				applyChangesToLookAndFeel(); // validation/re-paint
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (cmd.equals("GTK+")) {
			try {

				// clear the file table first
				this.backupPanel.clearFileTable();

				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");

				UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

				SwingUtilities.updateComponentTreeUI(this);

				applyChangesToLookAndFeel(); // validation/re-paint
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (cmd.equals("Kunststoff")) {
			try {

				// clear the file table first
				this.backupPanel.clearFileTable();

				UIManager
						.setLookAndFeel("com.incors.plaf.kunststoff.KunststoffLookAndFeel");

				UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

				SwingUtilities.updateComponentTreeUI(this);

				applyChangesToLookAndFeel();
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(this, messages
						.getString("L_B_Look_And_Feel_Not_Available"),
						messages.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		} else if (cmd.equals("closeadd")) {
			// Only a registered user can close the banner; others get an upgrade message.
			if (!this.registered) {
				JOptionPane.showMessageDialog(this, messages.getString("B_5_Please_upgrade_to_close_banner"),
						messages.getString("B_5_Free_account"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				this.bannerClosed = true;
				removeBanner();
			}
		} else if (cmd.equals("SetupPlugins")) {
			final PluginManagerDialog pmd = new PluginManagerDialog(this);

			pmd.setVisible(true);
		} else if (cmd.equals("snapshot")) {
			SnapshotDialog snapshotDialog = new SnapshotDialog(this);

			snapshotDialog.setVisible(true);
		} else if (cmd.equals("recover")) {
			DRSettingsDialog drSettings = new DRSettingsDialog(this);

			drSettings.setVisible(true);
		} else if (cmd.equals("RPC")) {
			// Load the RPC settings dialog dynamically by class name
			JDialog rpcSettings;
			try {
				// The RPC settings dialog is created by reflection through its single Frame
				// constructor; any failure to find or build it shows an error and ends the
				// command.
				Class myClass = ((Class.forName("com.jalvelio.backup5.service.gui.RPCSettingsDialog")));
				Constructor constructor = (myClass.getConstructor(new Class[] {
					Frame.class
				}));

				rpcSettings = (JDialog) (constructor.newInstance(new Object[] {
					this
				}));
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(this, "Could not instantiate dialog", "Error", JOptionPane.ERROR_MESSAGE);
				e1.printStackTrace();
				return;
			}

			rpcSettings.setVisible(true);
		} else if (cmd.equals("network_volume")) {
			this.backupPanel.addNetworkVolumeAction();
		} else if (cmd.equals("HealthCheck")) {
			// Health check needs an existing connection file; without one an error is shown
			// instead.
			if (!Files.getFile(Files.CONNECTION_FILE).exists()) {
				JOptionPane.showMessageDialog(this, messages
						.getString("B_5_Health_check_account_error_msg"),
						messages
								.getString("B_5_Health_check_account_error_title"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			HealthCheckDialog d = new HealthCheckDialog(this);

			d.setVisible(true);
		}
	}

	/**
	 * Bounds are recorded only when not maximized, so the saved normal size is not overwritten
	 * with the full-screen one. The frame is then hidden, packed, resized from the saved settings
	 * and shown again, with repaint messages ignored in between.
	 */
	private void applyChangesToLookAndFeel() {
		int extendedState = getExtendedState();

		if (extendedState != MAXIMIZED_BOTH) {
			populateLbSettings(getExtendedState());
		}

		setVisible(false);
		setIgnoreRepaint(true);
		pack();
		adjustDisplayProperties();
		setExtendedState(extendedState);
		setIgnoreRepaint(false);
		setVisible(true);
	}

	private void configureBannerPanel(String link) {
	}

	/**
	 * Maps the Mac application menu onto the same commands used elsewhere: About goes to "About
	 * Renterex", Preferences to "options", and Quit to doExit.
	 */
	private class AppleMenuEventHandler extends MacApplicationListenerProxy {

		public boolean handleAbout() {
			ActionEvent ae = new ActionEvent(RenteRex.this, 0,
					"About Renterex");

			RenteRex.this.actionPerformed(ae);
			return true;
		}

		public boolean handlePreferences() {
			ActionEvent ae = new ActionEvent(RenteRex.this, 0, "options");

			RenteRex.this.actionPerformed(ae);
			return true;
		}

		public boolean handleQuit() {
			doExit();
			// Always return false -- this means we've aborted the quit operation.
			// doExit() will cause the quit to occur later
			return false;
		}

	}

	/**
	 * Run by the dial-up manager for the idle timeout given in the constructor. When a connection
	 * is up and not held, a dialog is shown on the event thread, and unless it ends with CANCEL
	 * the disconnect runs on a new thread so the event thread is not blocked.
	 */
	private class DisconnectTask extends TimerTask {

		public void run() {
			if (DialupManager.getInstance().isConnectedAndNotGrabbed()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DisconnectDialog d = new DisconnectDialog(
								RenteRex.this, 60);

						d.setVisible(true);
						if (d.getAction() != DisconnectDialog.CANCEL) {
							new Thread(new Runnable() {
								public void run() {
									DialupManager.getInstance().disconnectNow();
								}

							}).start();
						}
					}
				});
			}
		}

	}

	// bridge used by advanced options dialog to call methods of renterex
	public class Bridge {
		Bridge() {
		}

		/**
		 * Order: reload filters into the manager, rebuild the filter menu, reload the exclusions
		 * filter, repaint, then tell the panel the exclusions changed. Also run after each backup
		 * through updateAfterBackup.
		 */
		public void filtersChanged() {
			FilterSet.loadFilters(RenteRex.this.filterManager);

			RenteRex.this.backupPanel.refreshFilterMenu();
			RenteRex.this.filterManager.reloadExclusionsFilter();
			RenteRex.this.repaint();
			RenteRex.this.backupPanel.exclusionsFilterChanged();
		}

		public void registered(boolean reg) {
			RenteRex.this.registered = reg;
		}

		public void passwordChanged(String password) {
			RenteRex.this.dbpassword = password;
		}

		public void keyChanged(String directory) {

		}

		public GUISettings getGUISettings() {
			return RenteRex.this.lbsettings;
		}

		public String getDbPassword() {
			return RenteRex.this.dbpassword;
		}

		public void securityLevelChanged(int level) {
			RenteRex.this.seclevel = level;
		}

		public List getPluginList() {
			return RenteRex.this.loader.getPluginList();
		}

	}

	/**
	 *
	 * Checks whether a backup process can now be started and if why it needs
	 * to be resumed check's what the user wishes to resume from.
	 *
	 * @return true if clear to start backup. False if to abort.
	 */
	private boolean askBackupResume() {
		// Check for previous run and if one is found ask the user what he/she
		// wish's to resume

		UserSettings s = BackupCoreFactory.getUserSettings();
		String d = s.getString("backup.last.created", null);

		if (d != null) {
			// The stored value is a millisecond timestamp; for example "0" would be shown as the
			// epoch date in the question.
			long time = Long.parseLong(d);
			Date date = new Date(time);

			int timeout = s
					.getInt("backup.resume.prompt.timeout", 30);
			String q = messages.getString("L_P_Resume_question_TEMPLATE");
			String t = messages.getString("L_P_Resume_timeout_TEMPLATE");
			JOptionPane pane = new JOptionPane();

			pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
			pane.setOptionType(JOptionPane.YES_NO_CANCEL_OPTION);

			String que = MessageFormat.format(q, new Object[] {
				date
			});
			CountDownLabel countDownLabel = new CountDownLabel(pane, t, timeout,
					JOptionPane.NO_OPTION);

			pane.setMessage(new Object[] {
					que, countDownLabel
			});

			JDialog dialog = pane
					.createDialog(this, messages
							.getString("L_P_Confirm_resume_backup"));

			dialog.setVisible(true);

			Integer option = (Integer) pane.getValue();

			switch (option == null ? JOptionPane.CANCEL_OPTION : option.intValue()) {
			case JOptionPane.CANCEL_OPTION:
				return false;
			case JOptionPane.YES_OPTION:
				s.setString("backup.retry.failed", "true");
				try {
					BackupCoreFactory.saveUserSettings();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(RenteRex.this,
							"Failed to save settings: " + e1.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return false;

				}
				break;
			case JOptionPane.NO_OPTION:
				s.setBoolean("backup.retry.failed", false);
				try {
					BackupCoreFactory.saveUserSettings();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(RenteRex.this,
							"Failed to save settings: " + e1.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				break;

			}
		}
		return true;
	}

	/**
	 * Refreshes the last-backup label from the index file's timestamp and reloads the filters,
	 * since a backup may have changed both.
	 */
	private void updateAfterBackup() {
		// credit bar
		configureBannerPanel(BackupUtils.getDisplayAdvertUrl());
		setBackupStatus();

		new Bridge().filtersChanged();

	}

	/**
	 * The notice uses the new locale's bundle, falling back to English text when those keys are
	 * missing. A restart is needed because the messages bundle and every built label keep the old
	 * locale's strings.
	 */
	public void appLocaleChanged(AppLocale oldLocale, AppLocale newLocale) {
		// Tell the user they need to restart.
		String msg, title;
		ResourceBundle msgs = newLocale.getMainRes();

		try {
			msg = msgs.getString("Restart_Needed_Detail");
			title = msgs.getString("Restart_Needed");
		} catch (MissingResourceException nfe) {
			msg = "Settings will only take effect the next time the application starts.";
			title = "Restart Needed";
		}

		JOptionPane.showMessageDialog(null, msg, title,
				JOptionPane.INFORMATION_MESSAGE);
	}

}
