/*
 * Parses the command line into one command, then either runs CLIWizard for configuration or calls
 * the backup service over XML-RPC on HTTPS with basic authentication. main fills the static host,
 * port, user and pass fields, and getRPC reads them, so every command method depends on parsing
 * having run first. Each command builds a fresh client, sends one named service call and prints
 * the reply. main turns success and each caught exception into a process exit code. Locale
 * resources and log4j are set up before any argument is handled.
 */
package com.jalvelio.backup5.service.cli;

import com.jalvelio.backup5.service.ServiceTask;
import com.jalvelio.locale.AppLocale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xmlrpc.AuthenticationFailed;
import org.apache.xmlrpc.DefaultTypeFactory;
import org.apache.xmlrpc.TypeFactory;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 *
 * A CLI based tool for configuring the backup service, conduct backups, restores
 * and remote management.   
 *
 */
public class Main
{
    /**
     * user and pass stay null until -u and -p are given; getRPC refuses to build a client without
     * both.
     */
    static String user;
    static String pass;
    static String host = "localhost";
    static String port = "9091";


    private static final XmlRpcClient getRPC() throws MalformedURLException
    {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());

        if (user != null && pass != null)
        {
            System.setProperty("javax.net.ssl.trustStore", new File("remotekeys").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD_PLACEHOLDER");
            System.setProperty(TypeFactory.class.getName(), DefaultTypeFactory.class.getName());

            XmlRpcClient client = new XmlRpcClient("https://" + Main.host + ":" + Main.port + "/RPC2");
            client.setBasicAuthentication(user, pass);
            return client;
        }
        else
        {
            // main catches this and prints the authentication failure message.
            throw new AuthenticationFailed("No user or password supplied");
        }
    }

    /**
     * Sends "service.cancelTask" with no parameters and prints a confirmation without reading the
     * reply.
     */
    private static final void cancel() throws MalformedURLException, XmlRpcException, IOException
    {
        XmlRpcClient client = getRPC();
        Vector params = new Vector();

        client.execute("service.cancelTask", params);
        System.out.println("Cancel request sent\n");
    }

    private static final void backup() throws MalformedURLException, XmlRpcException, IOException
    {
        XmlRpcClient client = getRPC();
        Vector params = new Vector();

        client.execute("service.startBackup", params);
        System.out.println("Backup request sent");
    }


    /**
     * Reads a status table whose counters are cast to Integer. The last message is printed in both
     * branches; progress figures are printed only when the task is not IDLE_TASK.
     */
    private static final void status() throws MalformedURLException, XmlRpcException, IOException
    {
        XmlRpcClient client = getRPC();
        Vector params = new Vector();

        Hashtable ret = (Hashtable) client.execute("service.getServiceStatusBean", params);

        int taskID = ((Integer) ret.get("taskID")).intValue();

        if (taskID == ServiceTask.IDLE_TASK)
        {
            System.out.println("Last message:" + ret.get("lastMessage"));
            System.out.println("Service is IDLE");
        }
        else
        {
            System.out.println("Last message:" + ret.get("lastMessage"));


            // Percent format for the default locale, so 0.25 prints as "25%".
            NumberFormat nf = NumberFormat.getPercentInstance();

            float overall = 0;
            int overallTotal = ((Integer) ret.get("taskMaximum")).intValue();
            int overallPos = ((Integer) ret.get("taskCurrentPos")).intValue();

            int currentTotal = ((Integer) ret.get("subTaskMaximum")).intValue();
            int currentPos = ((Integer) ret.get("subTaskCurrentPos")).intValue();

            // A zero total leaves the ratio at 0 instead of dividing by zero. Example: position 25
            // of 100 gives 0.25, printed as "Overall task 25% complete. [25/100]".
            if (overallTotal > 0) overall = (float) overallPos / overallTotal;
            System.out.println("Overall task " + nf.format(overall) + " complete. [" + overallPos + "/" + overallTotal + "]");

            float current = 0;
            if (currentTotal > 0) current = (float) currentPos / currentTotal;
            System.out.println("Current task " + nf.format(current) + " complete. [" + currentPos + "/" + currentTotal + "]");
        }
    }

