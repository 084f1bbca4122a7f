package com.renterex.shared;

import com.jalvelio.util.AntPathMatcher;
import com.jalvelio.util.XmlUtil;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.filters.Filter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Stores the profiled selections.
 */
public class ProfiledSelections {

   private static Logger log = Logger.getLogger(ProfiledSelections.class);

   private static ProfiledSelections instance;

   private Pattern winEnvVarPattern = Pattern.compile("%[\\w]+%");
   private Pattern unixEnvVarPattern = Pattern.compile("\\$[\\w]+\\b");

   public static final String INCLUSIONS_FILTERS_KEY = "inclusions.filters";
   public static final String INCLUSIONS_KEY = "inclusions";
   public static final String EXCLUSIONS_KEY = "exclusions";
   public static final String EXCLUDEDATE_KEY = "excludedate";

   private static final String USERHOME = "%USERHOME%";
   private static final String PROFILING_USER_HOME = "profiling.user.home";

   private Map<String, Filter> incFilters = new HashMap<String, Filter>();
   /**
    * String[] keys use identity equality. The same pattern listed twice creates two entries, and
    * get only finds entries when given the stored array itself.
    */
   private Map<String[], String> incFilterPaths = new HashMap<String[], String>();
   // all the filter names applied via profiling sorted as <list>
   private List<String> incFilterNames = new ArrayList<String>();
   private List<String[]> inclusions = new ArrayList<String[]>();
   private List<String[]> exclusions = new ArrayList<String[]>();
   private Properties profiledSettings = new Properties();
   private Date exclusionDate;
   private long exclusionDateAsLong;
   private long lastModified;
   private final AntPathMatcher pathMatcher = new AntPathMatcher();

   private ProfiledSelections() {
      // Fills the rule lists from the stored file and records its timestamp.
      load();
      pathMatcher.setPathSeparator(File.separator);
   }

   public static ProfiledSelections getInstance() {
      return getInstance(false);
   }

   public static ProfiledSelections getInstance(boolean checkForUpdate) {
      if (instance == null) {
         instance = new ProfiledSelections();
      }

      if (checkForUpdate) {
         instance.checkForUpdates();
      }

      return instance;
   }

   private void checkForUpdates() {
      // 30 is the file index of p_system2.properties
      File propFile = Files.getFile(Files.PROFILED_LOCKDOWN_FILE);
      // Reloads only when the file is newer than at the last load. A missing file never triggers a
      // reload.
      if (propFile.exists() && propFile.lastModified() > this.lastModified) {
         clear();
         load();
      }
   }

   private void clear() {
      this.profiledSettings.clear();
      this.incFilters.clear();
      this.incFilterPaths.clear();
      this.incFilterNames.clear();
      this.inclusions.clear();
      this.exclusions.clear();
      // A null date turns off date-based exclusion.
      this.exclusionDate = null;
      this.exclusionDateAsLong = 0;
   }

   /**
    * Parses and returns <b>only</b> the system2.properties settings from the login reply XML.
    *
    * @param response login reply XML
    * @return Properties object with the settings
    * @throws TransformerException error in the XSL tranform while parsed the XML
    * @throws IOException	            I/O error in parsing the XML
    */
   public static Properties valueOfLoginReplyXML(String response) throws TransformerException, IOException {

      StringBuilder buf = new StringBuilder();

      buf.append("<?xml version='1.0' encoding='utf-8'?>");
      buf.append("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'");
      buf.append("  xmlns:x='http://www.jalvelio.com/BackupProfessional/StoragePlatform'>");
      buf.append("<xsl:output omit-xml-declaration='yes' method='text'/>");
      buf.append("<xsl:strip-space elements=\"*\"/>");
      buf.append("<xsl:template match='/'>");
      // Emits one "Name=value" line per Property in the system2.properties set, with no newline
      // after the last line. The result is empty when the reply has no such set.
      buf.append("  <xsl:for-each select=\"/x:NameServerResponse/x:ProfiledSettings/x:PropertySet[@File='system2.properties']/x:Property\">");
      buf.append("    <xsl:value-of select='@Name'/>");
      buf.append("    <xsl:text>=</xsl:text>");
      buf.append("    <xsl:value-of select='.'/>");
      buf.append("    <xsl:if test='position() != last()'>");
      buf.append("      <xsl:text>&#10;</xsl:text>");
      buf.append("    </xsl:if>");
      buf.append("  </xsl:for-each>");
      buf.append("</xsl:template></xsl:stylesheet>");

      String propertyText = XmlUtil.transform(response, buf.toString());
      return StringUtils.splitStringIntoProperties(propertyText);
   }


