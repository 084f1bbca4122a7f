/*
 * Runs one SimpleLbpCommand on a background ProgressThread and shows its progress in a dialog with
 * a log list, two progress bars, a status label and a single Cancel/Ok button. The caller sets the
 * command with setLbpCommand, then calls startCommand. That call makes this dialog the command's
 * logger and event listener, starts the thread, and starts a 200 ms Swing timer. Each timer tick
 * copies the command's counters into the widgets. When the tick finds the thread dead, it turns
 * Cancel into Ok. Log text reaches the list through LoggerImpl and printlog as strings prefixed
 * "M:", "E:" or "W:", and the Swing list model is only changed on the event thread. stopFlag and
 * canceled are volatile because the window listener and button set them while the worker runs.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.PopupListener;
import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.event.LBPEvent;
import org.renterex.lbp.event.LBPEventListener;

public class ProgressDialog extends JDialog implements ActionListener, LBPEventListener {

	private JList progresslog;
	/**
	 * Holds the raw prefixed log strings; ProgressLogCellRenderer and the clipboard copy both drop
	 * the first two characters.
	 */
	private DefaultListModel plogcontent = new DefaultListModel();
	private JScrollPane sp;

	//the high progress bar total number of files that we must upload
	private JProgressBar progressBar;

	//the low progress bar for one file at a time to upload
	private JProgressBar currentProgress;

	private SafeButton stopbutton;

	//label under lower progress bar:
	private SafeLabel statusLabel;

	/**
	 * Read by isRegistered and written by newRegisteredStatus under the key "userstatus".
	 */
	private Properties con; //user account settings

	//error indicates if we had an error during backup or restore
	private int error;

	//flag for the user stopping the program:
	private volatile boolean stopFlag;

	//flag for when user cancels the dialog.
	private volatile boolean canceled = false;

	//workThread performs the work
	private ProgressThread workThread;
	private ResourceBundle messages;

	//exitcode identifies the disposition of the dialog
	private int exitcode;

	/**
	 * Cached from con when the dialog is built, then kept in step by newRegisteredStatus.
	 */
	private boolean registered;

	private SimpleLbpCommand lbpCommand;
	/**
	 * Still null when init builds LoggerImpl, because it is only set by setUserLog; that is why
	 * setUserLog also passes the value on to the logger.
	 */
	private UserLog userLog;

	private LoggerImpl logger;
	/**
	 * Stays null until startCommand; the close handler treats a null timer as work not yet
	 * finished.
	 */
	private Timer timer;

	//By default we do NOT close the progres dialog when the operation is completed.
	private boolean closeAfterComplete=false;

	private static final boolean DEBUG=false;

	/**
	 * The order matters: con must be set before isRegistered reads it, and messages must be loaded
	 * before initComponent uses it for the button label. init comes last because it creates the
	 * logger and the work thread.
	 */
	public ProgressDialog(final JDialog parent, Properties con, GUISettings settings) {
		super(parent);
        this.con = con;
        this.messages = BackupUtils.getLbMessages();
        setTitle(messages.getString("PG_D_Transfer_in_progress"));
        registered = isRegistered();
        initComponent();
        this.setLocationRelativeTo(parent);
        init();
	}

	/**
	 * Uses the account settings from BackupCoreFactory as con.
	 */
	public ProgressDialog(JFrame parent, GUISettings settings){
		this(parent, BackupCoreFactory.getAccountSettings(),settings);
	}


	public ProgressDialog(JDialog parent, GUISettings settings){
		this(parent, BackupCoreFactory.getAccountSettings(),settings);
	}

	public ProgressDialog(JFrame parent, Properties con, GUISettings settings) {
		super(parent);
        this.con = con;
        this.messages = BackupUtils.getLbMessages();
        setTitle(messages.getString("PG_D_Transfer_in_progress"));
        registered = isRegistered();
        initComponent();
        this.setLocationRelativeTo(parent);
        init();
	}

	/**
	 * Creates the logger, applies the log level, and creates the unstarted worker with the
	 * priority "backup.priority". The priority defaults to NORM_PRIORITY, and Thread.setPriority
	 * rejects values outside 1 to 10.
	 */
	private void init(){
		logger= new LoggerImpl(userLog);
		BackupUtils.setLogLevel(logger);
	    UserSettings userSettings = BackupCoreFactory.getUserSettings();
	    // Closing does nothing by itself, so the listener below decides whether to cancel before
	    // it always disposes.
	    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	    workThread = new ProgressThread();
	    workThread.setPriority(userSettings.getInt("backup.priority", Thread.NORM_PRIORITY));

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Cancels only if no stop is pending and the work is not done: either the timer is
				// null (not started) or it is still running. Once completion has stopped the
				// timer, closing only disposes.
				if(!stopFlag && (timer == null || timer.isRunning())) {
					workThread.interrupt(); //if thread is sleeping.
					stopFlag = true;
					error = AbstractBackupClient.INTERRUPTED;
					canceled = true;
				}
				ProgressDialog.this.dispose();
			}
		});
	}
	private void initComponent() {
		final JPopupMenu popup = new JPopupMenu();
		// Right-clicking the log opens this menu; its "clipboard" command is handled in
		// actionPerformed.
		JMenuItem m = new JMenuItem("Copy to clipboard");
		m.setActionCommand("clipboard");
		m.addActionListener(this);
		popup.add(m);
		// create listPanel to add sp and progressBar to
		JPanel listPanel =new JPanel(new BorderLayout());
        //add the progress log:
        progresslog = new JList(plogcontent);
        progresslog.setCellRenderer(new ProgressLogCellRenderer());
		progresslog.addMouseListener(new PopupListener() {
			protected void popupTrigger(final MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		sp = new JScrollPane(progresslog);

        listPanel.add(sp,BorderLayout.CENTER);

        // The range 0..10 is only a placeholder; the timer replaces the maximum and value from the
        // command on each tick.
        progressBar = new JProgressBar(0,10);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        listPanel.add(progressBar,BorderLayout.NORTH);

        currentProgress = new JProgressBar(0,10);
        currentProgress.setValue(0);
        currentProgress.setStringPainted(true);
        currentProgress.setString("");
        // status label
        statusLabel=new SafeLabel("");
        JPanel brp = new JPanel(new FlowLayout()); // label on progress bar panel.
        brp.add(statusLabel.getJLabel());
        listPanel.add(brp,BorderLayout.SOUTH);
        // add the other progress bar with listPanel.
        JPanel listProgressPanel=new JPanel(new BorderLayout());
        listProgressPanel.add(listPanel,BorderLayout.CENTER);

        listProgressPanel.add(currentProgress,BorderLayout.SOUTH);

		//panel with the stop button
		JPanel panel2 = new JPanel(new FlowLayout());
		// The button first cancels, with action command "Stop"; progressThreadCompleted later
		// relabels it Ok and changes its command.
		JButton stopbtnl = new JButton(messages.getString("Cancel"));
		stopbtnl.addActionListener(this);
		panel2.add(stopbtnl);
		// As the default button, Enter triggers Cancel, and later Ok.
		getRootPane().setDefaultButton(stopbtnl);

		stopbtnl.setActionCommand("Stop");

		JPanel panel3 = new JPanel(new BorderLayout(2, 2));
		panel3.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel3.add(listProgressPanel, BorderLayout.CENTER);
		panel3.add(panel2, BorderLayout.SOUTH);

		setSize(400, 370);
		setContentPane(panel3);
		this.stopbutton = new SafeButton(stopbtnl);
	}

	/**
	 * Throws NullPointerException if setLbpCommand was not called. Logger and listener are
	 * attached before the thread starts, so no early message or event is lost. Thread.start allows
	 * only one call, so the dialog runs at most one command.
	 */
	public void startCommand(){
		if(lbpCommand == null) {
			throw new NullPointerException("no command specified");
		}
		lbpCommand.setLogger(logger);
		lbpCommand.setLBPEventListener(this);
		workThread.setTask(lbpCommand);
		// The Swing timer fires on the event thread every 200 ms, and actionPerformed tells its
		// ticks apart by the event source.
		timer = new Timer(200,this);
		workThread.start();
		timer.start();
	}

	public void setLbpCommand(SimpleLbpCommand lbpCommand) {
		this.lbpCommand = lbpCommand;
	}

	public void setUserLog(UserLog userLog) {
		this.userLog = userLog;
		logger.setUserLog(userLog);
	}

	public boolean isRegistered() {
		// True only when "userstatus" is exactly "registered"; a missing key or any other value
		// gives false.
		String s = (String) con.get("userstatus");
		if (s!=null && s.equals("registered")) {
			return true;
		}
		else return false;
	}

	public Logger getLogger(){
		return logger;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void actionPerformed(ActionEvent e) {
		// Timer tick: the widgets are updated before the liveness check, so the final counters are
		// shown once the thread ends.
		if(e.getSource() == timer) {
			progressBar.setMaximum(lbpCommand.getMaximum());
			progressBar.setValue(lbpCommand.getValue());
			currentProgress.setMaximum(lbpCommand.currentMax());
			currentProgress.setValue(lbpCommand.currentValue());
			progressBar.setString(lbpCommand.getMessage());
			statusLabel.setText(lbpCommand.currentTaskDescription());
			if(!workThread.isAlive()) {
				timer.stop();
				progressThreadCompleted();
			}
		} else {
			String com = e.getActionCommand();
			// Logs "Stopping" only on the first press, interrupts the worker in case it sleeps,
			// and records the cancel with the INTERRUPTED error code.
			if (com.startsWith("Stop")) {
				if(!stopFlag) {
					logger.prlog(messages.getString("Stopping"));
				}
				workThread.interrupt();//if thread is sleeping.
				stopFlag = true;
				canceled = true;
				error = AbstractBackupClient.INTERRUPTED;
			}else if (com.equals("Ok")) {
				// After completion the same button carries "Ok" and just closes the dialog.
				this.dispose();
			}
			else if (com.equals("clipboard")) {
		   		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		   		StringBuffer sb = new StringBuffer();
		   		Enumeration en = plogcontent.elements();
		   		while(en.hasMoreElements()) {
		   			// substring(2) strips the "M:", "E:" or "W:" prefix, so the clipboard gets
		   			// plain lines.
		   			sb.append(en.nextElement().toString().substring(2)).append('\n');
		   		}
		   		StringSelection sel = new StringSelection(sb.toString());
		   		// The selection serves both as the contents and as the clipboard owner.
		   		systemClipboard.setContents(sel, sel);
			}
		}
	}

	/**
	 * On the event thread the entry is added and the list scrolls to its last cell at once. From
	 * any other thread the same steps are queued with invokeLater, so the Swing model is only
	 * touched on the event thread.
	 */
	public synchronized void printlog(String text) {
		if(SwingUtilities.isEventDispatchThread()) {
			plogcontent.addElement(text);
			progresslog.scrollRectToVisible(progresslog.getCellBounds(plogcontent.getSize() - 1, plogcontent.getSize() - 1));
		}else {
			SwingUtilities.invokeLater(new Runnable(){
				 public void run() {
				     plogcontent.addElement(text);
				     progresslog.scrollRectToVisible(progresslog.getCellBounds(plogcontent.getSize() - 1, plogcontent.getSize() - 1));
				 }
			});
		}
	}

	/**
	 * Stores the new registered status in the account settings and saves them.
	 */
	public void newRegisteredStatus(boolean regstatus) {
		// true stores "registered" and false stores "evaluation"; either way the account settings
		// are saved through BackupCoreFactory.
		if (regstatus == true) { //we implicitly assume that the state has changed
			con.put("userstatus", "registered");
			registered=true;
		} else {
			con.put("userstatus", "evaluation");
			registered=false;
		}
		BackupCoreFactory.saveAccountSettings();

	}

	/**
	 * Runnable that carries a command code and a string for invokeLater; only SET_TITLE does
	 * anything, and any other code is ignored.
	 */
	private static final class SwingUtilThread implements Runnable {
		int command;
		String object;
		static final int SET_TITLE = 0;
		private JDialog owner;

		public SwingUtilThread(JDialog owner, int command,String object) {
			this.owner=owner;
			this.command=command;
			this.object=object;
		}

		public void run() {
			switch(command) {
			case SET_TITLE:
				owner.setTitle(object);
			}
		}
	}
	public void setSSLServerName(String commonname) {
		// For example, a common name "host" gives the title "Talking to: host", which is set later
		// on the event thread.
		String infotxt = "Talking to: "+commonname;
		SwingUtilThread swt = new SwingUtilThread(ProgressDialog.this,SwingUtilThread.SET_TITLE,infotxt);
		SwingUtilities.invokeLater(swt);
	}

	public void timeoutEvent() {
		// The first message goes to the dialog's list as an error line, the second to the logger's
		// error log; the button is enabled so the user can act.
		logger.prlogErr(messages.getString("Timeout_received"));
		logger.logError(messages.getString("timeout_on_operation"));
		stopbutton.setEnabled(true);
	}

	/**
	 * Called from the timer tick once the worker is dead. It replaces any INTERRUPTED code set by
	 * Stop with the command's own error.
	 */
	public void progressThreadCompleted() {
		stopbutton.setEnabled(true);
		error = lbpCommand.getError();
		int command = lbpCommand.getCommand();
		stopbutton.setLabel(messages.getString("Ok"));
		stopbutton.setActionCommand("Ok");
		// The dialog closes by itself only on success (error 0) and when the command is not a
		// password change, key change or archive-file listing. For example, a successful password
		// change keeps it open showing Ok; a failed command also stays open.
		if((error == 0) && command != ClientThread.PASSWORD_CHANGE_COMMAND && command != ClientThread.KEY_CHANGE_COMMAND && command != ClientThread.GET_ARC_FILES_COMMAND){
			stopbutton.doClick();
		}
		// closeAfterComplete closes the dialog regardless of the error.
		if(this.getCloseAfterComplete()){
			stopbutton.doClick();
		}
		if(stopFlag) {
			logger.prlog(messages.getString("Stopped"));
		}
	}

	public void transferStarting() {
		statusLabel.setText(" "); //blank label to avoid movement in gui when generating key
		logger.logFine(messages.getString("PG_D_Starting_data_transfer"));
	}


	/**
	 * Id 1 is matched as a literal for a change of registered status; the others use LBPEvent
	 * constants. Unknown ids are ignored, and the source is cast to AbstractBackupClient.
	 */
	public void statusEvent(LBPEvent e) {
		switch(e.getId()) {
		case 1: // registered status changed
			newRegisteredStatus(((AbstractBackupClient)e.getSource()).isRegistered());
			break;
		case LBPEvent.CONNECTING_EVENT: // transfer starting
			transferStarting();
			break;
		case LBPEvent.CONNECTED_EVENT: // new server name
			setSSLServerName(((AbstractBackupClient)e.getSource()).getSSLServerName());
			break;
		case LBPEvent.WATCHDOG_TIMEOUT: // timeout
			timeoutEvent();
			break;
		}
	}

	/**
	 * Routes the three log levels into printlog with the prefix letters that
	 * ProgressLogCellRenderer uses for color.
	 */
	private class LoggerImpl extends AbstractFileLogger {

		LoggerImpl(UserLog userLog){
			super(userLog);
		}

		public void setUserLog(UserLog userLog){
			// Assigns the userLog field LoggerImpl inherits, not the dialog's field.
			this.userLog = userLog;

		}

		public void prlog(String s) {
			printlog("M:"+s);
		}

		public void prlogErr(String s) {
			printlog("E:"+s);
		}

		public void prlogWarn(String s) {
			printlog("W:"+s);
		}
	}

	/**
	 * Must be set before the work finishes, because progressThreadCompleted reads it only once.
	 */
	public void setCloseAfterComplete(boolean value){
		closeAfterComplete=value;
	}

	public boolean getCloseAfterComplete(){
		return closeAfterComplete;
	}
}