    /**
     * Lists the service's backup dates in the order received. The printed index is the value -rd
     * expects, so [0] is the first date returned.
     */
    private static final void dates() throws MalformedURLException, XmlRpcException, IOException
    {
        XmlRpcClient client = getRPC();
        Vector params = new Vector();

        Vector dateList = (Vector) client.execute("service.getBackupDates", params);
        System.out.println("Use the number in [] when specifying a backup date index");
        for (int i = 0; i < dateList.size(); i++)
        {
            System.out.println("\t[" + i + "] " + dateList.get(i));
        }
    }

    /**
     * Fetches the date list again to map backupIdx to a Date. An out-of-range index raises an
     * IOException, which main prints as "Error: ...".
     */
    private static final void restore(int backupIdx, String extractPath, String filterPath, String filterExt, Date fromDate,
                                      boolean original, boolean compress, boolean overwrite)
        throws MalformedURLException, XmlRpcException, IOException
    {

        XmlRpcClient client = getRPC();
        Vector params = new Vector();

        Vector dateList = (Vector) client.execute("service.getBackupDates", params);

        Hashtable restoreSettings = new Hashtable();

        // the date thats sent is the GMT variant, the selected backup is always local
        if (backupIdx < 0 || backupIdx >= dateList.size())
        {
            throw new IOException("No backup available for the given date index, use the dates command to list them");
        }
        Date gmtBackupDate = (Date) dateList.get(backupIdx);
        // Subtracts the local zone offset at that instant. Example: in a zone at UTC+2, 12:00
        // becomes 10:00.
        gmtBackupDate = new Date(gmtBackupDate.getTime() - TimeZone.getDefault().getOffset(gmtBackupDate.getTime()));

        restoreSettings.put("date", gmtBackupDate);
        // The optional keys are added only when their option was given; the three boolean flags
        // are always sent.
        if (extractPath != null)
        {
            System.out.println("Files will be restored to " + extractPath);
            restoreSettings.put("extractpath", extractPath);
        }
        if (filterPath != null)
        {
            System.out.println("Files will be filtered by " + filterPath);
            restoreSettings.put("filterpath", filterPath);
        }
        if (filterExt != null) restoreSettings.put("filterext", filterExt);
        if (fromDate != null) restoreSettings.put("filterdate", fromDate);
        restoreSettings.put("original", new Boolean(original));
        restoreSettings.put("overwrite", new Boolean(overwrite));
        restoreSettings.put("compression", new Boolean(compress));

        System.out.println("Restoring from date " + dateList.get(backupIdx));

        // The settings table is the only parameter of "service.startRestore". The reply is not
        // read.
        params.add(restoreSettings);
        client.execute("service.startRestore", params);
    }

    private static final void configure(String what) throws IOException
    {
        // The presence of backup5.jar in the working directory is the check for the installation
        // directory; without it the process exits with code 6.
        if (!new File("backup5.jar").exists())
        {
            System.out.println("Please run configure commands from the installation directory");
            System.exit(6);
        }

        new CLIWizard().startWizard(what);
    }

    /**
     * Prints option syntax, notes and examples; main calls it before exiting on bad or missing
     * arguments.
     */
    public static final void usage()
    {
        System.out.println("Usage: cli -u user -p password {restore|dates|status|backup|cancel}");
        System.out.println("\t[-h host] [-pt port] [-rd restoredateidx] [-rp restorepath | -original]");
        System.out.println("\t[-fd filterdate] [-fp filterpath] [-fext filterext]");
        System.out.println("\t[-compression on|off] [-overwrite]");
        System.out.println("\nRun cli -configure {account|remote} to configure account or remote management");

        System.out.println("Note: Remote Management must be enabled and a username and password set\nfor any commands to work.");
        System.out.println("Note: -rp <restorepath> must be a absolute path and the service must have\nfull access rights to the directory.");
        System.out.println("Note: When restoring, the default policy is to skip existing files.");
        System.out.println("Specify -overwrite to overwrite existing files"); 

        System.out.println("\nExamples:");
        System.out.println("To start a backup on the local machine using the default port\n\tcli backup -u admin -p pass");
        System.out.println("To see the status of a currently running task in the backup service\n\tcli status -u admin -p pass");
        System.out.println("To see a list of available backup dates to restore from\n\tcli dates -u admin -p pass");
        System.out.println("To start a restore from the last backup made, extracting files to the default\n restore temporary directory\n\tcli restore -u admin -p pass");
        System.out.println("To restore from a different date, use the dates command to get a date index\n\tcli restore -u admin -p pass -rd 2");
        System.out.println("To restore all .XLS files starting with the path C:\\Documents and Settings and\nnewer than 1 April 2002\n\tcli restore -u admin -p pass -fd 04/01/2002 -fext .XLS -fp \"C:\\Documents and Settings\"");
        System.out.println("To cancel the current running task on a remote backup service running\non 192.168.20.99\n\tcli cancel -u admin -p pass -h 192.168.20.99");
    }