   /**
    * Apply a Properties object's values as the profiled settings to be used for inclusions, exclusions, filters and
    * exclude date.
    *
    * @param settings a Properties object where the keys will depend on the operations specified below
    */
   public void applySelections(Properties settings) {
      // Clearing first means any key missing from settings removes its rules instead of keeping
      // the old ones.
      clear();

      String filters = settings.getProperty(INCLUSIONS_FILTERS_KEY);
      if (filters != null) {
         filters = StringUtils.trimTrailingComma(filters.trim());
         // Values that are blank or only a comma are neither applied nor stored.
         if(!filters.equals("")) {
            // Filters must be set up before inclusions, because "path=filter" inclusions are kept
            // only when the named filter already exists.
            setupInclusionsFilters(filters);
            profiledSettings.setProperty(INCLUSIONS_FILTERS_KEY, filters);
         }
      }

      String inclusions = settings.getProperty(INCLUSIONS_KEY);
      if (inclusions != null) {
         inclusions = StringUtils.trimTrailingComma(inclusions.trim());
         if(!inclusions.equals("")) {
            setupSystemInclusions(inclusions);
            profiledSettings.setProperty(INCLUSIONS_KEY, inclusions);
         }
      }

      String exclusions = settings.getProperty(EXCLUSIONS_KEY);
      if (exclusions != null) {
         exclusions = StringUtils.trimTrailingComma(exclusions.trim());
         if(!exclusions.equals("")) {
            setupSystemExclusions(exclusions);
            profiledSettings.setProperty(EXCLUSIONS_KEY, exclusions);
         }
      }

      String excludeDate = settings.getProperty(EXCLUDEDATE_KEY);
      if (excludeDate != null) {
         excludeDate = StringUtils.trimTrailingComma(excludeDate.trim());
         if(!excludeDate.equals("")) {
            setupExcludeDate(excludeDate);
            profiledSettings.setProperty(EXCLUDEDATE_KEY, excludeDate);
         }
      }

      // Saved even when every key was empty, which overwrites the stored file.
      saveSystemSelections();
   }


