package com.renterex.shared;

import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.locale.AppLocale;
import com.jalvelio.util.IoUtils;
import com.renterex.dialup.JRas;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.CreateDirFailedException;
import com.renterex.fileutils.DirInfo;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.Win32FileNatives;
import com.renterex.fileutils.index.IndexRowEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.log4j.Logger;

/**
 * Utility methods for the backup system.
 */
public class BackupUtils {

    private static final String INVALID_NUMBER_STR = getLbMessages().getString("B_U_Invalid_Number");

    private static final String INVALID_NUMBER_REASON = " " + getLbMessages().getString("B_U_is_Not_A_Number");

    /**
     * String to be displayed if number of seconds less that 1 second.
     */
    private static final String STR_1_SEC = getLbMessages().getString("_1_Sec");

    /**
     * String to be displayed if number of seconds less that 1 minute.
     */
    private static final String STR_1_MIN = getLbMessages().getString("_1_Min");

    /**
     * String 'min' to display in time formatting.
     */
    private static final String STR_MIN = getLbMessages().getString("min");

    /**
     * String ' min' to display in time formatting.
     */
    private static final String STR_SPC_MIN = " " + STR_MIN;

    /**
     * String representation of operating system currently in use.
     */
    public static final String osName = System.getProperty("os.name");

    /**
     * Is operating system Win32?
     */
    public static final boolean win32 = osName.startsWith("Win");

    /**
     * Is operating system Linux or OSF?
     */
    public static final boolean linux = (osName.startsWith("Linux") || osName.startsWith("OSF"));

    /**
     * Is operating system Mac?
     */
    public static final boolean mac = osName.toLowerCase().startsWith("mac");

    /**
     * Is operating system WinVista?
     */
    public static final boolean win_vista = win32 && (osName.indexOf("Vista") > -1 || osName.indexOf("(unknown)") > -1);

    /**
     * When true enables debugging
     */
    private static final boolean DEBUG = false;

    /**
     * Logger
     */
    private static Logger log = Logger.getRootLogger();

    /**
     * Current locale
     */
    private static Locale currentLocale = null;

    /**
     * Indicates if the account setup has been done
     *
     * @return true if the account setup has been done else false
     */
    public static boolean isAccountSetupOk() {
        return Files.getFile(Files.CONNECTION_FILE).exists();
    }

    /**
     * Obtain a valid integer number of at least {@code minvalue}.
     *
     * @param parent Parent window when prompt user
     * if user has typed invalid number.
     * Or no reporting of error to user if this is
     * null
     * @param numberstr The number as string (to parse).
     * If it is not an integer will report error to
     * user and return invalid(null)
     * @param belowMinMessage Message reported to user if the number is below {@code minvalue}
     * @param minvalue Smallest accepted value
     * @return The number or null if invalid number.
     */
    public static Integer getValidNumber(JDialog parent, String numberstr, String belowMinMessage, int minvalue) {
        Integer intObj = getValidNumber(parent, numberstr);
        if (intObj == null) {
            // Bad integer
            return null;
        } else {
            int number = intObj.intValue();
            if (number < minvalue) {
                if (parent != null) {
                    JOptionPane.showMessageDialog(parent, belowMinMessage, INVALID_NUMBER_STR, JOptionPane.ERROR_MESSAGE);
                }
                return null;
            } else {
                return intObj;
            }
        }
    }