    public static void main(String[] args)
    {
        boolean _restore = false;
        boolean _backup = false;
        boolean _cancel = false;
        boolean _status = false;
        boolean _dates = false;

        boolean original = false;
        boolean compression = false;
        boolean overwrite = false;

        boolean command = false;
        boolean configure = false;

        String whatToConfigure = null;
        int restoreDateIdx = 0;
        String restorePath = null;
        String filterPath = null;
        String filterExt = null;
        Date filterDate = null;

        try
        {
            // If the default locale's files are missing, main returns without running any command.
            // It also returns on any other error during locale setup.
            AppLocale.DEFAULT_LOCALE.verifyFilesExist();
            boolean useDefaultLocale = false;

            try
            {
                // A missing file for the current locale switches to the default locale instead of
                // stopping.
                AppLocale.getCurrent().verifyFilesExist();
            }
            catch (FileNotFoundException e)
            {
                System.out.println("Resource file missing: " + e.getMessage() + ". Switching to" +
                                   " default locale.");
                useDefaultLocale = true;
            }

            if (useDefaultLocale)
            {
                AppLocale.setCurrent(AppLocale.DEFAULT_LOCALE);
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Resource file missing: " + e.getMessage());
            return;
        }
        catch (Throwable e)
        {
        	System.out.println("Error initialising locale resources.");
            return;
        }

        // No arguments prints usage and exits with code 2.
        if (args.length == 0)
        {
            usage();
            System.exit(2);
        }

        // log.properties is looked for in the working directory. Without it, log4j uses its basic
        // console setup at WARN level.
        File logConfig = new File(System.getProperty("user.dir")+File.separatorChar+"log.properties");
		if(logConfig.exists()){
            PropertyConfigurator.configure(logConfig.getAbsolutePath());
		}
		else
		{
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.WARN);
		}

		try
        {
            // Only the first command word is accepted; a later command word falls to the final
            // else and exits with code 2. Example: "cli backup status" exits at "status".
            // -configure also sets command, so no command word may follow it.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equals("restore") && command == false)
                {
                    _restore = true;
                    command = true;
                }
                else if (args[i].equals("backup") && command == false)
                {
                    _backup = true;
                    command = true;
                }
                else if (args[i].equals("cancel") && command == false)
                {
                    _cancel = true;
                    command = true;
                }
                else if (args[i].equals("status") && command == false)
                {
                    _status = true;
                    command = true;
                }
                else if (args[i].equals("dates") && command == false)
                {
                    _dates = true;
                    command = true;
                }
                else if (args[i].equals("-original"))
                {
                    original = true;
                }
                else if (args[i].equals("-overwrite"))
                {
                    overwrite = true;
                }
                else if (args[i].equals("-u"))
                {
                    // Options that take a value read args[++i]. A missing value throws
                    // ArrayIndexOutOfBoundsException, which leads to exit code 3.
                    user = args[++i];
                }
                else if (args[i].equals("-p"))
                {
                    pass = args[++i];
                }
                else if (args[i].equals("-pt"))
                {
                    port = args[++i];
                }
                else if (args[i].equals("-h"))
                {
                    host = args[++i];
                }
                else if (args[i].equals("-rd"))
                {
                    restoreDateIdx = Integer.parseInt(args[++i]);
                }
                else if (args[i].equals("-rp"))
                {
                    restorePath = args[++i];
                }
                else if (args[i].equals("-fp"))
                {
                    filterPath = args[++i];
                }
                else if (args[i].equals("-fext"))
                {
                    filterExt = args[++i];
                }
                else if (args[i].equals("-fd"))
                {
                    String date = args[++i];
                    try
                    {
                        // The date is read as month/day/year in local time, so "04/01/2002" is
                        // midnight on 1 April 2002. A parse failure exits with code 3.
                        filterDate = new SimpleDateFormat("MM/dd/yyyy").parse(date);
                    }
                    catch (Exception e)
                    {
                        System.out.println("Error: Unable to parse date:" + date);
                        System.exit(3);
                    }
                }
                else if (args[i].equals("-compression"))
                {
                    String val = args[++i];
                    // Only "on" or "off" is accepted; any other value prints usage and exits with
                    // code 2.
                    if (val.equals("on")) compression = true;
                    else if (val.equals("off")) compression = false;
                    else
                    {
                        usage();
                        System.exit(2);
                    }
                }
                else if (args[i].equals("-configure"))
                {
                    configure = true;
                    command = true;
                }
                else if (args[i].equals("account") && configure == true && whatToConfigure == null)
                {
                    whatToConfigure = "account";
                }
                else if (args[i].equals("remote") && configure == true && whatToConfigure == null)
                {
                    whatToConfigure = "remote";
                }
                else
                {
                    usage();
                    System.exit(2);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            usage();
            System.exit(3);
        }

        try
        {
            // At most one command flag can be set, so the order of these checks only picks between
            // configure and a single service command. Each successful path exits with code 0.
            if (configure)
            {
                if (whatToConfigure == null)
                {
                    usage();
                    System.exit(4);
                }
                else
                {
                    configure(whatToConfigure); 
                    System.exit(0);
                }
            }
            else if (_cancel)
            {
                cancel();
                System.exit(0);
            }
            else if (_backup)
            {
                backup();
                System.exit(0);
            }
            else if (_status)
            {
                status();
                System.exit(0);
            }
            else if (_dates)
            {
                dates();
                System.exit(0);
            }
            else if (_restore)
            {
                restore(restoreDateIdx, restorePath, filterPath, filterExt, filterDate, original, compression, overwrite);
                System.exit(0);
            }
            else
            {
                usage();
                System.exit(2);
            }
        }
        catch (XmlRpcException xmle)
        {
            System.out.println("Error: " + xmle.getMessage());
        }
        catch (AuthenticationFailed afe)
        {
            System.out.println("Error: Authentication failed, check username and password");
        }
        catch (IOException ioe)
        {
            // An IOException whose message contains "401" is reported as an authentication
            // failure.
            if (ioe.getMessage().indexOf("401") > -1) System.out.println("Error: Authentication failed, check username and password");
            else System.out.println("Error: " + ioe.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.exit(4);
    }

    /**
     * Returns true for every host name and session. getRPC makes it the default verifier for HTTPS
     * connections.
     */
    static class HostVerifier implements HostnameVerifier
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }

    static class PasswordField
    {
        /**
         * Prints msg on its own line, then reads one line from System.in as plain text through a
         * new buffered reader.
         */
        public final static String getPassword(InputStream in, String msg) throws IOException
        {
            System.out.println(msg);
            return new BufferedReader(new InputStreamReader(System.in)).readLine();

        }
    }

    /**
     * Overwrites console output with '*' while masking is true. masking is volatile, so a
     * stopMasking call from another thread ends the loop.
     */
    static class MaskingThread implements Runnable
    {
        private volatile boolean masking;
        private char echochar = '*';
        private volatile int nChars = 0;

        /**
         * Synchronized, so increments from different threads are not lost.
         */
        public synchronized void incNChars()
        {
            nChars++;
        }

        public synchronized int getNChars()
        {
            return nChars;
        }

        public void run()
        {
            Thread.currentThread().getPriority();
            // Runs at maximum thread priority while it keeps printing.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            masking = true;

            // keep overwriting the last typed character until stopped
            while (masking)
            {
                // Each pass prints a backspace followed by '*', replacing the last character
                // shown.
                System.out.print("\b*");
            }
        }

        public void stopMasking()
        {
            masking = false;
        }
    }

}
