/*
 * Runs interactive console prompts that write either the backup account settings or the
 * remote-management settings, as chosen by the argument to startWizard. startWizard must run
 * first, because it fills the settings and reader fields that every prompt helper and
 * configureRemote read. The account path loads the defaults file and prompts for server, group and
 * account fields. It saves both property sets, then runs a single create or verify command through
 * SimpleLbpCommand and turns its error code into an exit status. The remote path stores a port, a
 * user and an MD5 hex hash of the password in user settings, then saves them. Each validating
 * prompt helper loops until its input passes.
 */
package com.jalvelio.backup5.service.cli;

import com.jalvelio.net.Server;
import com.jalvelio.util.HexConvert;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.NullLogger;
import com.renterex.fileutils.PropertiesWrapper;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Properties;
import java.util.ResourceBundle;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.LbpRequest;
import org.renterex.lbp.PasswordRequestor;

/**
 * A prompty style first time configuration tool for the CLI tool
 *
 */
public class CLIWizard
{
    /**
     * Loaded in startWizard; configureRemote reads and writes it and saves it through
     * BackupCoreFactory.saveUserSettings.
     */
    private UserSettings settings;
    /**
     * One buffered reader on System.in, shared by all prompts so buffered input is not split
     * across readers.
     */
    private BufferedReader reader;
    /**
     * Only assigned in configureAccount, so it is null on the remote path.
     */
    private ResourceBundle messages;

    /**
     * Any value other than "account" or "remote" loads settings and opens the reader, then does
     * nothing else.
     */
    public void startWizard(String what) throws IOException
    {
        settings = BackupCoreFactory.getUserSettings();
        reader = new BufferedReader(new InputStreamReader(System.in));

        if (what.equals("account")) configureAccount();
        else if (what.equals("remote")) configureRemote();
    }

    /**
     * Prints the prompt, with a non-empty default shown in brackets, and reads one line. A blank
     * or whitespace-only line yields def, echoed back. Other input is returned untrimmed, so " x "
     * comes back as " x ".
     */
    private String getField(String prompt, String def) throws IOException
    {
        System.out.print(prompt);
        if (def != null && def.length() > 0) System.out.println(" [" + def + "]:");
        else System.out.println(":");
        String line = reader.readLine();

        // Example: def "443" and the user presses Enter; "443" is printed and returned. With a
        // null def, null is returned.
        if (line.trim().length() == 0)
        {
            System.out.println(def);
            return def;
        }

        return line;
    }

    /**
     * Returns the accepted text rather than an int, because callers store it as a string. The
     * default is passed as text and always parses, so pressing Enter ends the loop at once. Input
     * "abc" prints "Invalid number:abc" and asks again.
     */
    private String getIntField(String prompt, int def) throws IOException
    {
        boolean valid = false;
        String val;

        do
        {
            val = getField(prompt, Integer.toString(def));

            try
            {
                Integer.parseInt(val);
                valid = true;
            }
            catch (NumberFormatException e)
            {
                System.out.println("Invalid number:" + val);            
            }

        }
        while (!valid);
        
        return val;
    }

    /**
     * There is no default and the input is echoed as typed. The length check uses the trimmed text
     * and must fall within 4 to 255 inclusive, yet the untrimmed line is returned. "  ab  " trims
     * to 2 characters and is rejected.
     */
    private String getAccountPassword(String prompt) throws IOException
    {
        boolean valid = false;
        String pass;

        do
        {
            System.out.print(prompt);
            pass = reader.readLine();
            
            if (pass.trim().length()<4)
            {
                System.out.println("Password to short");
            }
            else if (pass.trim().length()>255)
            {
                System.out.println("Password to long");
            }
            else
            {
                valid = true;
            }
        }
        while (!valid);

        return pass;
    }

    /**
     * Needs at least 8 non-blank characters after trimming and has no upper bound. The untrimmed
     * line is returned.
     */
    private String getAccountKey(String prompt) throws IOException
    {
        boolean valid = false;
        String pass = null;

        do
        {
            System.out.print(prompt);
            pass = reader.readLine();

            if (pass.trim().length() < 8)
            {
                System.out.println("Key to short");
            }
            else
            {
                valid = true;
            }

        } while (!valid);

        return pass;

    }