   /**
    * Evaluate whether a directory path matches any profiled exclude rules.
    *
    * @param path directory path
    * @return true of the path matches an exclude rule - false in all other evaluation exceptions
    */
   public boolean isExcludedDir(String path) {
      // Returns false when there are no exclusions.
      for (String[] excludePath : exclusions) {
         if (pathMatcher.match(excludePath, path)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Evaluate whether a file path matches any profiled exclude rules.
    *
    * @param path file path
    * @return true of the path matches an exclude rule - false in all other evaluation exceptions
    */
   public boolean isExcludedFile(String path) {
      for (String[] excludePath : exclusions) {
         if (pathMatcher.match(excludePath, path)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Evaluate whether a directory path matches any profiled include rules.
    *
    * @param path directory path
    * @return true of the path matches an include rule - false in all other evaluation exceptions
    */
   public boolean isIncludedDir(String path) {
      for (String[] includePath : inclusions) {
         if (pathMatcher.match(includePath, path)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks to see if the directory is within an included profiled path.
    *
    * @param path directory path
    * @return true of the path is within a profiled included path - false in all other evaluation exceptions
    */
   public boolean isInIncludedPath(String path) {
      String[] patsdir = StringUtils.tokenizeToStringArray(path, File.separator);
      for (String[] patternParts : inclusions) {
         if (pathMatcher.submatch(patternParts, patsdir, path)) {
            return true;
         }
      }
      // Filter-bound paths also count here, whatever their filter would allow.
      for (String[] includedDirPath : incFilterPaths.keySet()) {
         if (pathMatcher.submatch(includedDirPath, patsdir, path)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Evaluate whether a file path matches any profiled include rules.
    *
    * @param path file path
    * @return true if the path matches an include rule - false in all other evaluation exceptions
    */
   public boolean isIncludedFile(String path) {
      for (String[] includePath : inclusions) {
         if (pathMatcher.match(includePath, path)) {
            return true;
         }
      }
      // A path bound to a filter matches only when that filter also lets the file through.
      for (String[] includedDirPath : incFilterPaths.keySet()) {
         if (pathMatcher.match(includedDirPath, path)) {
            String filterName = incFilterPaths.get(includedDirPath);
            Filter filter = incFilters.get(filterName);
            if (filter != null && filter.allowsThrough(path)) {
               return true;
            }
         }
      }
      return false;
   }


   /**
    * Check whether the given date is matches or before the profiled exclude date.
    *
    * @param dt date to check
    * @return true of the date matches or is before the exclude date - false in all other evaluation exceptions
    */

   public boolean isExcluded(Date dt) {
      // With no exclude date, nothing is excluded, even for a null date.
      if (exclusionDate == null) {
         return false;
      } else if (dt == null) {
         throw new IllegalArgumentException("Last modified date object for file is null!");
      } else {
         return isExcluded(dt.getTime());
      }
   }

   /**
    * Check whether the given date as long number matches or before the profiled exclude date.
    *
    * @param dtAsLong date as long number to check
    * @return true of the date matches or is before the exclude date - false in all other evaluation exceptions
    */
   public boolean isExcluded(long dtAsLong) {
      if (exclusionDate == null) {
         return false;
      }
      if (dtAsLong == 0) {
         throw new IllegalArgumentException("Last modified date for file is 0!");
      } else {
         // The comparison is inclusive. The parsed date is midnight at the start of that day in
         // the default time zone, so a file changed later on that day is not excluded.
         return (dtAsLong <= this.exclusionDateAsLong);
      }
   }

   public boolean hasProfiledFilter(Filter filter) {
      return this.incFilterNames.contains(filter.getName());
   }

   /**
    * Returns null, not an empty array, when no filter path matches.
    */
   public Filter[] getFiltersForDir(String path) {
      String[] pathParts = pathMatcher.extractPartsForPath(path);
      Filter[] filters = null;
      ArrayList<Filter> filterList = new ArrayList<Filter>(this.incFilterPaths.size());
      Iterator<String[]> it = this.incFilterPaths.keySet().iterator();
      while (it.hasNext()) {
         String[] filterPathParts = it.next();
         if (pathMatcher.match(filterPathParts, pathParts, path)) {
            // This lookup works because the key comes straight from keySet (see the identity rule
            // on incFilterPaths).
            String filterName = this.incFilterPaths.get(filterPathParts);
            if (filterName != null) {
               filterList.add(this.incFilters.get(filterName));
            }
         }
      }
      if (filterList.size() !=0 ) {
         filters = filterList.toArray(new Filter[filterList.size()]);
      }
      return filters;
   }

   /**
    * List named inclusion filters.
    *
    * @param filters string with the named inclusion filters separated by commas
    */
   private void setupInclusionsFilters(String filters) {
      String[] filterlines = StringUtils.parseCsv(filters);
      String line;
      for (int i = 0; i < filterlines.length; i++) {
         line = filterlines[i];
         // split drops trailing empty strings, so "label=" gives one part and is rejected. A value
         // with a second "=" gives three parts and is also rejected.
         String[] pair = line.split("=");
         if (pair.length != 2) { // error in reading
            log.error("Tokenizing failed for line: " + line + " in " + filters);
            continue;
         }

         String label = pair[0];
         String filterSpec = pair[1];
         log.info("Applying profiled filter " + label + "=" + filterSpec);
         // A whitespace-only spec such as "label= " is accepted. A later entry with the same label
         // replaces the earlier one.
         if (filterSpec.trim().length() == 0 || Filter.isValidFilterSpec(filterSpec)) {
            Filter filter = new Filter(label, filterSpec, null);
            this.incFilters.put(label, filter);
         } else {
            log.warn("Invalid dynamic profile filter " + label + " spec: " + filterSpec);
         }
      }
   }

   /**
    * List system selections on what to include.
    *
    * @param pathExpressions string with the paths separated by commas
    */
   private void setupSystemInclusions(String pathExpressions) {
      this.inclusions.clear();
      String[] inclusionArr = StringUtils.parseCsv(pathExpressions);
      String path;
      for (String inclusion : inclusionArr) {
         // Variables are expanded before splitting on "=", so an expanded value that contains "="
         // changes how the entry splits.
         path = translate(inclusion);
         String[] pair = path.split("=");
         log.info("Applying profiling system inclusion: " + path);
         switch (pair.length) {
            case 1:
               String[] patterndir = StringUtils.tokenizeToStringArray(path, File.separator);
               patterndir = compile(patterndir);
               this.inclusions.add(patterndir);
               break;
            case 2:
               patterndir = StringUtils.tokenizeToStringArray(pair[0], File.separator);
               patterndir = compile(patterndir);
               // An inclusion naming an undefined filter is dropped without being logged.
               if (this.incFilters.get(pair[1]) != null) {
                  this.incFilterPaths.put(patterndir, pair[1]);
                  this.incFilterNames.add(pair[1]);
               }
               break;
            default:
               log.error("Error in profiled inclusion specification: " + path);

         }
      }
      // Kept sorted; the list may contain duplicate names.
      Collections.sort(this.incFilterNames);
   }

   /**
    * Replaces the profiled user home and environment variables in the given line.
    * 
    * @param line the path expression
    * @return the translated line
    */
   private String translate(String line) {
      String envVar = null;

      if (BackupUtils.win32) {
         // Unresolved variables stay as they are. %USERHOME% is matched case-insensitively and
         // taken from the user setting, not from the environment.
         if (line.indexOf('%') < 0)
            return line;

         log.debug("Profiling translation line before: " + line);
         Matcher m = winEnvVarPattern.matcher(line);
         String envVarReplacement;
         while (m.find()) {
            envVar = m.group();
            if (envVar.equalsIgnoreCase(USERHOME)) {
               envVarReplacement = getUserHomeSetting();
            } else {
               envVarReplacement = System.getenv(envVar.replaceAll("%", ""));
            }
            if (envVarReplacement != null) {
               // The value is quoted because replaceAll treats backslashes and dollar signs as
               // special in the replacement text. This replaces every occurrence, so later matches
               // of the same variable find nothing left to change.
               line = line.replaceAll(envVar, Matcher.quoteReplacement(envVarReplacement));
            }
         }// end inner while
         log.debug("Profiling translation line after: " + line);
      } else if (BackupUtils.linux || BackupUtils.mac) {
         if (line.indexOf('$') < 0 && line.indexOf('%') < 0)
            return line;
         log.debug("Profiling translation line before: " + line);
         // Only the first %USERHOME% is replaced, matched case-insensitively.
         int userHomeIndex = line.toUpperCase().indexOf(USERHOME.toUpperCase());
         String userHomeValue = getUserHomeSetting();
         if (null != userHomeValue && userHomeIndex > -1) {
            // if USER_HOME is at the beginning, just replace
            if (userHomeIndex == 0) {
               line = userHomeValue + line.substring(USERHOME.length());
            } else {
               line = line.substring(0, userHomeIndex) + userHomeValue
                     + line.substring(userHomeIndex + USERHOME.length());
            }
         }

         Matcher m = unixEnvVarPattern.matcher(line);
         String envVarReplacement;
         while (m.find()) {
            envVar = m.group();
            envVarReplacement = System.getenv(envVar.replace("$", ""));
            if (envVarReplacement != null) {
               // The name is quoted because "$" is a regex anchor.
               line = line.replaceAll(Pattern.quote(envVar), Matcher.quoteReplacement(envVarReplacement));
            }
         }// end inner while
         log.debug("Profiling translation line after: " + line);
      } // end else if *nix/mac
      // On platforms other than Windows, Linux and Mac the line is returned unchanged.
      return line;
   }

   private String getUserHomeSetting() {
      UserSettings userSettings = BackupCoreFactory.getUserSettings();
      if (userSettings == null) {
         return null;
      } else {
         return userSettings.getString(ProfiledSelections.PROFILING_USER_HOME);
      }
   }

   /**
    * Only a single-segment pattern containing "*." is widened. For example, ["*.mp3"] becomes
    * ["**", "*.mp3"], while ["docs"] and multi-segment patterns are unchanged.
    */
   private String[] compile(String[] patterndir) {
      if (patterndir.length != 1) {
         return patterndir;
      }

      // prefix a lone "*.ext" pattern with "**" so it matches at any depth in ant-based pattern matching
      int pos = patterndir[0].indexOf("*.");
      if (pos > -1) {
         String filterSpec = patterndir[0];
         patterndir = new String[2];
         patterndir[0] = "**";
         patterndir[1] = filterSpec;
      }

      return patterndir;
   }

   /**
    * List system selections on what to exclude.
    * @param pathExpressions string with the paths separated by commas
    */
   private void setupSystemExclusions(String pathExpressions) {
      // Unlike inclusions, "=" has no special meaning here, and existing exclusions are not
      // cleared.
      String[] exarr = StringUtils.parseCsv(pathExpressions);
      for (String path : exarr) {
         path = translate(path);
         String[] patterndir = StringUtils.tokenizeToStringArray(path, File.separator);
         patterndir = compile(patterndir);
         log.info("Applying profiling system exclusion: " + path);
         this.exclusions.add(patterndir);
      }
   }

   private void setupExcludeDate(String date) {
      DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
      try {
         // When parsing fails, the date stays null and no date exclusion applies, although
         // applySelections still stores the raw string. parse also accepts trailing text after a
         // valid date.
         exclusionDate = dateformat.parse(date.trim());
         exclusionDateAsLong = exclusionDate.getTime();
         log.info("Applying profiling exclusion date of " + this.exclusionDate);
      } catch (ParseException e) {
         e.printStackTrace();
         log.error("Error parsing the excludedate in profiled settings from SP", e);
      }
   }

   private void saveSystemSelections() {
      try {
         BackupUtils.saveProperties(this.profiledSettings, Files.getFile(Files.PROFILED_LOCKDOWN_FILE));
      } catch (IOException e) {
         log.error("Unable to save p_system2.properties", e);
      }
   }

   /**
    * Only the inclusions list is cleared inside its setup, so callers other than the constructor
    * must call clear first.
    */
   private void load() {
      File propFile = Files.getFile(Files.PROFILED_LOCKDOWN_FILE);
      try {
         this.profiledSettings = BackupUtils.loadProperties(propFile);
      } catch (IOException e) {
         // Clears the previous settings object, so every key below reads as null.
         clear();
      }
      String filters = (String) profiledSettings.get(INCLUSIONS_FILTERS_KEY);
      String inclusions = (String) profiledSettings.get(INCLUSIONS_KEY);
      String exclusions = (String) profiledSettings.get(EXCLUSIONS_KEY);
      String excludeDate = (String) profiledSettings.get(EXCLUDEDATE_KEY);
      if (filters != null) {
         setupInclusionsFilters(filters);
      }
      if (inclusions != null) {
         setupSystemInclusions(inclusions);
      }
      if (exclusions != null) {
         setupSystemExclusions(exclusions);
      }
      if (excludeDate != null) {
         setupExcludeDate(excludeDate);
      }

      // A missing file records 0, so any later file counts as newer.
      this.lastModified = propFile.lastModified();
   }


   public Date getExclusionDate() {
      return exclusionDate;
   }

   public long getExclusionDateAsLong() {
      return exclusionDateAsLong;
   }

   /**
    * Returns the stored string, or null when the key was never applied.
    */
   public String getExclusionsString() {
      return this.profiledSettings.getProperty(EXCLUSIONS_KEY);
   }

   public String getExclusionDateString() {
      return this.profiledSettings.getProperty(EXCLUDEDATE_KEY);
   }

   public String getInclusionsString() {
      return this.profiledSettings.getProperty(INCLUSIONS_KEY);
   }

   public String getFilterInclusionsString() {
      return this.profiledSettings.getProperty(INCLUSIONS_FILTERS_KEY);
   }
}
