/*
 * Holds process-wide flags and constants, derives the version string and build number once in a
 * static initializer, and lazily fills a cache of application properties on the first lookup.
 * getProperty is synchronized, so only one thread fills the cache. Later calls read the same
 * Properties object, so values such as the service pack version are not read again.
 */
package com.renterex.shared;

import java.io.File;
import java.util.Properties;

public class RenteRexGlobals {

   public static boolean useSQLDB = true;

   public static final boolean serverEd = true;

   //
   // versioning
   //
   private static final String MAJOR_VERSION = " V5";

   public static final String APPVERSION;

   public static final String BUILD;

   public static final boolean NETWARE = System.getProperty("os.name").toLowerCase().startsWith("netware");

   public static final String copyrightYearRange = "1999-2008";

   public static final boolean showMyDocs = false;

   private static final String sebuildstr = "@sebuild:2008@";
   private static final String dlbuildstr = "@dlbuild:1003@";



   private static final String JOB = "If you can read this, you have successfully decompiled the code. Shame on you.";
   public static final String FILE_NAME_ENCODING = "UTF-8";
   public static final String DEFAULT_ENCODING = "UTF-8";

   // Derive the version and build number from the number in the build string
   static {
      String buildStr = sebuildstr;
      // The characters from index 9 up to the trailing marker hold the number. For
      // "@sebuild:2008@" that is 2008, giving build 8, minor (2008 - 8) / 1000 = 2 and major 0, so
      // APPVERSION becomes " V5.0.2" and BUILD becomes "8".
      int buildNum = Integer.parseInt(buildStr.substring(9, buildStr.length() - 1));
      int build = buildNum % 1000;
      int minor = (buildNum % 10000 - build) / 1000;
      int major = buildNum / 10000;
      APPVERSION = MAJOR_VERSION + "." + major + "." + minor;
      BUILD = Integer.toString(build);
   }


   private RenteRexGlobals(){}
   /**
    * Created on the first getProperty call and never reset, so every later change to the sources
    * it reads is not seen.
    */
   private static Properties systemProperties;
   public static synchronized String getProperty(String key){
      if(systemProperties==null){
         systemProperties = new Properties();
         systemProperties.setProperty("app.version", APPVERSION);
         systemProperties.setProperty("app.build.number", BUILD);
         systemProperties.setProperty("app.installdir", System.getProperty("user.dir"));

         if(serverEd) {
            systemProperties.setProperty("app.se", "true");
         } else {
            systemProperties.setProperty("app.se", "false");
         }

         // Windows differences
         if(BackupUtils.win32) {
            String doc = "My Documents";
            // An osName containing "Vista" or "(unknown)" switches the folder name from "My
            // Documents" to "Documents".
            if(BackupUtils.osName.indexOf("Vista")>-1 || BackupUtils.osName.indexOf("(unknown)")>-1){
               doc = "Documents";
            }
            System.out.println("user.home = " + System.getProperty("user.home"));

            systemProperties.setProperty("user.docs.path", System.getProperty("user.home")
                  + File.separator + doc);
            systemProperties.setProperty("user.docs.folder", doc);
         } else {
            // Outside Windows the docs path is the home directory itself.
            systemProperties.setProperty("user.docs.path", System.getProperty("user.home"));
            systemProperties.setProperty("user.docs.folder", System.getProperty("user.name"));
         }

         // Brand and service pack share one try block, so a failure reading the brand also skips
         // the service pack. Any exception leaves those keys unset, and lookups for them return
         // null. If sp.properties loads but lacks "version", the value is "0".
         try {
            String brand = BackupUtils.getLbMessages().getString("BRAND");
            systemProperties.setProperty("app.brand", brand);

            Properties sp = BackupUtils.loadProperties(new File(System.getProperty("user.dir")
                  + File.separatorChar + "sp.properties"));
            systemProperties.setProperty("app.servicepack", sp.getProperty("version", "0"));
         }catch(Exception ignore) {
         }
      }
      return systemProperties.getProperty(key);
   }

   public static void main(String[] args){
      System.out.println("App version is " + RenteRexGlobals.APPVERSION);
      System.out.println("Build number is " + RenteRexGlobals.BUILD);
   }
}
