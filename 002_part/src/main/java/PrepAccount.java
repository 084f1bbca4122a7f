/*
 * Command-line setup tool that prepares a backup agent installation and registers its account.
 * main parses flags, may unpack a patch zip into the working directory and write a default file
 * selection, and replaces the .host, .user and .random placeholders. It then calls
 * configureAccount, which stores the account and server settings and runs one LBP command.
 * Messages go to the shared static logger, which main must create before anything else. main
 * reports its outcome through System.exit codes that tell the caller which step failed.
 */
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.dialup.JRas;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DefaultSetup;
import com.renterex.fileutils.Level;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.PropertiesWrapper;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.LbpRequest;
import org.renterex.lbp.PasswordRequestor;

public class PrepAccount
{
  /**
   * Assigned once at the start of main. configureAccount hands it to the LBP command, so it must
   * be set before that call.
   */
  private static Logger logger;

  /**
   * Writes the settings, then runs either a create-group-user command (isRestore false) or a
   * verify-user command (isRestore true), both carrying the given password. It returns normally
   * only when the command reports error 0; any other result ends the process here.
   */
  private static void configureAccount(String nameServer, String groupName, String createKey, String accountName,
      String password, String key, boolean isRestore) throws IOException
  {
    BackupCoreFactory.setDBPassword("DB_PASSWORD_PLACEHOLDER");
    ResourceBundle bundle = ResourceBundle.getBundle("com.renterex.LbResource");
    Properties nameServerProps = BackupUtils.loadProperties(Files.getFile(Files.DEFAULTS_FILE));
    PropertiesWrapper nameServerPropsWrapper = new PropertiesWrapper(nameServerProps);
    Properties accountProps = BackupCoreFactory.getAccountSettings();
    PropertiesWrapper propertiesWrapper = new PropertiesWrapper(accountProps);
    // A null server, group or create key falls back to the value already in the defaults file, and
    // that same value is written back below.
    if (nameServer == null)
      nameServer = nameServerPropsWrapper.getString("SSL_SERVER", null);
    if (groupName == null) 
      groupName = nameServerPropsWrapper.getString("GROUP_NAME", null);
    if (createKey == null)
      createKey = nameServerPropsWrapper.getString("CREATE_KEY", null);
    propertiesWrapper.setString("suser", accountName);
    propertiesWrapper.setString("skey", key);
    propertiesWrapper.setString("spass", password);
    propertiesWrapper.setString("lan", "on");
    nameServerPropsWrapper.setString("SSL_SERVER", nameServer);
    nameServerPropsWrapper.setString("GROUP_NAME", groupName);
    nameServerPropsWrapper.setString("CREATE_KEY", createKey);
    // Both property sets are saved before the request runs, so the new account values stay on disk
    // even when the request later fails.
    BackupCoreFactory.saveAccountSettings();
    BackupUtils.saveProperties(nameServerProps, Files.getFile(Files.DEFAULTS_FILE), "CLI configured");
    LbpRequest lbpRequest = null;
    SimpleLbpCommand lbpCommand = null;
    if (!isRestore)
    {
      lbpCommand = new SimpleLbpCommand(ClientThread.NEW_GROUPUSER_COMMAND, null);
      lbpRequest = new CreateRequest(new PasswordRequestorImpl(password));
    } else
    {
      // The verify path needs no dedicated request class: an anonymous LbpRequest only reports
      // VERIFY_REQUEST as its group ID.
      lbpRequest = new LbpRequest(new PasswordRequestorImpl(password))
      {
        public int getRequestGroupID()
        {
          return VERIFY_REQUEST;
        }
      };
      lbpCommand = new SimpleLbpCommand(ClientThread.VERIFY_USER_COMMAND, null);
    }
    // The application descriptor is set before doTask, so it is in place when the request runs.
    BackupCoreFactory.setAppDescriptor(BackupUtils.getAppDescriptor(Collections.EMPTY_LIST, bundle.getString("B_5_NAME")
        + " V5.0.0"));
    lbpCommand.setRequest(lbpRequest);
    lbpCommand.setLogger(logger);
    lbpCommand.doTask();
    int errResult = lbpCommand.getError();
    // map the request error to the process exit code
    if (errResult != 0)
    {
      // The dial-up check comes first, so a dial-up failure exits with 8 whatever error code the
      // command holds. 9 means the user name exists, 10 a login or password error, and 11 any
      // other error.
      if (lbpCommand.dialupError())
        System.exit(8);
      else if (errResult == AbstractBackupClient.USER_NAME_EXISTS)
        System.exit(9);
      else if (errResult == AbstractBackupClient.LOGIN_ERROR || errResult == AbstractBackupClient.WRONG_PASSWORD)
        System.exit(10);
      else
        System.exit(11);
    }
  }

