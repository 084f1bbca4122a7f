package com.jalvelio.backup5.plugin.report;

import com.jalvelio.backup5.plugin.GUIPlugin;
import com.jalvelio.backup5.plugin.PluginException;
import com.jalvelio.backup5.plugin.SetupConfigurable;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupListener;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Sends e-mail notifications about finished backups.
 * 
 */
public class ReportPlugin implements GUIPlugin, ActionListener, BackupListener, SetupConfigurable {

    // members
    private JFrame owner;

    public static final String SMTP_SERVER_STR = "notify.smtp.server";

    public static final String SMTP_AUTH_REQUIRED_BOOL = "notify.smtp.auth.required";

    public static final String SMTP_AUTH_USERNAME_STR = "notify.smtp.auth.username";

    public static final String SMTP_AUTH_PASSWORD_STR = "notify.smtp.auth.password";

    public static final String TO_FIELD_STR = "notify.mail.tofield";

    public static final String FROM_FIELD_STR = "notify.mail.fromfield";

    public static final String FAIL_SUBJECT_STR = "notify.mail.fail.subject";

    public static final String SUCCESS_SUBJECT_STR = "notify.mail.success.subject";

    public static final String APPEND_SUBJECT_BOOL = "notify.append.subject";

    public static final String APPEND_ERRORS_BOOL = "notify.append.errors";

    public static final String APPEND_WARNINGS_BOOL = "notify.append.warnings";

    public static final String APPEND_SUFFIX_STR = "notify.append.suffix";

    // email notification plugin enable properties
    public static final String USE_NOTIFICATION_BOOL = "notify.mail";

    public static final String NOTIFY_FAIL_BOOL = "notify.mail.fail";

    public static final String NOTIFY_SUCCESS_BOOL = "notify.mail.success";

    public static final String ATTACH_LOG = "notify.attach.log";

    public static final String ATTACH_LOG_SUMMARY = "notify.attach.summary";

    /** Log prefix constant to be used for all messages in this plugin. */
    public static final String LOG_PREFIX = "[Notification Plugin] "; //$NON-NLS-1$

    /** Debug flag. */
    public static final boolean DEBUG = false;

    /** Used constants. */
    private static final String BODY_START = "<html><body>"; //$NON-NLS-1$

    private static final String BODY_END = "</body></html>"; //$NON-NLS-1$

    private static final String LINE_BREAK = "<br>"; //$NON-NLS-1$

    private static final String HR = "<hr noshade size=\"2\">"; //$NON-NLS-1$

    private static final int MAJOR_VERSION = 2;

    private static final int MINOR_VERSION = 9;

    /** Log message resource. */
    private ResourceBundle logmessages;

    /** Errors logged flag. */
    private boolean errorsLogged = false;

    /** Warnings logged flag. */
    private boolean warningsLogged = false;

    /** Log summary file. */
    private File summaryLogFile;

    /** Notification settings dialog. */
    private ReportSettingsDialog setupWizardDialog;

    /** Date format used by timestamp lines added to report. */
    private DateFormat timeStampFormat = null;

