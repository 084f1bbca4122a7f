/*
 * Reads and writes the connection settings as one Properties file that a Blowfish instance
 * encrypts as a whole under a key the caller supplies. saveConProperties stores the properties
 * into memory, encrypts the bytes and writes them to the connection file. loadConProperties reads
 * the file back, decrypts it with the same key and loads the result. The string constants are the
 * property names used in that file.
 */
package com.renterex.gui;

import com.jalvelio.crypto.Blowfish;
import com.jalvelio.util.IoUtils;
import com.renterex.shared.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConnectionDialog {

  public static final int    MIN_USER_LENGTH = 4;
  public static final int    MIN_PASS_LENGTH = 4;
  
  /**
   * Property names stored in the encrypted file; callers read and write entries under these keys.
   */
  static final String	CONN_PROP="dial";
  static final String	LAN_PROP="lan";
  static final String	DIALUP_PROP="Dialup";
  static final String	DIALUP_USER_PROP="user";
  static final String	DIALUP_PASS_PROP="pass";
  static final String	LB_USER_PROP="suser";
  static final String	LB_PASS_PROP="spass";
  static final String LB_KEY_PROP="skey";
  static final String   DIALUP_START_SCRIPT="startscript";
  static final String   DIALUP_STOP_SCRIPT="stopscript";
  
  static final String 	PROXY_BUTTON="PROXY_BUTTON";

  
  /**
   * Loads connection options from an encrypted props file.
   * @param key Key to decrypt the properties file.
   * @return A properties object containing the loaded properties.
   */  
  public static Properties loadConProperties(String key) {
    Properties p = new Properties();
    FileInputStream fis = null;
    try {
      Blowfish bf = new Blowfish();
      fis = new FileInputStream(Files.getFile(Files.CONNECTION_FILE));
      // The buffer is sized from available() and filled by a single read call.
      byte buf[] = new byte[fis.available()];
      fis.read(buf,0,buf.length);
      // Initialised with mode 0 here and mode 1 in saveConProperties; the key must match the one
      // used to save, or decryption or loading fails.
      bf.engineInit(0,key);
      byte clearbuf[] = bf.engineDoFinal(buf,0,buf.length);
      p.load(new ByteArrayInputStream(clearbuf));
      // The stream is also closed in the finally block; closing a FileInputStream a second time
      // has no effect.
      fis.close();
    } catch(FileNotFoundException fnfe) {
      // If the file does not exist yet, the defaults are the system user name and CONN_PROP set to
      // "on". Any other failure is printed, and the properties come back empty or only partly
      // loaded.
      p.setProperty(ConnectionDialog.LB_USER_PROP,System.getProperty("user.name"));
      p.setProperty(ConnectionDialog.CONN_PROP,"on");
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignored) {
        }
      }
    }
    return p;
  }
  
  
  /**
   * Saves the connection options to an encrypted props file.
   * @param p The Properties object to save.
   * @param key The key to encrypt the properties file with.
   */  
  public static void saveConProperties(Properties p,String key) {
    FileOutputStream fos = null;
    try {
      // The output file is opened, which truncates it, before encryption starts. If encryption
      // then throws, the file is left empty.
      fos = new FileOutputStream(Files.getFile(Files.CONNECTION_FILE));
      Blowfish bf = new Blowfish();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The header comment is written inside the plaintext, so it is encrypted along with the
      // properties.
      p.store(baos,"Connection settings");
      byte clearbuf[] = baos.toByteArray();
      bf.engineInit(1,key);		
      byte buf[] = bf.engineDoFinal(clearbuf,0,clearbuf.length);
      fos.write(buf,0,buf.length);
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      // Closes the output stream on every path, whether or not an exception occurred.
      IoUtils.close(fos);
    }		
  }
}