  /**
   * Reached for bad or missing arguments and for a NullPointerException from configureAccount. It
   * always ends the process with exit code 3.
   */
  private static void usage()
  {
    System.out.println("Usage:");
    System.out
        .println("PrepAccount -ns <nameserver:port> -g <group> -c <createkey> -an <accountname> -p <password> -k <key> [ -zip <path to patch zip file>] [-defaultselection]");
    System.out.println("Specify .random for the password or key to have a random password or key generated.");
    System.out.println("Specify .host for the account name to use the host name as account name.");
    System.out.println("Specify .user for the account name to use the current logged in user name as account name.");
    System.out.println("PrepAccount must be run in the backup agent installation directory");
    System.exit(3);
  }

  /**
   * Generates a random string of characters from the 52 code points starting at 'A'
   * 
   * @param length
   *          length of the random string
   * @return generated string
   */
  private static String getRandomString(int length) throws GeneralSecurityException
  {
    SecureRandom randomGen = SecureRandom.getInstance("SHA1PRNG");
    StringBuffer randomStr = new StringBuffer(length);
    for (int i = 0; i < length; i++)
    {
      // nextInt(52) yields 0 to 51, so 0 maps to 'A' and 51 to 't'. Some characters between the
      // two cases are therefore possible.
      randomStr.append((char) (randomGen.nextInt(52) + 'A'));
    }
    return randomStr.toString();
  }

  /**
   * Writes every entry of the zip below targetDirectory, keeping the paths stored in the entries.
   * Existing files are replaced. All streams and the zip are closed in finally blocks, even when a
   * copy fails.
   */
  private static void extractZip(File targetDirectory, File zip) throws java.io.IOException
  {
    ZipFile zipFile = new ZipFile(zip);
    try
    {
      Enumeration all = zipFile.entries();

      byte[] b = new byte[1024 * 4];

      while (all.hasMoreElements())
      {
        ZipEntry ze = (ZipEntry) all.nextElement();
        if (ze.isDirectory())
        {
          File newDirectory = new File(targetDirectory, ze.getName());
          newDirectory.mkdirs();
        } else
        {
          InputStream is = zipFile.getInputStream(ze);
          try
          {
            File newFile = new File(targetDirectory, ze.getName());

            String newFileName = newFile.getName().toLowerCase();
            // executables in use cannot be deleted, so move them aside
            if (newFileName.endsWith(".exe") || newFileName.endsWith(".dll"))
            {
              // If a file of this name cannot be deleted, it is renamed to name.bak after any
              // older .bak is removed. The new copy can then be written under the original name.
              if (!newFile.delete())
              {
                File bakName = new File(targetDirectory, newFile.getName() + ".bak");
                bakName.delete();
                newFile.renameTo(bakName);
              }
            }
            if (newFile.exists())
              newFile.delete();
            // Parent directories are created here because a file entry may come before its
            // directory entry, or have none at all.
            newFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(newFile);
            try
            {
              int len;
              // Copies through the shared 4 KB buffer until read returns -1. A zero-length read
              // just writes nothing and loops.
              while ((len = is.read(b, 0, b.length)) > -1)
              {
                fos.write(b, 0, len);
              }
            } finally
            {
              fos.close();
            }
          } finally
          {
            is.close();
          }
        }
      }
    } finally
    {
      zipFile.close();
    }
  }