    /** Holds time stamp of backup end, used in mails. */
    private String backupFinishedStamp = null;

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#dependencyMap()
     */
    public Map dependencyMap() {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getDescription()
     */
    public String getDescription() {
        return "Description"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getHexUID()
     */
    public String getHexUID() {
        return "19"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getLoadPriority()
     */
    public int getLoadPriority() {
        return 1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getName()
     */
    public String getName() {
        return "Email Notification Plugin"; //$NON-NLS-1$
    }

    private String getTimeStampLine() {
        // Without a recorded finish time, the line shows when the mail was built.
        if (backupFinishedStamp == null) {
            return "Sent at: " + timeStampFormat.format(new Date()) + "<p>"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return "Backup completed at: " + backupFinishedStamp + "<p>"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getToolBarActions()
     */
    public List getToolBarActions() {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getVersion()
     */
    public int getVersion() {
        return MAJOR_VERSION;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getMinorVersion()
     */
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#init()
     */
    public void init() throws PluginException {

        // add listener that listens for backup events
        BackupCoreFactory.addBackupListener(this);

        // create date formatter to be used in timestamps
        try {
            UserSettings settings = BackupCoreFactory.getUserSettings();
            String pattern = BackupUtils.getLbMessages().getString("log_date_time_format"); //$NON-NLS-1$
            timeStampFormat = new SimpleDateFormat(pattern);
        } catch (Exception e) {
            // can't read format
            timeStampFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#getPluginName()
     */
    public String getPluginName() {
        // With the current constants this gives "Email Notification Plugin v2.9".
        return getName() + " v" + getVersion() + "." + getMinorVersion();
    }

    /**
     * Gets a dialog which is run whenever the plugin setup is done.
     * It shall then in addition to the plugin setup show to the user
     * more questions and change the configuration depending on the answers given.
     * It always shall be modal.
     * 
     * @param parent the parent dialog of this dialog
     * @return the dialog containing the menufunctionality
     */
    public JDialog getSetupDialog(Dialog parent) {
        // Each call creates a new dialog. isModified reports only on the most recent one, until
        // reset clears it and isModified returns false.
        setupWizardDialog = new ReportSettingsDialog(parent);
        return setupWizardDialog;
    }

    /**
     * If no configuration values have been changed, do not write them back !
     * 
     * @return true, if one of the configuration values has really changed.
     */
    public boolean isModified() {
        if (setupWizardDialog != null) {
            return setupWizardDialog.isModified();
        }
        return false;
    }

    /**
     * If operation of SetupWizard is succesful, then reset the dialog here.
     */
    public void reset() {
        setupWizardDialog = null;
    }

    /** {@inheritDoc} 
     * @throws PluginException */
    public void initGUI(JFrame frame, JToolBar toolbar, JTabbedPane tabbedPane) throws PluginException {

        // frame reference
        owner = frame;

        // add menu entry
        JMenuBar menu = frame.getJMenuBar();

        // find 'settings' -menu
        int menuCount = menu.getMenuCount();
        JMenu settings = null;
        for (int i = 0; i < menuCount; ++i) {
            JMenu sett = menu.getMenu(i);
            String menuName = sett.getName();
            // The menu is matched by component name, not by its visible label. If no match is
            // found, initGUI throws.
            if (menuName != null && menuName.equals("settingsMenu")) { //$NON-NLS-1$
                settings = sett;
                break;
            }
        }

        // found?
        if (settings == null) {
            throw new PluginException("settings menu not found"); //$NON-NLS-1$
        }

        // find 'plugin' -submenu
        Component plugmenu = findMenuComponent(settings, "pluginMenu"); //$NON-NLS-1$

        // create plugin menu item
        JMenuItem pluginItem = new JMenuItem("Email Notification"); //$NON-NLS-1$
        pluginItem.setActionCommand("reportSettings"); //$NON-NLS-1$
        pluginItem.addActionListener(this);

        // When the plugin submenu exists, it is made visible and receives the item. Otherwise the
        // item goes straight into the settings menu.
        if (plugmenu != null) {
            JMenu jmenu = (JMenu) plugmenu;
            jmenu.setVisible(true);
            jmenu.add(pluginItem);
        } else {
            settings.add(pluginItem);
        }

    }

    /**
     * Search a menu for a menuitem or submenu with
     * a certain name.
     * 
     * @param menu the menu to search
     * @param pluginMenu the name to check for
     * @return Component which has the name, or null
     */
    private Component findMenuComponent(JMenu menu, String pluginMenu) {
        int items = menu.getMenuComponentCount();
        for (int i = 0; i < items; ++i) {
            Component comp = menu.getMenuComponent(i);
            String menuName = comp.getName();
            // Only direct children of the menu are searched, not nested submenus.
            if (menuName != null && menuName.equals(pluginMenu)) {
                return comp;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.jalvelio.backup5.plugin.Plugin#stop()
     */
    public void stop() {
        // This removes the listener that init registered, so no mail is sent once the plugin is
        // stopped.
        BackupCoreFactory.removeBackupListener(this);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent evt) {
        // The menu action opens its own dialog, which is separate from the one tracked for setup.
        new ReportSettingsDialog(owner).setVisible(true);
    }

    /**
     * This method handles the events during the backup.
     * When the backup is finished an action is executed.
     */
    public void progressEvent(BackupEvent event) {
        // save timestamp for completing backup for use in mail body
        if (event.getId() == BackupEvent.BACKUP_END) {
            // BACKUP_END records the finish time so the mail body can quote it instead of the sending
            // time.
            backupFinishedStamp = timeStampFormat.format(new Date());
        }

        if (event.getId() == BackupEvent.EPILOGUE) {
            UserSettings settings = BackupCoreFactory.getUserSettings();
            Properties accountSettings = BackupCoreFactory.getAccountSettings();
            // The bundle is loaded before the scan and before sending, because scanLogFile and
            // getEmailSummary read their header strings from it.
            logmessages = ResourceBundle.getBundle("com.renterex.LogResource"); //$NON-NLS-1$

            // Nothing is scanned or sent unless notification is switched on; the default is off.
            if (settings.getBoolean(USE_NOTIFICATION_BOOL, false)) {
                BackupProcessor processor = (BackupProcessor) event.getSource();
                Logger logger = processor.getLogger();

                try {
                    try {
                        // find and scan logfile
                        File logfile = getLogFile();
                        boolean isSegmentedBackup = processor.getBackupStats().segmentedBackup;
                        // scanLogFile resets and then sets errorsLogged and warningsLogged.
                        // determineSuccessSubject reads those flags, so the scan must run before
                        // the subject is built.
                        summaryLogFile = scanLogFile(logfile, isSegmentedBackup);
                    } catch (IOException e) {
                        logger.logError(LOG_PREFIX + "failed to read log file: " + e.getMessage()); //$NON-NLS-1$
                        logger.prlogErr(LOG_PREFIX + "failed to read log file: " + e.getMessage()); //$NON-NLS-1$
                    }

                    // backup failed
                    if (processor.getError() != 0) {
                        if (settings.getBoolean(NOTIFY_FAIL_BOOL, false)) {
                            try {
                                boolean withAttachment = settings.getBoolean(ATTACH_LOG, false);
                                boolean attachSummary = settings.getBoolean(ATTACH_LOG_SUMMARY, false);
                                // The failure subject defaults to "empty" and also ends with the
                                // account user in brackets.
                                sendMessage(
                                        settings.getString(FAIL_SUBJECT_STR, "empty") + " [" + accountSettings.getProperty("suser", "") + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        false, withAttachment, attachSummary, processor.getBackupStats().segmentedBackup);
                            } catch (Exception e) {
                                logger.logError(LOG_PREFIX + "failed to send notification: " + e.getMessage());
                            }
                        }
                    }
                    // backup succeeded
                    else {
                        if (settings.getBoolean(NOTIFY_SUCCESS_BOOL, false)) {
                            try {
                                boolean withAttachment = settings.getBoolean(ATTACH_LOG, false);
                                boolean attachSummary = settings.getBoolean(ATTACH_LOG_SUMMARY, false);
                                sendMessage(determineSuccessSubject(settings, accountSettings, processor), true, withAttachment, attachSummary,
                                        processor.getBackupStats().segmentedBackup);
                            } catch (Exception e) {
                                logger.logError(LOG_PREFIX + "failed to send notification: " + e.getMessage());
                            }
                        }
                    }
                } finally {
                    // delete the temporary file if it was used
                    if (summaryLogFile != null) {
                        summaryLogFile.delete();
                    }
                }
            }
            // The stamp is cleared after every EPILOGUE event, whether or not mail was sent. A later
            // mail without a new BACKUP_END event then falls back to the "Sent at" line.
            backupFinishedStamp = null;
        }
    }

    /**
     * Actually sends message to user's smtp server.
     * 
     * @param subject desired message subject string
     * @param sendingSuccessMessage if true, sends content intended for success message
     * @param backupUsesSegmentation flag representing if current backup uses segmentation
     * @throws MessagingException if message sending fails
     */
    public void sendMessage(String subject, boolean sendingSuccessMessage, boolean withAttachment, boolean attachLogSummary,
            boolean backupUsesSegmentation) throws MessagingException {

        // local reference of backup control for this session
        UserSettings settings = BackupCoreFactory.getUserSettings();

        // local properties and session
        Properties p = new Properties();
        String smtpAddress = settings.getString(SMTP_SERVER_STR, "");
        p.setProperty("mail.smtp.host", smtpAddress); //$NON-NLS-1$
        boolean useAuth = settings.getBoolean(SMTP_AUTH_REQUIRED_BOOL, false);
        // The auth property is set only when authentication is required. The credentialed connect
        // call below must stay in step with this flag.
        if (useAuth) {
            p.setProperty("mail.smtp.auth", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Session session = Session.getInstance(p);
        Transport trans = session.getTransport("smtp"); //$NON-NLS-1$

        // current message
        MimeMessage msg = new MimeMessage(session);

        // parse out recipients
        String recipients = settings.getString(TO_FIELD_STR, "");
        InternetAddress[] recipientArray = parseAddresses(recipients);

        // set message properties
        msg.setSubject(subject);
        msg.setFrom(new InternetAddress(settings.getString(FROM_FIELD_STR, "")));
        msg.setRecipients(Message.RecipientType.TO, recipientArray);
        msg.setSentDate(new Date());

        try {

            // message part object
            MimeBodyPart bodyPart = new MimeBodyPart();
            MimeMultipart parts = new MimeMultipart();
            // This condition holds only when both withAttachment and attachLogSummary are true. In
            // that case the scanned summary file is the whole message body and the raw log is not
            // attached. In every other combination the body is built from the log, and the log is
            // attached when withAttachment alone is set.
            if (withAttachment && attachLogSummary) {
                // use the log summary file as inline message body
                FileDataSource fdata = new FileDataSource(summaryLogFile);
                bodyPart.setDataHandler(new DataHandler(fdata));
                bodyPart.setDisposition("inline");
                bodyPart.setHeader("Content-Type", "text/html");
            } else {
                // create summary message, read body fro log file:
                File logFile = getLogFile();
                String message = getEmailSummary(logFile, sendingSuccessMessage, backupUsesSegmentation);

                // build message
                String content = BODY_START + getTimeStampLine() + message + BODY_END;

                // put message into body part
                bodyPart.setContent(content, "text/html"); //$NON-NLS-1$

                if (withAttachment) {
                    attachLogFile(parts);
                }
            }

            // add body part
            parts.addBodyPart(bodyPart);

            // add parts to message
            msg.setContent(parts);

            // send message
            if (useAuth) {
                // The server address is passed again here, together with the stored user name and
                // password.
                trans.connect(smtpAddress, settings.getString(SMTP_AUTH_USERNAME_STR, ""), settings.getString(SMTP_AUTH_PASSWORD_STR, "")); //$NON-NLS-1$
            } else {
                trans.connect();
            }

            // saveChanges updates the message headers after the content is set and before the
            // message goes out.
            msg.saveChanges();
            trans.sendMessage(msg, msg.getAllRecipients());

        } catch (Exception e) {
            // Exceptions raised from building the body through sending are printed here and
            // passed on to the caller as a MessagingException, so the caller's logger sees them.
            e.printStackTrace();
            if (e instanceof MessagingException) {
                throw (MessagingException) e;
            }
            throw new MessagingException(e.getMessage(), e);
        } finally {
            try {
                trans.close();
            } catch (MessagingException e) {
                // nothing can be done about a failed close
            }
        }

    }

    /**
     * Scans entire logfile to retrieve appropriate portion of log to be
     * used as a summary of backup activities for mail notifications.
     * 
     * @param logFile log file to scan
     * @param backupUsesSegmentation flag representing if current backup uses Segmentation
     * @return summarized log information as a string
     * @throws IOException if log file cannot be read
     */
    private String getEmailSummary(File logFile, boolean sendingSuccessMessage, boolean backupUsesSegmentation) throws IOException {
        StringBuffer content = new StringBuffer();
        // A failure mail carries only the fixed failure text; the log is not read for it.
        if (!sendingSuccessMessage) {
            content.append(logmessages.getString("R_P_Report_backup_failed")); //$NON-NLS-1$
            return content.toString();
        }
        BufferedReader reader = null;

        String keySearchString = null;
        if (backupUsesSegmentation) {
            keySearchString = logmessages.getString("B_P_Segment_overall_summary_header");
        } else {
            keySearchString = logmessages.getString("B_P_Backup_summary_header");
        }
        String line = null;
        boolean found = false;

        content.append("<p><quote>"); //$NON-NLS-1$

        try {
            reader = new BufferedReader(new FileReader(logFile));
            while ((line = reader.readLine()) != null) {

                if (!found) {
                    // Lines before the header are skipped. From the header line to end of file,
                    // every line is copied, and the localized heading is written once in front. If
                    // the header is missing, only the wrapper tags are returned.
                    found = (line.indexOf(keySearchString) > -1);

                    if (found) {
                        content.append(logmessages.getString("R_P_Backup_summary_header"));
                    } else {
                        continue;
                    }
                }

                content.append(line).append(LINE_BREAK);

            }

        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // should not happen, but if does, nothing can be done about it
                // so ignore the problem
            }
        }

        content.append(LINE_BREAK).append(HR).append("</quote></p>");

        return content.toString();
    }

    /**
     * Generates success subject string based on the user settings and
     * the backup processor state.
     * 
     * @param settings the user's settings
     * @param accountSettings the account settings holding the user name
     * @param processor the backup processor that performed the backup
     */
    private String determineSuccessSubject(UserSettings settings, Properties accountSettings, BackupProcessor processor) {
        StringBuffer subject = new StringBuffer();
        // The success subject defaults to "Backup Completed", followed by the account user in
        // brackets.
        subject.append(settings.getString(SUCCESS_SUBJECT_STR, "Backup Completed") + " [" + accountSettings.getProperty("suser", "") + "]");

        if (settings.getBoolean(APPEND_SUBJECT_BOOL, false)) {
            boolean append = false;
            // Warnings are appended when that option is on and any of these is true: some files
            // were skipped, the analysis has warnings, or the scan saw warning lines.
            if (settings.getBoolean(APPEND_WARNINGS_BOOL, false) && (processor.getBackupStats().skippedFiles > 0 // some files were skipped
                    || processor.getBackupStats().backupAnalysis.hasWarnings() // warnings in log
            || warningsLogged) // warnings in log
            ) {
                subject.append(" - ");
                subject.append("Warnings");
                append = true;
            }
            if (settings.getBoolean(APPEND_ERRORS_BOOL, false) && (processor.getBackupStats().backupAnalysis.hasExceptions() // actual exceptions in log
                    || errorsLogged)) // actual exceptions in log
            {
                // The first tag follows " - " and a second one follows ", ". For example: "Backup
                // Completed [user] - Warnings, Errors" plus the suffix.
                if (append) {
                    subject.append(", ");
                } else {
                    subject.append(" - ");
                }

                subject.append("Errors");
                append = true;
            }

            // The suffix is added only when at least one tag was appended.
            if (append) {
                subject.append(" ").append(settings.getString(APPEND_SUFFIX_STR, ""));
            }
        }

        return subject.toString();
    }

    /**
     * Parses one or more e-mail address strings into InternetAddress objects.
     * 
     * @param emailAddrList a list of e-mail addresses. Addresses should be
     *            separated with commas e.g.
     *            [alice@mail.example,bob@mail.example]
     * @return Array of internet address objects
     * @throws AddressException thrown if an address is invalid
     */
    protected static InternetAddress[] parseAddresses(String emailAddrList) throws AddressException {
        StringTokenizer emailAddr = new StringTokenizer(emailAddrList, ",;"); //$NON-NLS-1$
        List addressList = new ArrayList();

        while (emailAddr.hasMoreTokens()) {
            addressList.add(new InternetAddress(emailAddr.nextToken().trim()));
        }

        return (InternetAddress[]) addressList.toArray(new InternetAddress[0]);
    }

    /**
     * Attaches the latest log file to the message.
     * 
     * @param multiPart - Multipart MIME mail content
     */
    private void attachLogFile(MimeMultipart multiPart) throws MessagingException {
        File latestLog = getLogFile();
        MimeBodyPart bp = new MimeBodyPart();
        // The log's own file name is quoted in the disposition and becomes the attachment name.
        bp.setDisposition("attachment;filename=\"" + latestLog.getName() + "\"");
        FileDataSource fdata = new FileDataSource(latestLog);
        bp.setDataHandler(new DataHandler(fdata));
        bp.setHeader("Content-Type", "text/plain");
        multiPart.addBodyPart(bp);
    }

    private File getLogFile() {
        File listing = Files.getFile(Files.LOG_DIR);
        String files[] = listing.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The extension match ignores case, so ".LOG" files are included too.
                if (name.toLowerCase().endsWith(".log")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // sort files for history: relies on the log file names following
        // chronological order
        Arrays.sort(files);
        // The last name in sorted order is treated as the newest log. A directory with no ".log"
        // files makes this index -1, which throws.
        return new File(listing, files[files.length - 1]);
    }

    /**
     * Writes an HTML summary of the log file (summary section followed by
     * warnings and errors) into a temporary file.
     * 
     * @throws IOException if a file cannot be read or written
     */
    private File scanLogFile(File logFile, boolean backupUsesSegmentation) throws IOException {
        // get temporary file for appended log files
        File tempDir = Files.getFile(Files.BACKUP_DIR);

        // reset error/warning flags
        errorsLogged = false;
        warningsLogged = false;

        BufferedReader reader = null;
        PrintWriter writer = null;
        String keySearchString = null;
        // The chosen header string marks where the summary begins. Segmented backups use a
        // different header.
        if (backupUsesSegmentation) {
            keySearchString = logmessages.getString("B_P_Segment_overall_summary_header");
        } else {
            keySearchString = logmessages.getString("B_P_Backup_summary_header");
        }

        // The _1 and _2 suffixes keep the two names distinct even when both calls return the same
        // millisecond.
        File summaryFile1 = new File(tempDir, "logsummary_" + System.currentTimeMillis() + "_1.tmp");
        File summaryFile2 = new File(tempDir, "logsummary_" + System.currentTimeMillis() + "_2.tmp");
        writer = new PrintWriter(new FileOutputStream(summaryFile2));
        try {

            // The first temp file collects the error and warning lines, which come before the
            // summary header in the log. It is copied in after the summary, so the mail shows the
            // summary first.
            PrintWriter tempWriter = new PrintWriter(new PrintWriter(new FileOutputStream(summaryFile1)));
            String line = null;
            boolean keySearchStringFound = false;
            boolean hasErrsAndwarns = false;
            try {
                reader = new BufferedReader(new FileReader(logFile));
                tempWriter.write(logmessages.getString("R_P_Warnings_and_errors"));

                tempWriter.write("<p><quote>");

                while ((line = reader.readLine()) != null) {
                    // write error logs
                    if (line.startsWith(UserLog.ERROR_TAG)) {
                        tempWriter.write(line + LINE_BREAK);
                        hasErrsAndwarns = true;
                        errorsLogged = true;
                    }
                    // write warning logs
                    else if (line.startsWith(UserLog.WARNING_TAG)) {
                        tempWriter.write(line + LINE_BREAK);
                        hasErrsAndwarns = true;
                        warningsLogged = true;
                    }

                    // check end of section

                    if (line.indexOf(keySearchString) > -1) {
                        keySearchStringFound = true;
                        // The loop stops on the header line and leaves the reader open at that
                        // position. The summary copy below continues from the same reader, so the
                        // reader must not be closed before then.
                        break;
                    }

                }

                tempWriter.write("</quote></p>");

                // With no error or warning lines, a placeholder sentence is written instead of an
                // empty section.
                if (!hasErrsAndwarns) {
                    tempWriter.write("<p><quote>" + logmessages.getString("R_P_No_warnings_or_errors") + "</quote></p>");
                }

            }

            finally {
                // Closing flushes the first file before it is read back below.
                tempWriter.close();
            }

            // build summary file contents

            // add start text
            writer.println(BODY_START);

            // timestamp
            writer.println(getTimeStampLine());

            // add summary
            if (keySearchStringFound) {
                writer.println(logmessages.getString("R_P_Backup_summary_header"));
                // After the break, line still holds the header line itself, so the header is
                // written before the lines that follow it.
                writer.println(line + LINE_BREAK);
                while ((line = reader.readLine()) != null) {
                    writer.println(line + LINE_BREAK);
                }

                writer.println(LINE_BREAK + HR);
            }

            // done with the log file
            reader.close();

            // add body
            reader = new BufferedReader(new FileReader(summaryFile1));
            try {
                while ((line = reader.readLine()) != null) {
                    writer.println(line);
                }
            }

            finally {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            }

            // add end text
            writer.write(BODY_END);

        }

        finally {
            writer.close();
            // Only the intermediate file is removed here. The second file is returned, and the
            // caller deletes it.
            summaryFile1.delete();
        }

        return summaryFile2;
    }

}
