/*
 * Runs one backup or transfer session in a modal-style progress dialog and reports its progress.
 * The constructor builds the window and opens a dated user log; once the window opens, a processor
 * chosen by the command is wired up with this dialog as its callback, listener and logger and then
 * started. The processor reports back through progressEvent, printSummary, statusEvent,
 * currentFile and the comms callback, some of which may arrive off the Swing event thread. For
 * that reason, log text goes through addToPrlog and layout changes are posted as SwingUtilThread
 * tasks. Over the session the main button's action command changes from "Stop" to "Ok" and, for
 * some commands, to "Exit". The complete and viewlog flags stay readable after the dialog is
 * disposed.
 */
package com.renterex.gui;

import com.jalvelio.util.LaunchUtils;
import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.BackupCallback;
import com.renterex.fileutils.BackupConstants;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.fileutils.BackupStats;
import com.renterex.fileutils.FileCollector;
import com.renterex.fileutils.FileCollectorCallback;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserSettings;
import com.renterex.guinative.Win32Util;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientCallback;
import org.renterex.lbp.event.LBPEvent;
import org.renterex.lbp.event.LBPEventListener;

/**
 * The Class BackupDialog.
 *
 */
public class BackupDialog extends javax.swing.JDialog implements
        java.awt.event.ActionListener, BackupCallback, FileCollectorCallback,
        javax.swing.event.HyperlinkListener, BackupConstants, BackupListener,
        LBPEventListener {

    /** The progresslog. */
    private JEditorPane progresslog;

    /** The plogcontent. */
    private StringBuffer plogcontent = new StringBuffer();

    /** The spl. */
    private JScrollPane spl;

    /** The bpanel. */
    private BannerPanel bpanel;

    /** The bottom p. */
    private JPanel bottomP;

    /** The lb prog. */
    private SafeProgress lbProg;

    /** The curr prog. */
    private SafeProgress currProg;

    /** The stopbutton. */
    private SafeButton stopbutton;

    /** The hidebutton. */
    private SafeButton hidebutton;

    /** The logbutton. */
    private SafeButton logbutton;

    /** The b now. */
    private SafeButton bnowBt;

    /** The button panel. */
    private JPanel buttonPanel;

    /** The c label. */
    private SafeLabel cLabel;

    /** The rb. */
    private RenteRex rb;

    /** The file collector. */
    private FileCollector fileCollector;

    /** The lbsettings. */
    private GUISettings lbsettings;

    /** The us. */
    private UserSettings us;

    /** The user log. */
    private UserLog userLog;

    /** The logger impl. */
    private LoggerImpl loggerImpl;

    /** The dialuperror. */
    private boolean dialuperror=false;

    /** The timeouterror. */
    boolean timeouterror=false;

    /** The command. */
    private int command;

    /** The con. */
    private Properties con;

    /** The error. */
    private int error;

    /** The font size. */
    private int fontSize=2;

    /** The stop flag. */
    public volatile boolean stopFlag;

    /** The backup ok. */
    private boolean backupOk=false;

    /** The backupnowandschedule. */
    private boolean backupnowandschedule = false;

    /** The viewlog. */
    private boolean viewlog = false;

    /** The complete. */
    private boolean complete = false;

    /** The backup processor. */
    private BackupProcessor backupProcessor;

    /** messages. */
    private final ResourceBundle messages;

    /**
     * Instantiates a new backup dialog.
     *
     * @param frame frame
     * @param cmd cmd
     * @param lbsettings lbsettings
     */
    public BackupDialog (RenteRex frame, int cmd, GUISettings lbsettings) {
        // The main frame is the owner; closeDialog shows it again when this dialog goes away.
        super(frame);
        // Loaded before anything else, because setTitle and initComponent both read localized
        // strings from it.
        messages = BackupUtils.getLbMessages();
        setTitle(messages.getString("B_D_Transfer_in_progress"));
        command = cmd;
        this.lbsettings = lbsettings;

        // Kept for the retry delay that handleBackupThreadExit reads when the session ends.
        us = BackupCoreFactory.getUserSettings();

        // Load connection settings
        con = BackupCoreFactory.getAccountSettings();

        // Must be set before initComponent, which reads rb.registered and rb.banner to choose the
        // size and the banner.
        rb = frame;
        // Creates every Safe* wrapper that the callbacks and button handlers use later, so it has
        // to run before the window can open.
        initComponent();
        setLocationRelativeTo(frame);
        // Together with the empty windowClosing handler, the title-bar close box does nothing; the
        // dialog closes only through closeDialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        try {
            // If the log cannot be created, the constructor returns here with loggerImpl still
            // null and no window listener, so the processor is never started; "Stop" then just
            // closes the dialog.
            userLog = new UserLog(new Date(),".log");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, messages.getString("B_D_Unable_to_initialize_logging")+e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        loggerImpl = new LoggerImpl(userLog);
        // Hands the new logger to BackupUtils so the configured log level applies to it.
        BackupUtils.setLogLevel(loggerImpl);

        // The processor is created and started only when the window first opens, so its callbacks
        // always find a displayed dialog with all components built.
        addWindowListener(new java.awt.event.WindowAdapter () {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
            }

            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                // On Windows the native helper gets progress code 10 together with this dialog's
                // title; on other platforms the dialog is brought to the front instead.
                if (BackupUtils.win32) {
                    Win32Util.sendProgressMessage(getTitle(), 10);
                } else {
                    toFront();
                }
                // The field keeps one collector instance with this dialog as callback; the
                // processor receives the instance from a second factory call, which is given the
                // same callback.
                fileCollector = BackupCoreFactory.getFileCollectorInstance();
                fileCollector.setCallback(BackupDialog.this);
                // The command passed to the constructor decides which processor the factory
                // returns.
                BackupDialog.this.backupProcessor = BackupCoreFactory.getBackupProcessor(command);
                FileCollector fc = BackupCoreFactory.getFileCollectorInstance();
                fc.setCallback(BackupDialog.this);
                backupProcessor.setFileCollector(fc);
                // Every callback, listener, progress bar and logger is attached before init and
                // start, so no event from the processor finds an unset target.
                backupProcessor.setBackupCallback(BackupDialog.this);
                backupProcessor.setCommsCallback(new CommsCallback());
                backupProcessor.addLBPEventListener(BackupDialog.this);
                backupProcessor.setProgressBar(lbProg);
                backupProcessor.setLogger(loggerImpl);
                backupProcessor.setCurrentProgress(currProg);
                // Exit code 10 marks a pending restart
                backupProcessor.setRetrieveNewVersion(BackupDialog.this.rb.exitcode!=10);
                // Registers this dialog for BackupEvents, so progressEvent and its THREAD_EXIT
                // handling receive them.
                backupProcessor.addBackupListener(BackupDialog.this);
                backupProcessor.init();
                // Started last, after init, once the wiring is complete.
                backupProcessor.start();
            }
        } );
    }

    /**
     * Progress event.
     *
     * @param be be
     */
    @Override
	public void progressEvent(BackupEvent be) {
        // Handles backup events. Simple label and button changes go through the Safe wrappers,
        // while changes that add or remove components are posted to the event thread.
        switch (be.getId()) {
        case BackupEvent.THREAD_EXIT:
            // The end of the processor's run; this switches the buttons to their final state and
            // tidies up.
            handleBackupThreadExit();
            break;
        case BackupEvent.TIME_WAIT_START:
            // Shows "Backup Now" during a timed wait; pressing it sets setBackupNow(true) on the
            // processor.
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SHOW_BNOW_BUTTON));
            break;
        case BackupEvent.TIME_WAIT_STOP:
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.HIDE_BNOW_BUTTON));
            break;
        case BackupEvent.TRANSFER_START:
            cLabel.setText(" ");
            break;
        case BackupEvent.CACHE_UPDATE_STOP:
            // Re-enables Stop, which CACHE_UPDATE_START turns off for the length of the cache
            // update.
            stopbutton.setEnabled(true);
            break;
        case BackupEvent.CACHE_UPDATE_START:
            cLabel.setText(" ");
            stopbutton.setEnabled(false);
            break;
        case BackupEvent.USING_CURRENT_PROGRESS_STOP:
            cLabel.setText(" ");
            break;
        case BackupEvent.OPENING_CONNECTION:
            if (BackupUtils.win32) {
                // Windows-only progress codes 11 and 12 mark the connection opening and closing.
                Win32Util.sendProgressMessage(getTitle(), 11);
            }
            break;
        case BackupEvent.CLOSING_CONNECTION:
            if (BackupUtils.win32) {
                Win32Util.sendProgressMessage(getTitle(), 12);
            }
            break;
        case BackupEvent.WAIT_RETRY:
            // While waiting to retry, the user can again stop the session or hide the window.
            stopbutton.setEnabled(true);
            hidebutton.setEnabled(true);
            break;
        }
    }

    /**
     * Handle backup thread exit.
     */
    private void handleBackupThreadExit() {
        // The log button stays disabled from initComponent until this point.
        stopbutton.setEnabled(true);
        hidebutton.setEnabled(true);
        logbutton.setEnabled(true);
        // A BACKUP session switches the main button to "Ok" right away and disables Hide.
        if (command == BACKUP) {
            stopbutton.setLabel(messages.getString("Ok"));
            stopbutton.setActionCommand("Ok");
            hidebutton.setEnabled(false);
        }
        if (command != BACKUP) {
            // For other commands the processor's error decides whether the "Exit" switch is
            // scheduled. Both branches label the button "Ok".
            error = this.backupProcessor.getError();
            if (error != 0) {
                stopbutton.setLabel(messages.getString("Ok"));
            } else {
                stopbutton.setLabel(messages.getString("Ok"));
                // The retry delay comes from the user setting connection.retries.delay, with
                // 60000, 3000 and 600000 passed as the remaining arguments.
                int retryDelay = us.getInt("connection.retries.delay",60000,3000,600000);
                // The Swing Timer fires on the event thread after retryDelay milliseconds. It then
                // turns the button into "Exit", which ends the whole program through
                // System.exit(0).
                Timer timer = new Timer(retryDelay, new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        stopbutton.setActionCommand("Exit");
                        stopbutton.setLabel(messages.getString("Exit"));
                    }
                });
                // A single firing; without this the Exit relabel would repeat every retryDelay.
                timer.setRepeats(false);
                timer.start();
            }
            // Until the timer fires, the button's "Ok" command only closes this dialog.
            stopbutton.setActionCommand("Ok");
            hidebutton.setEnabled(false);
        }
        // stopFlag is set only by stopBCThread, so "Stopped" is logged only after a user stop.
        if (stopFlag) {
            loggerImpl.prlog(messages.getString("Stopped"));
        }
        complete=true; // flag for caller to see if backup completed
        // Because backupProcessor is cleared below, a second THREAD_EXIT sets the buttons again
        // but skips the restart and log close.
        if (backupProcessor == null) {
            return;
        }
        // The client has either completed the backup or been stopped by user
        if (backupProcessor.getVerRestart()) {
            // A version restart runs only when the error is 0 or -19; any other code skips it.
            int error = backupProcessor.getError();

            if ((error == 0)||(error == -19)) {
                doRestart();
            }
        }
        // After this, stopBCThread finds no processor and only sets stopFlag.
        backupProcessor = null;
        if (userLog!=null) userLog.close();
        // The queued task restores the main frame if it was iconified, for example by Hide on
        // non-Windows systems.
        SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.HIDE_MAIN_WINDOW));
    }

    /**
     * Gets the viewlog.
     *
     * @return the viewlog
     */
    public boolean  viewLog() {
        // Set to true only by the "View Log" button, just before the dialog closes.
        return viewlog;
    }

    /**
     * Gets the complete.
     *
     * @return boolean
     */
    public boolean  isComplete() {
        // Set in handleBackupThreadExit, and stays true after the dialog is disposed.
        return complete;
    }

    /**
     * Sets the backupnowandschedule.
     *
     * @param b b
     */
    public void setBackupNowAndSchedule(boolean b) {
        // Safe to call any time after construction, because initComponent always creates
        // stopbutton. A false value leaves the button's state unchanged.
        backupnowandschedule = b;
        if (backupnowandschedule) {
            // Backup now and schedule - the stop button is disabled
            stopbutton.setEnabled(false);
        }
    }

    /**
     * Hyperlink update.
     *
     * @param e e
     */
    @Override
	public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent e) {
        // Only clicks open the browser; entering or leaving a link is ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            LaunchUtils.launchBrowser(e.getURL().toString());
        }
    }

    /**
     * Inits the component.
     */
    private void initComponent() {
        // Layout: the log pane fills the centre with the main progress bar above and the status
        // label below. The current-file bar sits under that block, and the buttons (plus any
        // banner) go underneath.
        JPanel man = new JPanel(new BorderLayout());
        progresslog = new JEditorPane("text/html","");
        // This is a string comparison, not a numeric one. "1.8" and "11" both compare as at least
        // "1.4" ('1' equals '1', then '1' sorts after '.'), so modern runtimes get font size 3.
        if (System.getProperty("java.specification.version")
                .compareTo("1.4")>=0) {
            fontSize=3;
        }
        // The buffer begins with the opening HTML and font tags. Every later append lands inside
        // them, and the whole buffer is re-rendered each time.
        plogcontent.append("<HTML><BODY><font face='sans-serif,Arial,"
                +"Helvetica' size='"+fontSize+"'>");

        progresslog.setEditable(false);
        progresslog.addHyperlinkListener(this);
        spl = new JScrollPane(progresslog);
        man.add(spl,BorderLayout.CENTER);
        // Main backup progress bar
        lbProg = new SafeProgress(0, 10);
        lbProg.setValue(0);
        lbProg.getJProgressBar().setStringPainted(true);
        man.add(lbProg.getJProgressBar(),BorderLayout.NORTH);

        // Current file progress bar
        currProg = new SafeProgress(0, 10);
        currProg.setValue(0);

        JLabel cl1 = new JLabel();
        // Callbacks update the label through this wrapper (cLabel) rather than the raw JLabel.
        cLabel = new SafeLabel(cl1);
        JPanel stPanel = new JPanel(new FlowLayout());
        stPanel.add(cl1);
        man.add(stPanel,BorderLayout.SOUTH);
        JPanel bstatPanel = new JPanel(new BorderLayout());
        bstatPanel.add(man,BorderLayout.CENTER);
        bstatPanel.add(currProg.getJProgressBar(),BorderLayout.SOUTH);
        // Buttons
        buttonPanel = new JPanel(new FlowLayout());
        // The Cancel button carries the "Stop" command. Its label and command are later rewritten
        // to "Ok" or "Exit" through stopbutton.
        JButton button2 = new JButton(messages.getString("Cancel"));
        button2.addActionListener(this);
        buttonPanel.add(button2);
        // As the default button, it responds to Enter, whatever command it currently holds.
        this.getRootPane().setDefaultButton(button2);
        button2.setActionCommand("Stop");
        stopbutton = new SafeButton(button2);


        JButton vlbutton = new JButton(messages.getString("B_D_View_Log"));
        vlbutton.setActionCommand("View Log");
        // Enabled only in handleBackupThreadExit, so the log can be viewed only once the session
        // has ended.
        vlbutton.setEnabled(false);
        vlbutton.addActionListener(this);
        buttonPanel.add(vlbutton);
        logbutton = new SafeButton(vlbutton);

        JButton hbutton = new JButton(messages.getString("B_D_Hide"));
        hbutton.setActionCommand("Hide");
        hbutton.setEnabled(true);
        hbutton.addActionListener(this);
        // The wrapper exists on every platform, so callbacks can enable or disable it even when
        // the button is not on screen.
        hidebutton = new SafeButton(hbutton);

        // Show the hide button only if we are not running on OSX
        if (BackupUtils.mac == false) {
            // On Mac the Hide button is never added to the panel.
            buttonPanel.add(hbutton);
        }

        // Created but not placed in the panel; SHOW_BNOW_BUTTON and HIDE_BNOW_BUTTON add and
        // remove it during timed waits.
        JButton b_nowBt = new JButton(messages.getString("Backup_Now"));
        b_nowBt.setActionCommand("Backup Now");
        b_nowBt.addActionListener(this);
        b_nowBt.setVisible(false);
        bnowBt = new SafeButton(b_nowBt);


        JPanel buttP =new JPanel(new BorderLayout(2,2));
        buttP.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        bottomP = new JPanel();
        bottomP.setLayout(new BoxLayout(bottomP, BoxLayout.Y_AXIS));
        bottomP.add(buttonPanel);
        buttP.add(bottomP,BorderLayout.SOUTH);
        buttP.add(bstatPanel,BorderLayout.CENTER);
        // Registered users get the compact 400x370 window. Others get the banner and 520x440, the
        // same sizes used by ADD_BANNER and "closeadd".
        if (rb.registered) {
            setSize(400,370);
        } else {
            // Not Registered
            addBannerPanel();
            setSize(520,440);
        }
        this.setContentPane(buttP);
        // The lockdown key "cancelbackup" disables Cancel for every command except BACKUP.
        if (LockDown.isLocked("cancelbackup") && (command != BACKUP)) {
            button2.setEnabled(false);
        }

    }

    /**
     * Adds the banner panel.
     */
    private void addBannerPanel() {
        // Creates the banner at most once, so repeated ADD_BANNER tasks do not stack banners. It
        // copies the main frame's banner document when one exists.
        if (bpanel== null) {
            bpanel = new BannerPanel(this);
            bottomP.add(bpanel);
            if (rb.banner != null) {
                bpanel.setDocument(rb.banner.getDocument());
            }
        }
    }

    /**
     * Removes the banner panel.
     */
    private void removeBannerPanel() {
        // Does not resize the window; "closeadd" resizes it afterwards, while REMOVE_BANNER leaves
        // the size as it is.
        if (bpanel != null) {
            bottomP.remove(bpanel);
            bpanel = null;
        }
    }


    /**
     * Adds the to prlog.
     *
     * @param mes mes
     */
    private synchronized void addToPrlog(String mes) {
        // Synchronized so that appends from the processor's side and from the event thread keep
        // their order in the buffer. The whole buffer is then pushed to the pane.
        plogcontent.append(mes);
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the pane is updated at once; from any other thread a snapshot
            // string is queued in a LogUpdater.
            progresslog.setText(plogcontent.toString());
        } else {
            // Not Swing event dispatch thread
            SwingUtilities.invokeLater(new LogUpdater(plogcontent.toString(), progresslog));
        }
    }

    /**
     * The Class LogUpdater.
     */
    private static class LogUpdater implements Runnable {

        /** The content. */
        String content;

        /** The text pane. */
        JEditorPane textPane;

        /**
         * Instantiates a new log updater.
         *
         * @param cont cont
         * @param tp tp
         */
        LogUpdater(String cont, JEditorPane tp) {
            // Holds the text as it stood when queued. The queued updaters run in order, and each
            // replaces the whole pane, so the last one shows the fullest log.
            content=cont;
            textPane = tp;
        }

        public void run() {
            textPane.setText(content);
        }
    }

    /**
     * Current file.
     *
     * @param file file
     */
    @Override
	public void currentFile(String file) {
        // The processor and collector report names here; the label shows the latest one.
        cLabel.setText(file);
    }

    /**
     * Current dir.
     *
     * @param dir dir
     */
    @Override
	public void currentDir(File dir) {
        cLabel.setText(dir.getName());
    }

    /**
     * Current file count.
     *
     * @param fc fc
     */
    @Override
	public void currentFileCount(int fc) {
    }

    /**
     * Should close connection.
     *
     * @return true, if successful
     */
    @Override
	public boolean shouldCloseConnection() {
        // Asks the user through a DisconnectDialog on the event thread. invokeAndWait blocks the
        // caller until the modal dialog closes, so this must not be called on the event thread
        // itself.
        DisconnectDialogThread ddt = new DisconnectDialogThread(this);
        try {
            SwingUtilities.invokeAndWait(ddt);
        } catch (Exception e) {
        }
        // Only an explicit CANCEL keeps the connection open; any other action means close.
        if (ddt.getAction()== DisconnectDialog.CANCEL) {
            return false;
        }
        return true;
    }

    /**
     * Prints the summary.
     *
     * @param status status
     * @param mes mes
     */
    @Override
	public void printSummary(int status,String mes) {
        // Builds an HTML summary. Status 1 reports the count and that nothing changed; status 0
        // reports the count, online time and account usage; any other status reports failure.
        StringBuffer sb = new StringBuffer();
        // Needs a live processor, so the summary must be printed before THREAD_EXIT clears
        // backupProcessor.
        BackupStats stats = backupProcessor.getBackupStats();
        int totalfiles = stats.totalFilesFolders;
        sb.append("<HR>");
        sb.append("<font face='sans-serif,Arial,Helvetica' color='black' size='"
                +fontSize+"'>");
        if (status==1) {
            // A count of 1 uses the singular message; 0, 2 or more use the plural.
            if (totalfiles !=1) {
                sb.append("<b>"+totalfiles+"</b>"+" "+messages.getString("B_D_files_backed_up"));
            } else {
                sb.append("<b>"+totalfiles+"</b>"+" "+messages.getString("B_D_file_was_backed_up"));
            }
            sb.append("<BR>"+messages.getString("B_D_No_files_changed_or_added"));
            sb.append("<BR>"+messages.getString("B_D_Completed_successfully")+" <b>"
                    +BackupUtils.getLongDateFormat().format(new Date())+"</b>");
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SET_TITLE, "Completed"));
        } else if (status == 0) {
            if (totalfiles!=1) {
                sb.append("<b>"+totalfiles+"</b>"+" "+messages.getString("B_D_files_backed_up"));
            } else {
                sb.append("<b>"+totalfiles+"</b>"+" "+messages.getString("B_D_file_was_backed_up"));
            }

            sb.append("<BR>"+messages.getString("B_D_online")+" <b>"
                    +BackupUtils.dispTime(backupProcessor.getTotalTime())+"</b>");
            // The selection size is formatted by dispKb, while the limit is printed as a plain
            // number followed by " MB".
            sb.append("<BR>"+messages.getString("B_D_You_are_using")+" <b>"+BackupUtils.dispKb(stats.totalSelection)+"</b> "+
                    messages.getString("B_D_of_a")+" <b>"+(backupProcessor.getBackupLimit())+" MB </b>"+messages.getString("B_D_account"));
            sb.append("<BR>"+messages.getString("B_D_Completed_successfully")+" <b>"
                    +BackupUtils.getLongDateFormat().format(new Date())+"</b>");
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SET_TITLE, "Completed"));
        } else {
            sb.append(messages.getString("B_D_online")+" <b>"+BackupUtils.dispTime(backupProcessor.getTotalTime())+"</b>");
            sb.append("<BR>"+messages.getString("B_D_Backup_was_not_successful"));
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SET_TITLE, "Backup failed"));
        }
        // The extra message is appended as raw HTML inside the summary's font tag.
        if (mes != null) sb.append(mes);
        sb.append("</font><HR>");
        addToPrlog(sb.toString());
    }


    /**
     * Do the restart.
     */
    private void doRestart() {
        // Runs only from handleBackupThreadExit when the processor asks for a version restart and
        // the error allows it.
        loggerImpl.logFine(messages.getString("B_D_New_version_retrieved"));
        if (userLog!=null) userLog.close();
        // A scheduled backup closes the dialog and exits at once with code 10; other commands only
        // set the code and leave the user to close the dialog.
        if (command == SCHEDULED_BACKUP) {
            rb.exitcode = 10;
            closeDialog();
            rb.exitnow();
        }
        rb.exitcode = 10;
    }

    /**
     * Stop bc thread.
     */
    void stopBCThread() {
        // stopFlag is volatile so another thread sees the change; the interrupt is sent only to a
        // processor that is still running.
        stopFlag = true;
        if (backupProcessor != null && backupProcessor.isAlive()) {
            backupProcessor.interrupt();
        }
    }

    /**
     * Action performed.
     *
     * @param e e
     */
    @Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
        // Dispatches on the action command, which changes over the session; "Stop" is matched by
        // prefix, the others exactly.
        String cmd = e.getActionCommand();
        if (cmd.startsWith("Stop")) {
            // A null logger means the log failed to open and nothing was started, so there is
            // nothing to stop.
            if (loggerImpl == null) {
                closeDialog();
                return;
            }
            // "Stopping" is logged only on the first press; stopBCThread has already set the flag
            // before any later press.
            if (!stopFlag) loggerImpl.prlog(messages.getString("Stopping"));
            stopBCThread();
            // Change the stop button to 'OK'
            if (command != BACKUP) {
                hidebutton.setEnabled(false);
                stopbutton.setLabel(messages.getString("Ok"));
                stopbutton.setActionCommand("Ok");
            }
        } else if (cmd.equals("Hide") ) {
            if (BackupUtils.win32) {
                // On Windows, progress code 16 is sent with the main frame's title; elsewhere the
                // main frame is iconified.
                Win32Util.sendProgressMessage(rb.getTitle(), 16);
            } else {
                rb.setState(Frame.ICONIFIED);
            }
        } else if (cmd.equals("Ok")) {
            if (userLog!=null) userLog.close();
            // This may have been set to null if closeaddbutton was earlier
            // pressed
            bpanel =null;
            // Only closes this dialog; the main frame is shown again.
            closeDialog();
        } else if (cmd.equals("Exit")) {
            if (userLog!=null) userLog.close();
            if (BackupUtils.win32) {
                Win32Util.sendProgressMessage(this.getTitle(), 13);
            }
            // Ends the whole application, after the log is closed and, on Windows, progress code
            // 13 is sent.
            System.exit(0);
        } else if (cmd.equals("View Log")) {
            if (userLog!=null) userLog.close();
            // Lets the owning code know, after disposal, that the user chose to view the log.
            viewlog = true;
            closeDialog();
        } else if (cmd.equals("Backup Now")) {
            // Releases the processor from its timed wait and starts the backup now.
            backupProcessor.setBackupNow(true);
        } else if (cmd.equals("closeadd")) {
            // Unregistered users cannot close the banner and get an information message;
            // registered users lose the banner and the window shrinks to 400x370.
            if (rb.registered == false) {
                JOptionPane.showMessageDialog(this,
                        messages.getString("B_5_Please_upgrade_to_close_banner"),
                        messages.getString("B_5_Free_account"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                removeBannerPanel();
                setSize(400,370);
                validate();
            }
        }
    }

    /**
     * Close dialog.
     */
    public void closeDialog() {
        // Progress code 13 is sent on Windows before hiding, the main frame is shown again, and
        // this dialog is disposed.
        if (BackupUtils.win32) {
            Win32Util.sendProgressMessage(getTitle(), 13);
        }
        setVisible(false);
        rb.setVisible(true);
        dispose();
    }

    /**
     * New registered status.
     *
     * @param reged reged
     */
    private void newRegisteredStatus(boolean reged) {
        // Records the status in the account properties and saves them. The banner change is queued
        // to the event thread, because status events can come from the processor.
        if (reged) {
            con.put("userstatus","registered");
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.REMOVE_BANNER));
        } else {
            con.put("userstatus","evaluation");
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.ADD_BANNER));
        }
        BackupCoreFactory.saveAccountSettings();
    }

    /**
     * Status event.
     *
     * @param lbpe lbpe
     */
    @Override
	public void statusEvent(LBPEvent lbpe) {
        // Event id 1 passes the source client's registration flag to newRegisteredStatus.
        switch (lbpe.getId()) {
        case 1:
            newRegisteredStatus(((AbstractBackupClient)lbpe.getSource()).isRegistered());
            break;
        case LBPEvent.ADD_URL_AVAILABLE:
            // The two tasks run in order, so the banner exists before SET_URL sets its link.
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.ADD_BANNER));
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SET_URL, ((AbstractBackupClient)lbpe.getSource()).getAdvertURL())) ;
            break;
        case LBPEvent.CONNECTED_EVENT:
            // The title shows the server name reported by the connected client.
            SwingUtilities.invokeLater(new SwingUtilThread(SwingUtilThread.SET_TITLE, "Talking to: "+((AbstractBackupClient)lbpe.getSource()).getSSLServerName()));
            break;
        case LBPEvent.WATCHDOG_TIMEOUT:
            // A timeout is logged both to the user log and in red in the pane, and Stop and Hide
            // become usable again.
            timeouterror = true;
            loggerImpl.logError(messages.getString("B_D_error_timeout_on_operation"));
            loggerImpl.prlogErr(messages.getString("B_D_Timeout_received"));
            stopbutton.setEnabled(true);
            hidebutton.setEnabled(true);
            break;
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The Class LoggerImpl.
     */
    private class LoggerImpl extends AbstractFileLogger {

        /**
         * Instantiates a new logger impl.
         *
         * @param userLog userLog
         */
        LoggerImpl(UserLog userLog) {
            // Passes the user log to the base class. The overrides below send pane output through
            // addToPrlog as HTML.
            super(userLog);
        }

        /**
         * Prlog.
         *
         * @param line line
         */
        @Override
        public void prlog(String line) {
            // nobr keeps each normal line from wrapping; errors are shown in red and warnings in
            // blue.
            addToPrlog("<nobr>"+line+"</nobr><BR>");
        }

        /**
         * Prlog err.
         *
         * @param err err
         */
        @Override
        public void prlogErr (String err) {
            addToPrlog("<font color='red'>"+err+"</font><br>");
        }

        /**
         * Prlog warn.
         *
         * @param warn warn
         */
        @Override
        public void prlogWarn(String warn) {
            addToPrlog("<font color='blue'>"+warn+"</font><br>");
        }
    }

    /**
     * The Class DisconnectDialogThread.
     */
    class DisconnectDialogThread implements Runnable {

        /** The dd. */
        DisconnectDialog dd;

        /** The owner. */
        JDialog owner;

        /**
         * Instantiates a new disconnect dialog thread.
         *
         * @param parent parent
         */
        public DisconnectDialogThread(JDialog parent) {
            // The owner becomes the parent of the DisconnectDialog built in run.
            owner=parent;
        }

        public void run() {
            // Built on the event thread by invokeAndWait; the modal show returns only once the
            // user has answered.
            dd = new DisconnectDialog(owner,30);
            // Show is modal
            dd.show();
        }

        /**
         * Gets the action.
         *
         * @return int
         */
        public int getAction() {
            // Read after invokeAndWait returns, when the dialog has closed.
            return dd.getAction();
        }
    }

    /**
     * The Class SwingUtilThread.
     */
    class SwingUtilThread implements Runnable {

        /** The command. */
        int command;

        /** The object. */
        Object object;

        /** The Constant SHOW_BNOW_BUTTON. */
        static final int SHOW_BNOW_BUTTON=0;

        /** The Constant HIDE_BNOW_BUTTON. */
        static final int HIDE_BNOW_BUTTON=1;

        /** The Constant ADD_BANNER. */
        static final int ADD_BANNER=2;

        /** The Constant SET_TITLE. */
        static final int SET_TITLE=3;

        /** The Constant REMOVE_BANNER. */
        static final int REMOVE_BANNER=4;

        /** The Constant SET_URL. */
        static final int SET_URL=5;

        /** The Constant HIDE_MAIN_WINDOW. */
        static final int HIDE_MAIN_WINDOW=6;

        /**
         * Instantiates a new swing util thread.
         *
         * @param cmdId cmdId
         */
        public SwingUtilThread(int cmdId) {
            // Each task carries one of the constants above and, for SET_TITLE and SET_URL, a
            // String payload.
            command = cmdId;
        }

        /**
         * Instantiates a new swing util thread.
         *
         * @param cmdId cmdId
         * @param o o
         */
        public SwingUtilThread(int cmdId, Object o) {
            command = cmdId;
            object = o;
        }

        /**
         * Run.
         *
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Always run through invokeLater, so every layout change happens on the event thread.
            switch (command) {
            case SHOW_BNOW_BUTTON:
                // Validate and repaint are needed after adding or removing a component, or the
                // button row would not re-lay out.
                buttonPanel.add(bnowBt.getJButton());
                buttonPanel.validate();
                buttonPanel.repaint();
                break;
            case HIDE_BNOW_BUTTON:
                buttonPanel.remove(bnowBt.getJButton());
                buttonPanel.validate();
                buttonPanel.repaint();
                break;
            case ADD_BANNER:
                addBannerPanel();
                // Resizes to 520x440 even when the banner already exists.
                setSize(520,440);
                validate();
                break;
            case SET_TITLE:
                setTitle((String)object);
                break;
            case REMOVE_BANNER:
                removeBannerPanel();
                // Also removes the banner from the main frame, but does not shrink this dialog.
                rb.removeBanner();
                break;
            case SET_URL:
                // Ignored when no banner exists, e.g. if REMOVE_BANNER ran first.
                if (bpanel !=null) {
                    bpanel.setLink((String)object);
                }
                break;
            case HIDE_MAIN_WINDOW:
                // Only restores an iconified main frame; otherwise does nothing.
                if (rb.getState() == Frame.ICONIFIED) {
                    rb.setState(Frame.NORMAL);
                }
            }

        }
    }

    /**
     * The Class CommsCallback.
     */
    class CommsCallback implements ClientCallback {

        /**
         * Transfer progress.
         *
         * @param str str
         */
        public void transferProgress(String str) {
            // Transfer progress text replaces whatever file or directory name the label was
            // showing.
            cLabel.setText(str);
        }

    }
}