  /**
   * Builds the default selection set with the default filters from a local filter manager, in a
   * foreground context. It saves the set to the default set file.
   */
  private static void applySelection() throws IOException
  {
    JRas.isAvailable();
    BackupCoreFactory.setContext(new FrameworkContext(FrameworkContext.FOREGROUND_CONTEXT));
    FilterManagerLocal filterManager = FilterManager.createLocal();
    SelectionFileSet selectionSet = SelectionFileSet.getSelectionSet(null, filterManager);
    DefaultSetup.setDefaultFilters(selectionSet, filterManager);
    File selectionFile = Files.getFile(Files.DEFAULT_SET_FILE);
    BackupUtils.saveSelectionFileSet(selectionFile, selectionSet);
  }

  public static void main(String[] args)
  {
    String nameServer = null;
    String groupName = null;
    String createKey = null;
    String accountName = null;
    String password = null;
    String key = null;
    String zipPath = null;
    try
    {
      // install.log is opened in the working directory. If it cannot be created, the process exits
      // with 4 before any argument is read.
      logger = new InstallLogger();
    } catch (IOException e1)
    {
      e1.printStackTrace();
      System.exit(4);
    }
    boolean defaultSelection = false;
    try
    {
    // Each value flag consumes the next argument. A flag at the end with no value throws
    // ArrayIndexOutOfBoundsException and shows usage. Unknown arguments are ignored.
    for (int c = 0; c < args.length; c++)
    {
      if (args[c].equals("-ns"))
        nameServer = args[++c];
      else if (args[c].equals("-g"))
        groupName = args[++c];
      else if (args[c].equals("-c"))
        createKey = args[++c];
      else if (args[c].equals("-an"))
        accountName = args[++c];
      else if (args[c].equals("-p"))
        password = args[++c];
      else if (args[c].equals("-k"))
        key = args[++c];
      else if (args[c].equals("-zip"))
        zipPath = args[++c];
      else if (args[c].equals("-defaultselection"))
        defaultSelection = true;
    }
    } catch (ArrayIndexOutOfBoundsException e)
    {
      usage();
    }
    if (accountName == null || key == null || password == null)
    {
      logger.logError("Missing parameters");
      // Only the first missing item is logged. For example, with both key and password absent,
      // only "Key not specified" appears.
      if (accountName == null)
        logger.logError("Account name not specified");
      else if (key == null)
        logger.logError("Key not specified");
      else if (password == null)
        logger.logError("Password not specified");
      usage();
    }
    if (zipPath != null)
    {
      File zipFile = new File(zipPath);
      if (zipFile.exists())
      {
        try
        {
          // Extracts into user.dir, which is why the tool must run in the agent installation
          // directory. Any failure exits with 4.
          extractZip(new File(System.getProperty("user.dir")), zipFile);
        } catch (Exception e)
        {
          e.printStackTrace();
          logger.logError(zipPath + " not found");
          System.exit(4);
        }
      } else
      {
        System.out.println(zipPath + " not found");
        logger.logError(zipPath + " not found");
        System.exit(4);
      }
    }
    // A selection failure is only logged; account setup still goes ahead.
    if (defaultSelection)
    {
      try
      {
        applySelection();
      } catch (Exception e)
      {
        e.printStackTrace();
        logger.logError("Could not apply default selection");
      }
    }
    // Placeholders are resolved after the zip and the selection steps, and before configureAccount
    // sees the values.
    if (accountName.equals(".host"))
    {
      try
      {
        accountName = InetAddress.getLocalHost().getHostName();
      } catch (IOException e)
      {
        logger.logError("Could not get host name", e);
        System.exit(4);
      }
    }
    if (accountName.equals(".user"))
    {
      accountName = System.getProperty("user.name");
    }
    try
    {
      // A random key is 10 characters and a random password 6. A missing SHA1PRNG algorithm exits
      // with 4.
      if (key.equals(".random"))
        key = getRandomString(10);
      if (password.equals(".random"))
        password = getRandomString(6);
    } catch (GeneralSecurityException e1)
    {
      e1.printStackTrace();
      System.exit(4);
    }
    try
    {
      // main always passes false, so it always takes the create path. Exit 0 only follows a normal
      // return. An IOException gives 2, a NullPointerException gives usage's 3, and other
      // exceptions fall through to exit 1.
      configureAccount(nameServer, groupName, createKey, accountName, password, key, false);
      System.exit(0);
    } catch (IOException ioe)
    {
      System.out.println(ioe.getMessage());
      System.exit(2);
    } catch (NullPointerException ne)
    {
      usage();
    } catch (Exception e)
    {
      System.out.println(e.getMessage());
    }
    System.exit(1);
  }