    /**
     * Obtain valid integer.
     *
     * @param parent Parent of window which should pop up if there is invalid number.
     * Or null if don't wish to report errors to user.
     * @param numberstr The number as string (to parse).
     * @return As integer as described above. Or null if invalid cannot be
     * parsed.
     */
    public static Integer getValidNumber(JDialog parent, String numberstr) {

        try {
            return Integer.valueOf(removeJunk(numberstr));
        } catch (NumberFormatException nfe) {
            // Show warning message
            if (parent != null) {
                JOptionPane.showMessageDialog(parent, numberstr + INVALID_NUMBER_REASON, INVALID_NUMBER_STR, JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
    }

    /**
     * Remove non numeric characters preserving order of numbers. Should be
     * use with care as for example: value of 12.3 will become 123 which
     * introduces new numeric value.
     *
     * @param takestring
     * @return {@code takestring} without non numeric characters, preserving order of numeric characters.
     */
    public static String removeJunk(String takestring) {
        // Valued to return
        StringBuffer result = new StringBuffer();

        // Remove non numeric characters
        for (int index = 0; index < takestring.length(); index++) {
            if (Character.isDigit(takestring.charAt(index))) {
                result.append(takestring.charAt(index));
            }
        } // end of index
        return result.toString();
    }

    /**
     *
     * @param file
     * @return Properties file with properties loaded from properties-file <code>file</code>.
     * @throws java.io.IOException
     * @throws java.io.FileNotFoundException
     */
    public static Properties loadProperties(File file) throws FileNotFoundException, IOException {
        Properties result = new Properties();
        InputStream is = new FileInputStream(file);
        try {
            result.load(new BufferedInputStream(is));
        } finally {
            is.close();
        }

        return result;
    }

    public static void saveProperties(Properties prop, File file) throws IOException {
        saveProperties(prop, file, "");
    }

    public static void saveProperties(Properties prop, File file, String header) throws IOException {
        if (header == null) {
            header = "";
        }
        OutputStream os = new FileOutputStream(file);
        try {
            prop.store(os, header);
        } finally {
            os.close();
        }
    }

    /**
     * @param bytes
     * @return {@code bytes} in readable KB/MB/GB string.
     */
    public static final String dispKb(long bytes) {
        final long GB = 1024L * 1024L * 1024L;
        final long MB = 1024L * 1024L;
        final long KB = 1024L;

        if (bytes > GB) {
            String str = Float.toString((float) bytes / (float) GB);
            str = str.substring(0, Math.min(str.indexOf('.') + 3, str.length()));
            return str + " GB";
        } else if (bytes > MB) {
            String str = Float.toString((float) bytes / (float) MB);
            str = str.substring(0, Math.min(str.indexOf('.') + 3, str.length()));
            return str + " MB";
        } else if (bytes > KB) {
            String str = Float.toString((float) bytes / (float) KB);
            str = str.substring(0, Math.min(str.indexOf('.') + 2, str.length()));
            return str + " KB";
        } else {
            return bytes + " bytes";
        }
    }

    /**
     * Formats data size in bytes, using KB as the smallest unit.
     *
     * @param bytes Number of bytes to format
     * @return Formatted data size in format such as 0.1 KB, 1.2 KB, 13.23 MB etc.
     */
    public static final String dispKbAsMinimum(long bytes) {
        final long GB = 1024L * 1024L * 1024L;
        final long MB = 1024L * 1024L;
        final long KB = 1024L;

        if (bytes > GB) {
            String str = Float.toString((float) bytes / (float) GB);
            str = str.substring(0, Math.min(str.indexOf('.') + 3, str.length()));
            return str + " GB";
        } else if (bytes > MB) {
            String str = Float.toString((float) bytes / (float) MB);
            str = str.substring(0, Math.min(str.indexOf('.') + 3, str.length()));
            return str + " MB";
        } else if (bytes > KB) {
            String str = Float.toString((float) bytes / (float) KB);
            str = str.substring(0, Math.min(str.indexOf('.') + 2, str.length()));
            return str + " KB";
        } else {

            final float kilobytes = (float) bytes / (float) KB;
            final float twoDecRound = (float) Math.round(kilobytes * 100) / 100;
            String output = Float.toString(twoDecRound);
            output = output.substring(0, Math.min(output.indexOf('.') + 2, output.length()));
            return output + " KB";

        }

    }

    /**
     * Display time in human readable format like '5h23min, 3min etc'.
     *
     * @param timesec Time to format, given in seconds.
     * @return Human readable time.
     */
    public static final String dispTime(int timesec) {

        if (timesec < 60) {
            // One minute only
            return " " + STR_1_MIN;
        } else if (timesec < 60 * 60) {
            return timesec / 60 + " " + STR_SPC_MIN;
        } else {

            int hours = timesec / (60 * 60);

            // Now seconds left
            timesec -= hours * (60 * 60);

            int minutes = timesec / 60;

            return hours + "h" + minutes + STR_MIN;

        }
    }

    /**
     * @param timesec
     * @return Time in readable format given total of seconds.
     */
    public static final String dispTimeDecoded(int timesec) {
        return Time.DecodedTime.format(timesec);
    }

    /**
     * @param timesec
     * @return Time in standard format given total of seconds.
     */
    public static final String dispTimeDecodedSTD(int timesec) {
        return (new Time.DecodedTime(timesec)).formatSTD();
    }

    /**
     * Displays exact time as seconds before minutes.
     *
     * @param timesec
     * @return
     */
    public static final String dispTimeExact(int timesec) {
        if (timesec < 1) {
            return STR_1_SEC;
        } else if (timesec < 60) {
            return "" + timesec + "s";
        } else {
            return dispTime(timesec);
        }
    }

    /**
     * Make property list from string with items delimited with delimiters.
     *
     * @param str String containing name=value pairs.
     * @param delimiters List of delimiters, such as "\t\n".
     * @return Properties list with values 'parsed' from key/value.
     */
    public static final Properties delimitedToProperties(String str, String delimiters) {
        StringTokenizer st = new StringTokenizer(str, delimiters);
        Properties result = new Properties();
        while (st.hasMoreTokens()) {
            String val = st.nextToken().trim();

            result.setProperty(val.substring(0, val.indexOf('=')), val.substring(val.indexOf('=') + 1));
        }
        return result;
    }

    /**
     * Save object to file
     *
     * @param obj
     * @param tofile
     */
    public static void saveObject(Object obj, File tofile) throws IOException {

        if (obj == null || tofile == null) {
            throw new NullPointerException();
        }

        ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(tofile));

        try {
            os.writeObject(obj);
            os.flush();

        } finally {
            os.close();
        }

    }

    /**
     *
     * @param fromfile
     * @return Object loaded from <code>fromfile</code>.
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static final Object loadObject(File fromfile) throws IOException, ClassNotFoundException {

        if (fromfile == null) {
            throw new NullPointerException();
        }

        InputStream is = new FileInputStream(fromfile);
        try {
            ObjectInputStream ois = new ObjectInputStream(is);
            return ois.readObject();

        } finally {
            is.close();
        }

    }

    /**
     * @param file
     * @param obj
     * @throws java.io.IOException
     */
    public static void saveBackupSet(File file, Object obj) throws IOException {
        log.debug("ENTERING saveBackupSet() WHICH SHOULD NOT OCCUR AS IT IS NOT USED IN THE CODE - INVESTIGATE!!!");
        if (obj instanceof SelectionFileSet || obj instanceof DirInfoAbs) {
            throw new RuntimeException("BackupUtils.saveBackupSet() should not be used to save a DirInfoAbs or a SelectionFileSet. Use saveSelectionFileSet()");
        }

        File tempFile;
        ObjectOutputStream cos;

        try {
            // First get the file to use
            tempFile = new File("bs.tmp");

            // Create temporary new file first as the old one is used
            // for comparison, and also if the saving procedure goes
            // astray
            cos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        } catch (Exception ex) {
            throw new IOException("Saving selection: unable to create file: "
                    + ex.getClass().toString() + " : " + ex.getMessage());
        }

        try {
            cos.writeObject(obj);
            cos.flush();
        } catch (Exception ex) {
            throw new IOException("Saving selection: unable to write file: "
                    + ex.getClass().toString() + " : " + ex.getMessage());
        } finally {
            try {
                cos.close();
            } catch (IOException ex) {
                throw new IOException("Saving selection: unable to close file: " + ex.getMessage());
            }
        }

        // Now if we succeded create the new file file on new file
        // there is a temp-file correct which is correct.
        file.delete();
        if (!tempFile.renameTo(file)) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(tempFile);
                fos = new FileOutputStream(file);
                byte buf[] = new byte[8192];
                int numRead;

                while ((numRead = fis.read(buf, 0, buf.length)) > 0) {
                    fos.write(buf, 0, numRead);
                }
            } catch (Exception ex) {

                throw new IOException("Saving selection:" + ex.getMessage());
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
                tempFile.delete();

            }

        }


    }//method