    /**
     * The trimmed length must be 3 to 30. Every character of the untrimmed name is then scanned,
     * so an accepted name keeps any leading or trailing spaces.
     */
    private String getAccountName(String prompt, String def) throws IOException
    {
        String name;
        boolean valid = false;

        do
        {
            name = getField(prompt, def);

            if (name.trim().length() < 3)
            {
                System.out.println("Account name to short");
            }
            else if (name.trim().length() > 30)
            {
                System.out.println("Account name to long");
            }
            else
            {
                int i;
                // loop to test each character in login name
                for (i = 0; i < name.length(); i++)
                {
                    // A character that is not a letter or digit is still allowed if it is '@',
                    // '.', space, '_' or '-'. Any other character stops the scan with i pointing
                    // at it.
                    if (!Character.isLetterOrDigit(name.charAt(i)) || name.charAt(i) == '&' || name.charAt(i) == '*' || name.charAt(i) == '/' ||
                            name.charAt(i) == '\\')
                    {
                        if (name.charAt(i) != '@'
                            && name.charAt(i) != '.'
                            && name.charAt(i) != ' '
                            && name.charAt(i) != '_'
                            && name.charAt(i) != '-')
                        {
                            break;
                        }
                    }
                }

                // i reaches the length only when no character caused a break. Example: "bob#1"
                // breaks at i=3 and reports '#'.
                if (i == name.length())
                {
                    valid = true;
                }
                else
                {
                    System.out.println("Account name contains invalid character:" + name.charAt(i));
                }
            }

        } while (!valid);

        return name;
    }

    private void configureAccount() throws IOException
    {
        // Called before any account or defaults settings are read in this method.
        BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");

        messages = BackupUtils.getLbMessages();
        // The defaults are loaded as p and saved back as p at the end. pw wraps p, so the
        // SSL_SERVER, GROUP_NAME and CREATE_KEY values set through pw are part of what gets saved.
        Properties p = BackupUtils.loadProperties(Files.getFile(Files.DEFAULTS_FILE));
        PropertiesWrapper pw = new PropertiesWrapper(p);
        
        Properties up = BackupCoreFactory.getAccountSettings();
        PropertiesWrapper accountSettings = new PropertiesWrapper(up);

        System.out.println("Please provide backup server settings");

        String def_server = pw.getString("SSL_SERVER", null);
        
        String host, port;
        Server s;
        // With no stored server, the prompts show an empty host and port 443. Otherwise the Server
        // is built from the stored string, which this method writes back in "host:port" form.
        if (def_server == null || def_server.trim().length() == 0)
        {
            s = new Server("", 443);
        }
        else
        {
            s = new Server(def_server);
        }

        host = getField("Backup server address", s.getName());
        port = getIntField("Backup server port", s.getPort());
        
        String grpName = getField("Group name", pw.getString("GROUP_NAME", ""));
        String grpKey = getField("Group create key", pw.getString("CREATE_KEY", ""));
        
        System.out.println("Please provide account settings");
        String accountName = getAccountName("Account name", accountSettings.getString("suser", ""));

        String accountPassword = getAccountPassword("Password: ");

        String key = getAccountKey("Key: ");

        // "lan" is forced to "on" whatever its earlier value.
        accountSettings.setString("suser", accountName);
        accountSettings.setString("skey", key);
        accountSettings.setString("spass", accountPassword);
        accountSettings.setString("lan", "on");

        pw.setString("SSL_SERVER", host + ":" + port);
        pw.setString("GROUP_NAME", grpName);
        pw.setString("CREATE_KEY", grpKey);

        // The answer is read before saving, and both saves run whatever the answer is. The entered
        // values therefore persist even if the server command below fails.
        System.out.println("Create a new account?(y/n)");
        String choice = reader.readLine();

        BackupCoreFactory.saveAccountSettings();
        BackupUtils.saveProperties(p, Files.getFile(Files.DEFAULTS_FILE), "CLI configured");

        LbpRequest req = null;
        SimpleLbpCommand cmd = null;

        // Only "y" or "Y" creates an account. Any other answer, including "yes", verifies the
        // existing one.
        if (choice.toLowerCase().equals("y"))
        {
            System.out.println("Creating new account...");
            cmd = new SimpleLbpCommand(ClientThread.NEW_GROUPUSER_COMMAND, null);
            req = new CreateRequest(new PasswordRequestorImpl(accountPassword));
        }
        else
        {
            System.out.println("Reconnecting to account " + accountName + " ...");
            // request that only validates the existing account
            req = new LbpRequest(new PasswordRequestorImpl(accountPassword)) {
    			public int getRequestGroupID() { return LbpRequest.VERIFY_REQUEST; }
            };
            cmd = new SimpleLbpCommand(ClientThread.VERIFY_USER_COMMAND, null);
        }

        // The application descriptor is set before doTask, with an empty list and the localized
        // product name followed by the version.
        BackupCoreFactory.setAppDescriptor(BackupUtils.getAppDescriptor(Collections.EMPTY_LIST, messages.getString("B_5_NAME") + RenteRexGlobals.APPVERSION));
        cmd.setRequest(req);
        // Sends all command log output to the console; errors show the exception message after the
        // text.
        cmd.setLogger(new NullLogger() {
            public void prlog(String str)
            {
                System.out.println(str);
            }

            public void logInfo(String str)
            {
                prlog(str);
            }

            public void prlogErr(String str)
            {
                prlog(str);
            }

            public void logError(String str, Throwable e)
            {
                if (e != null) System.out.println(str + ": " + e.getMessage());
                else System.out.println(str);

            }

            public void logError(String str)
            {
                logError(str, null);
            }
        });

        // getError is read right after doTask returns, so the command is treated as finished at
        // that point.
        cmd.doTask();
        
        int error = cmd.getError();
        // Exit codes: 8 for a dial-up error, 10 for a login error or wrong password, 11 for any
        // other error. An existing user name restarts the whole wizard instead.
        if (error != 0)
        {
            if (cmd.dialupError())
            {
                System.out.println(messages.getString("S_W_check_your_telephone"));
                System.exit(8);
            }
            else if (error == AbstractBackupClient.USER_NAME_EXISTS)
            {
                System.out.println(messages.getString("S_W_select_new_username"));
                // The recursive call reloads the defaults file, so its prompts now show the values
                // just saved.
                configureAccount();
            }
            else if (error == AbstractBackupClient.LOGIN_ERROR || error == AbstractBackupClient.WRONG_PASSWORD)
            {
                System.out.println("Authentication error");
                System.exit(10);
            }
            else
            {
                System.exit(11);
            }
        }
        else
        {
        	System.out.println("Account setup completed");
        }
    }