  /**
   * Hands the request the password fixed at construction, which is the final password after
   * .random has been resolved.
   */
  private static class PasswordRequestorImpl implements PasswordRequestor
  {
    private String password;

    PasswordRequestorImpl(String passvar)
    {
      password = passvar;
    }

    public String getPassword()
    {
      return password;
    }
  }

  /**
   * Writes only error and info messages to install.log, one per line, and prints the prlog
   * variants to standard output. All other levels are dropped.
   */
  private static class InstallLogger implements Logger
  {
    private Level level;
    /**
     * Buffered writer over install.log. The file is truncated when the logger is created.
     */
    private PrintWriter writer;

    public InstallLogger() throws IOException
    {
      level = Level.INFO;
      writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File("install.log")))));
    }

    public void log(Level loglevel, String message)
    {
    }

    public void log(Level loglevel, String message, Throwable throwable)
    {
    }

    public void logDebug(String message)
    {
    }

    public void logError(String message)
    {
      logError(message, null);
    }

    public void logError(String message, Throwable throwable)
    {
      if (throwable != null)
        writer.println(message + ": " + throwable.getMessage());
      else
        writer.println(message);
      // Flushed on every message because the process ends through System.exit, which does not
      // flush this writer.
      flush();
    }

    public void logFine(String message)
    {
    }

    public void logInfo(String message)
    {
      // Info messages are written in the same plain form as errors.
      logError(message);
    }

    public void logMessage(String message)
    {
    }

    public void close() throws IOException
    {
      writer.close();
    }

    public void logWarning(String message)
    {
    }
    
    public void logFatal(String message){
      
    }
    
    public void logFatal(String message, Throwable throwable){
      
    }

    /**
     * Goes to the console, not install.log, and the error and warning variants share this output.
     */
    public void prlog(String message)
    {
      System.out.println(message);
    }

    public void prlogErr(String message)
    {
      prlog(message);
    }

    public void prlogWarn(String message)
    {
      prlog(message);
    }

    public void flush()
    {
      writer.flush();
    }

    /**
     * setLogLevel changes only this field. The is...Enabled answers are fixed and ignore it.
     */
    public Level getLogLevel()
    {
      return level;
    }

    public boolean isDebugEnabled()
    {
      return false;
    }

    public boolean isFineEnabled()
    {
      return false;
    }

    public boolean isInfoEnabled()
    {
      return true;
    }

    public boolean isWarnEnabled()
    {
      return true;
    }

    public boolean isErrorEnabled()
    {
      return true;
    }

    public boolean isFatalEnabled()
    {
      return true;
    }    

    public void setLogLevel(Level level)
    {
      this.level = level;
    }
  }
}