    /**
     * The <code>backupset.xml</code> file should only be accessed using this
     * method
     * @param file
     * @param set
     * @throws java.io.IOException
     */
    public static synchronized void saveSelectionFileSet(File file, SelectionFileSet set) throws IOException {
        try {
            log.debug("========================================");
            log.debug("ENTERING saveSelectionFileSet() FOR " + file);

            // Create temp file
            File tempFile = File.createTempFile("set", null);
            log.debug("WRITING TO TEMP FILE " + tempFile.getAbsolutePath());

            // Create temporary new file first as the old one is used
            // for comparison, and also if the saving procedure goes
            // astray
            OutputStream cos = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                set.toXML(cos);
            } catch (IOException ex) {
                // IO error, so don't rename the temp file to the real one just exit
                tempFile.delete();
                throw ex;
            } finally {
                cos.close();
            }

            if (log.isDebugEnabled()) {
                log.debug("TEMP FILE SIZE (bytes): " + tempFile.length());
            }

            // Now if we succeded create the new file file on new file
            // there is a temp-file correct which is correct.
            log.debug("DELETING BACKUPSET FILE " + file.getAbsolutePath());
            boolean r = file.delete();
            log.debug("BACKUPSET FILE DELETION RESULT: " + (r ? "SUCCESS" : "FAILURE"));
            log.debug("RENAMING " + tempFile.getAbsolutePath() + " TO " + file.getAbsolutePath());

            if (!tempFile.renameTo(file)) {
                try {
                    log.debug("RENAME DIDN'T WORK SO COPYING MANUALLY");
                    IoUtils.copyFile(tempFile, file);
                } catch (IOException ex1) {
                    throw new IOException("Could not create backup of old backupset file prior to renaming new file");
                } finally {
                    log.debug("DELETING TEMP FILE " + tempFile.getAbsolutePath());
                    tempFile.delete();
                }

            }

            if (log.isDebugEnabled()) {
                log.debug("RENAMED backupset.xml FILE SIZE (bytes): " + file.length());
            }
        } catch (Throwable t) {
            log.error("THROWABLE THROWN", t);
            if (t instanceof IOException) {
                throw (IOException) t;
            }
        } finally {
            log.debug("EXITING saveSelectionFileSet()");
            log.debug("========================================");
        }
        selectionSetLastModified = file.lastModified();
    }

    private static long selectionSetLastModified = 0;

    public static long getSelectionSetLastModified() {
        return selectionSetLastModified;
    }

    private static int countChildNodes(IXMLElement element) {
        int ret = 0;

        for (IXMLElement child : (Vector<IXMLElement>) element.getChildren()) {
            ret++;
            if (child.hasChildren()) {
                ret += countChildNodes(child);
            }

        }

        return ret;
    }

    /**
     *
     * @param file
     * @return the XMLElement object representing the root of the parsed
     * backupset.xml file
     * @throws java.lang.Exception
     */
    public static synchronized XMLElement loadSelectionFileSet(File file) throws Exception {
        log.debug("++++++++++++++++++++++++++++++++++++++++");
        log.debug("ENTERING loadSelectionFileSet() FOR " + file.getAbsolutePath());
        log.debug("PARSING XML - START");

        InputStream in = null;

        try {
            // Create a XML parser instance
            IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
            in = new FileInputStream(file);
            IXMLReader reader = new StdXMLReader(in);
            parser.setReader(reader);
            XMLElement xmlRoot = (XMLElement) parser.parse();
            if (log.isDebugEnabled()) {
                int numChildNodes = countChildNodes(xmlRoot);
                log.debug("TOTAL CHILD XML NODES: " + numChildNodes);
            }
            log.debug("PARSING XML - DONE");

            return xmlRoot;
        } finally {
            if (in != null) {
                in.close();
            }
            log.debug("backupset.xml size (bytes): " + file.length());
            log.debug("EXITING loadSelectionFileSet()");
            log.debug("++++++++++++++++++++++++++++++++++++++++");
            selectionSetLastModified = file.lastModified();
        }
    }


    /**
     * Loads backup set from a file.
     *
     * @param file A file which backup-set was saved.
     * @return
     * @throws java.lang.Exception
     */
    public static DirInfo loadOldBackupSet(File file) throws Exception {

        log.debug("LOADING OLD BACKUPSET " + file.getAbsolutePath());

        ObjectInputStream ois;
        final InputStream stream = new FileInputStream(file);

        try {
            ois = new ObjectInputStream(new BufferedInputStream(stream));

            return (DirInfo) ois.readObject();
        } finally {
            stream.close();
        }


    }


    /**
     * Is this name of backup drive
     *
     * @param filename
     * @return True if filename is backup drive, false otherwise
     */
    public static boolean isBackupDrive(String filename) {
        if (win32 && Win32FileNatives.isBackupDrive(filename)) {
            return true;
        } else if (RenteRexGlobals.NETWARE && !filename.startsWith("A:")) {
            return true;
        } else if (!win32 && !RenteRexGlobals.NETWARE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Process file name so that it ends in separator.
     *
     * @param filename Unprocessed filename
     * @return The filename, ending with separator
     */
    public static String getMouldedPath(String filename) {
        if (filename.charAt(filename.length() - 1) == File.separatorChar) {
            return filename;
        } else {
            return filename + File.separatorChar;
        }
    }

    /**
     * Get messages strings for UI components from current locale.
     *
     * @return Main messages bundle of current locale.
     */
    public static ResourceBundle getLbMessages() {
        return AppLocale.getCurrent().getMainRes();
    }

    /**
     * Get log messages from current locale.
     *
     * @return
     */
    public static ResourceBundle getLogMessages() {
        return AppLocale.getCurrent().getLogRes();
    }

    /**
     * Report messages from current locale.
     * @return
     */
    public static ResourceBundle getReportMessages() {
        return AppLocale.getCurrent().getReportRes();
    }

    /**
     * Is native library implementation available.
     *
     * @return True if native lib is available.
     */
    public static boolean hasNativeImplementation() {
        return JRas.isAvailable();
    }

    /**
     * Get volume of path.
     *
     * @param path Any path.
     */
    public static final String getVolume(String path) {
        if (win32) {
            if (path.startsWith("\\\\")) {
                // UNC path: \\server\share\

                int firstSeparator = path.indexOf('\\', 2);
                int secondSeparator = path.indexOf('\\', firstSeparator + 1);

                if (secondSeparator > 0) {
                    return path.substring(0, secondSeparator + 1);
                } else {
                    // Undocumented behaviour
                    return path;
                }
            } else {

                // c:/foobar -> return c:
                return path.substring(0, 2);
            }
        } else if (RenteRexGlobals.NETWARE) {
            return path.substring(0, path.indexOf(':') + 1);
        } else {
            return "/";
        }
    }

    /**
     * Is operating system volume based.
     *
     * @return True on Win32 and NetWare.
     */
    public static boolean isVolumeBasedOS() {
        return win32 || RenteRexGlobals.NETWARE;
    }

    /**
     * Is this operating system generic unix
     */
    public static boolean isGenericUnix() {
        return !win32 && !mac && !linux && !RenteRexGlobals.NETWARE;
    }

    /**
     * Gets app descriptor XML containing application properties
     *
     * @return The app descriptor
     */
    public static String getAppDescriptor(List plist, String title) {
        String producttype = "SE";

        String provider = System.getProperty("java.vm.vendor");
        // Some vendors wrap the name of vendor in quotes
        if (provider.charAt(0) == '\"') {
            provider = provider.substring(1, provider.length() - 1);
        }

        String servicepack = RenteRexGlobals.getProperty("app.servicepack");
        if (servicepack == null) {
            // Ensure return value not null
            servicepack = "";
        }

        String descriptor = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
                + "<app version=\""
                + RenteRexGlobals.APPVERSION
                + "\" producttype=\""
                + producttype
                + "\" title=\""
                + title
                + "\" brand=\""
                + getLbMessages().getString("BRAND")
                + "\" servicepack=\""
                + servicepack
                + "\" build=\""
                + RenteRexGlobals.BUILD
                + "\">\n"
                + "\t<vminfo provider=\""
                + provider
                + "\" os=\""
                + System.getProperty("os.name")
                + "\" version=\""
                + System.getProperty("java.vm.version")
                + "\"/>\n";

        // List of plugins
        if (plist != null) {
            Iterator i = plist.iterator();

            final UserSettings settings = BackupCoreFactory.getUserSettings();

            // Add all plugins
            while (i.hasNext()) {
                Plugin p = (Plugin) i.next();

                // Only enabled plugins with an id below 255 are listed
                final long plugin_id = Long.parseLong(p.getHexUID(), 16);

                if (plugin_id < 0xff && settings.getBoolean("plugins.enabled.uid." + p.getHexUID(), true)) {
                    descriptor += "\t<plugin name=\""
                            + p.getName()
                            + "\"\n\t\tdescription=\""
                            + p.getDescription()
                            + "\"\n\t\tversion=\""
                            + p.getVersion()
                            + "."
                            + p.getMinorVersion()
                            + "\"\n\t\tuid_32=\""
                            + p.getHexUID()
                            + "\"/>"
                            + "\n";

                }

            }
        }

        // Close
        descriptor = descriptor + "</app>";



        return descriptor;
    }


    /**
     * Backup API enabled string.
     *
     * @return "(BO)" if backup API is enabled in user settings, otherwise empty string.
     */
    public static String getBackupApiEnabledStr() {
        String result = "";
        if (BackupCoreFactory.getUserSettings().getBoolean("backup.enable.backupapi", false)) {
            result = "(BO)";
        }
        return result;
    }


    /**
     * Sets the log level of the given logger from the "log.level" user setting,
     * if that setting names a valid level.
     *
     * @param logger Logger whose level to set.
     */
    public static void setLogLevel(com.renterex.fileutils.Logger logger) {
        final String levelStr = BackupCoreFactory.getUserSettings().getString("log.level");

        if (levelStr != null) {
            final Level level = Level.getLevel(levelStr);
            if (level != null) {
                logger.setLogLevel(level);
            }
        }
    }

    /**
     * Create copy of in to out stream.
     *
     * @param in Stream whose contents to copy.
     * @param out Output stream which get contents from in.
     * @throws java.io.IOException
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copy contents
        byte buf[] = new byte[8192];
        int numRead;

        while ((numRead = in.read(buf, 0, buf.length)) > 0) {

            out.write(buf, 0, numRead);
        } // end of while
    }

    /**
     * Copy properties to target properties
     *
     * @param from
     * @param to
     */
    public static void copyInto(Properties from, Properties to) {
        Iterator i = from.keySet().iterator();

        while (i.hasNext()) {
            final String key = (String) i.next();
            final String value = from.getProperty(key);

            to.setProperty(key, value);
        }
    }

    /**
     * Generate message digest of arbitrary file
     *
     * @param md5file
     * @return
     * @throws IOException
     */
    public static MessageDigest generateMessageDigest(File md5file) throws IOException {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {

            throw new IOException(ex.getMessage());
        }

        byte data[] = new byte[1024];

        InputStream is;
        int size;
        is = new FileInputStream(md5file);
        try {
            while ((size = is.read(data)) > -1) {
                md.update(data, 0, size);
            }
        } finally {
            is.close();

        }

        return md;
    }

    /**
     * What percentage 'value' is from 'total'. The result has no
     * decimal values.
     *
     * @param value The part to be shown as percent of total
     * @param total All items being 'tested' for what percent value is of it.
     * @return The rounded percentage.
     */
    public static int asPercentage(long value, long total) {
        float percentage;

        percentage = ((float) value / (float) total) * 100;
        return Math.round(percentage);
    }

    /**
     * What percentage 'value' is from 'total'. The result has no
     * decimal values.
     *
     * @param value The part to be shown as percent of total
     * @param total All items being 'tested' for what percent value is of it.
     * @return The rounded percentage. If the value would be too low
     * to get into 1% when rounded will return string "&lt; 1".
     */
    public static String asPercentageStr(long value, long total) {

        int result = asPercentage(value, total);

        if (result < 1) {
            return "< 1";
        } else {
            return String.valueOf(result);
        }
    }

    /**
     * @param preferval
     * @param minval
     * @param maxval
     * @return preferval as valid value which is at least minval and maxval at most.
     */
    public static int enforceValidRange(int preferval, int minval, int maxval) {
        if (preferval < minval) {
            preferval = minval;
        } else if (preferval > maxval) {
            preferval = maxval;
        }
        return preferval;
    }


    public static DateFormat getLongDateFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    }

    public static File getRestoreToFile(Fdata entry, ExtractOptions options) throws CreateDirFailedException {
        return getRestoreToFile(entry.getAbsoluteFileName(), options);
    }

    public static File getRestoreToFile(IndexRowEntry entry, ExtractOptions options) throws CreateDirFailedException {
        return getRestoreToFile(entry.getName(), options);
    }

    public static File getRestoreToFile(String path, ExtractOptions options) throws CreateDirFailedException {
        // Is the file really plugin to extract?
        File f;

        if (PluginUtil.isPluginPath(path)) {
            String ids[] = PluginUtil.splitPluginPath(path);
            Plugin2 plugin = (Plugin2) BackupCoreFactory.getContext().getPluginById(ids[0]);
            f = plugin.getRestoreFile(ids[1], path);
            path = f.getPath();
        }

        if (!options.original) {
            if (win32 || RenteRexGlobals.NETWARE) {
                // Replace ':' in path so that the drive becomes a folder name:
                // options.extractpath + "\" + "c:\windows\foo" (incorrecly)
                // -> options.extractpath + "\" + "c_\windows\foo" (correctly)
                path = path.replace(':', '_');
            }
            f = new File(path);

            File outdir;

            if (options.recurse) {
                outdir = new File(options.extractpath, f.getParent());

            } else {
                outdir = new File(options.extractpath);
            }

            if (hasParentReference(path)) {
                // The entry would leave the extract folder
                throw new CreateDirFailedException(outdir.getAbsolutePath(), outdir);
            }

            if (!outdir.mkdirs()) {
                // mkdirs() also returns false if the directory already exists
                if (!outdir.exists()) {

                    // Was certainly a fault.
                    throw new CreateDirFailedException(outdir.getAbsolutePath(), outdir);
                }
            }
            f = new File(outdir, f.getName());
        } else {
            f = new File(path);
            f.getParentFile().mkdirs();
        }

        return f;
    }

    private static boolean hasParentReference(String path) {
        StringTokenizer st = new StringTokenizer(path, "/" + File.separator);
        while (st.hasMoreTokens()) {
            if (st.nextToken().equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param rootpath
     * @return true if this is drive to display in volume list, otherwise false
     */
    public static boolean isDisplayableDrive(String rootpath) {
        if (win32) {
            if (!rootpath.endsWith(":\\")) {
                // Not a drive root
                return true;
            } else {
                // Actual root of Win32 volume

                switch (Win32FileNatives.nativeDriveType(rootpath)) {
                    case Win32FileNatives.DRIVE_REMOTE: // remote
                    case Win32FileNatives.DRIVE_CDROM: // CD-ROM
                        // Don't show
                        return false;
                    default:
                        // Try to display
                        return true;
                }
            }

        } else {
            // Default to try to display, not tested
            return true;
        }
    }

    /**
     * @return Is the user registered.
     *
     */
    public static boolean isRegisteredUser() {
        final Properties uconf = BackupCoreFactory.getAccountSettings();
        final String status = (String) uconf.get("userstatus");
        final boolean registered = (status != null && status.equals("registered"));

        return registered;
    }

    /**
     *
     * @return Should POPUP window of advert be displayed.
     */
    public static boolean isDisplayAdvert() {

        final Properties uconf = BackupCoreFactory.getAccountSettings();
        final String status = (String) uconf.get("displayadvert");
        final boolean dispads = (status == null ? false : status.equals("on"));

        return dispads;
    }

    /**
     * Obtain display advert URL.
     *
     * @return URL of advert, or the local back page if none is set.
     */
    public static String getDisplayAdvertUrl() {

        final Properties uconf = BackupCoreFactory.getAccountSettings();
        String advert = (String) uconf.get("adverturl");

        if (advert == null) {
            // Default when no advert URL is set.
            advert = "file:backpage.html";
        }


        return advert;
    }

    /**
     * Assert whether workstation OS is valid for DL.
     */
    public static boolean assertWorkstationOsForDL() {
        if (!win32) {
            // Default to true for any other but Win32.
            return true;
        }

        return true;
    }

    /**
     * Get service name.
     * <p>
     * The information is obtained from file <install_path>/service.properties
     * and 'service.name' property.
     * </p>
     *
     * @return If some error occurs will return default <code>A5Backup Service</code>.
     * Otherwise will return the service name from <code>service.properties</code> file.
     */
    public static String getServiceName() {
        final String defaultval = "A5Backup Service";

        final File serviceProperties = new File(Files.getInstallDir(), "service.properties");


        if (!serviceProperties.exists()) {
            // Default value
            return defaultval;
        }

        Properties props;
        try {
            props = loadProperties(serviceProperties);
        } catch (IOException ex) {
            // Default, but make log that error happened.
            log.error(ex);
            return defaultval;
        }

        final String value = props.getProperty("service.name");

        if (value != null) {
            return value;
        } else {
            return defaultval;
        }

    }


    public static void saveLockdownSettings(Properties props) throws IOException {
        saveProperties(props, Files.getFile(Files.LOCKDOWN_FILE), "These settings were auto-generated - DO NOT EDIT!");
    }

}// class