    /**
     * Hashes the bytes of str in the platform default charset with MD5 and hex-encodes the result.
     * The 16-byte digest gives a 32-character string. If MD5 is unavailable the process exits with
     * code 5.
     */
    private String getHash(String str)
    {
        MessageDigest dig = null;
        try
        {
           dig = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            // should not happen
            System.out.println("Could not get MD5 message digest implementation");
            System.exit(5);
        }
        
        char[] hash = new char[dig.getDigestLength()*2];
        HexConvert.BinToHex(dig.digest(str.getBytes()), hash);

        return new String(hash);
    }

    private String[] getUsernameAndPassword(BufferedReader reader, String msg) throws IOException
    {
        // The user name defaults to "admin". The password is read by Main.PasswordField, which
        // prints the prompt and reads one plain line.
        String user = getField(msg, "admin");
        String pass = new String(Main.PasswordField.getPassword(System.in, "Password: "));

        return new String[] {user, pass};
    }

    private void configureRemote() throws IOException
    {
        // The default is "y", so pressing Enter enables remote management.
        String yes = getField("Enable remote management?(y/n)", "y");

        if (yes.toLowerCase().equals("y"))
        {
            String usernameAndPassword[] = getUsernameAndPassword(reader, "Remote management user");
            // The default 9091 matches the port Main uses when -pt is not given.
            String port = getIntField("Port", 9091);

            settings.setString("service.rpc-server.port", port);
            settings.setBoolean("service.rpc-server.bindall", true);
            settings.setString("service.rpc-server.user", usernameAndPassword[0]);
            // Only the MD5 hex hash of the password is stored, not the typed text.
            settings.setString("service.rpc-server.pass", getHash(usernameAndPassword[1]));
            settings.setBoolean("service.rpc-server.start", true);

            BackupCoreFactory.saveUserSettings();
            System.out.println("Remote management enabled");
            System.out.println("You need to restart the service for settings to take effect");
        }
        else
        {
            // Settings are saved only when remote management was enabled before; otherwise nothing
            // is written.
            if (settings.getBoolean("service.rpc-server.start", false))
            {
                settings.setBoolean("service.rpc-server.start", false);
                BackupCoreFactory.saveUserSettings();
                System.out.println("Remote management disabled");
                System.out.println("You need to restart the service for settings to take effect");
            }
            else
            {
                System.out.println("Remote management disabled");
            }
        }

    }

    /**
     * Holds the password typed in the wizard and returns it to the create or verify request it is
     * passed to.
     */
    private static class PasswordRequestorImpl implements PasswordRequestor
    {
       private String password;

        PasswordRequestorImpl(String password)
        {
            this.password = password;
        }

        public String getPassword()
        {
            return password;
        }
    }
}
