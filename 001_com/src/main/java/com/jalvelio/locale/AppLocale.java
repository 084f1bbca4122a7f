package com.jalvelio.locale;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.shared.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * An application wide locale. Can be set. Has change listeners
 *
 */
public final class AppLocale implements Comparable {

	/** The default locale, represents the default resource files */
	public final static AppLocale DEFAULT_LOCALE = new AppLocale("default");

	/** The change listeners */
	private static ArrayList<ChangeListener> changeListeners = null;

	/**
	 * Keyed by upper-case language code, e.g. "EN" or "DE". Filled by getAvailableAppLocales from
	 * the install directory.
	 */
	private static Hashtable<String, AppLocale> availableAppLocales = null;

	/** The current application wide locale */
	private static AppLocale currentLocale = null;

	/**
	 * Built from the language code. java.util.Locale stores the language in lower case, so "DE"
	 * becomes "de".
	 */
	private final Locale locale;

	private final File mainResFile;

	private final File logResFile;

	private final File reportResFile;

	private final File healthCheckTemplateFile;

	private final File langDir;

	/**
	 * The bundles are loaded lazily by their getters and kept for the life of this instance.
	 */
	private ResourceBundle mainResBundle;

	private ResourceBundle logResBundle;

	private ResourceBundle reportResBundle;



	/**
	 * This is thrown if the change of the application locale was not successful
	 */
	public static class ChangeRippleException extends Exception {
		private static final long serialVersionUID = 5161425683992171542L;
		/** The old locale */
		public final AppLocale oldLocale;
		/** The new locale */
		public final AppLocale newLocale;

		/**
		 * Creates a new change ripple exception exception.
		 *
		 * @param oldLocale
		 *        the old locale
		 * @param newLocale
		 *        the new locale which could not be applied
		 * @param e
		 *        the encountered exception
		 */
		public ChangeRippleException(final AppLocale oldLocale, final AppLocale newLocale, final Throwable e) {
			// Only the message of e is carried into this exception.
			super("The following error occurred after changing the locale: \n" + e.getMessage());
			this.oldLocale = oldLocale;
			this.newLocale = newLocale;
		}
	}



	/**
	 * A <code>ChangeListener</code> will get notified whenever the app locale
	 * is changed.
	 */
	public interface ChangeListener {

		/**
		 * If the current app locale is changed, all change listeners are called. 
		 * 
		 * @param oldLocale
		 *        the locale before the change
		 * @param newLocale
		 *        the application locale after the change
		 */
		public abstract void appLocaleChanged(AppLocale oldLocale, AppLocale newLocale);
	}



	/**
	 * Thrown if a locale was encountered that due to missing locale support is
	 * not available.
	 */
	public static class NotAvailableException extends Exception {
		private static final long serialVersionUID = 5161425683992171542L;
		/** The language that is not available */
		public final String langCode;

		/**
		 * Creates a new not available exception.
		 *
		 * @param langCode
		 *        the language that is not available
		 */
		public NotAvailableException(final String langCode) {
			super("The locale for the language " + langCode + " is not available.");
			this.langCode = langCode;
		}
	}



	/**
	 * A resource bundle backed by a Properties object that is loaded from a
	 * file instead of being located by locale.
	 *
	 */
	private class DefyingResourceBundle extends ResourceBundle {
		private Properties resource;

		/**
		 * Loads the bundle from the specified file.
		 *
		 * @param file
		 *        the file to load the bundle from
		 */
		public DefyingResourceBundle(final File file) {
			super();
			// Properties.load reads the stream as ISO 8859-1. Any read failure, including a
			// missing file, is rethrown unchecked, so the lazy bundle getters can fail on first
			// use.
			try {
				resource = new Properties();
				FileInputStream in = new FileInputStream(file);
				resource.load(in);
				in.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Enumeration getKeys() {
			return resource.keys();
		}

		@Override
		public Object handleGetObject(final String key) {
			// Returning null for an unknown key makes ResourceBundle.getObject throw
			// MissingResourceException, since no parent bundle is set.
			return resource.get(key);
		}
	}



	/**
	 * Creates a new app locale for the specified language
	 *
	 * @param lang
	 *        the language code (can be {@link #isDefaultLangCode(String)})
	 */
	private AppLocale(final String lang) {
		File rootDir;
		String replLang;
		boolean isEnglish;
		String langExt;
		// A default code follows the JVM's default language at the moment this constructor runs.
		// For DEFAULT_LOCALE that moment is class load.
		if (isDefaultLangCode(lang)) {
			replLang = Locale.getDefault().getLanguage();
		} else {
			replLang = lang;
		}
		isEnglish = replLang.equalsIgnoreCase("EN");
		// English maps to the unsuffixed files: "EN" gives resource.properties, while "FR" gives
		// resource_FR.properties and healthchecktemplate_FR.html.
		langExt = isEnglish
								? ""
								: ("_" + replLang);
		String fileNameLast = langExt + ".html";
		String fileNameExt = langExt + ".properties";
		String sys = System.getProperty("user.dir");
		rootDir = new File(sys);
		// Locale files resolve against the working directory (user.dir).
		rootDir = rootDir.getAbsoluteFile();

		locale = new Locale(replLang);
		
		mainResFile = new File(rootDir, "resource" + fileNameExt);
		logResFile = new File(rootDir, "logmessages" + fileNameExt);
		reportResFile = new File(rootDir, "reportmessages" + fileNameExt);
		healthCheckTemplateFile = new File(rootDir, "healthchecktemplate" + fileNameLast);


		// English keeps its language files in the root itself. Other languages use lang/<code>,
		// e.g. <user.dir>/lang/FR.
		if (isEnglish) {
			langDir = new File(rootDir.toString());
		} else {
			langDir = new File(new File(rootDir, "lang").getAbsolutePath() + File.separatorChar + replLang);
		}
	}



	/**
	 * Adds a change listener for changes of the application locale.
	 * 
	 * @param cl
	 *        the change listener that will get notified in case of a change of the
	 *        application locale
	 * 
	 * @throws NullPointerException if <code>cl</code> is <code>null</code>
	 */
	public static void addChangeListener(final ChangeListener cl) {
		if (cl == null) {
			throw new NullPointerException();
		}
		// The list is created on first registration. Duplicates are kept, so a listener added
		// twice is notified twice.
		if (changeListeners == null) {
			changeListeners = new ArrayList<ChangeListener>();
		}
		synchronized (changeListeners) {
			changeListeners.add(cl);
		}
	}



	/**
	 * Returns available application locales
	 *
	 * @return the enumeration object of the app locales
	 */
	public static Enumeration<AppLocale> availableAppLocales() {
		if (availableAppLocales == null) {
			getCurrent(); // initialises availableAppLocales
		}
		return availableAppLocales.elements();
	}



	/**
	 * Returns an iterator of the available Applocales in sorted order
	 * 
	 * @return the iterator
	 */
	public static Iterator availableSortedAppLocales() {
		// Sorted by display language through compareTo.
		ArrayList alist = new ArrayList(10);
		for (Enumeration en = availableAppLocales(); en.hasMoreElements();) {
			alist.add(en.nextElement());
		}
		Collections.sort(alist);
		return alist.iterator();
	}



	/**
	 * Gets the currently set application locale
	 * 
	 * @return the current application locale.
	 */
	public static AppLocale getCurrent() {
		if (currentLocale == null) {
			synchronized (AppLocale.class) {
				// double check
				if (currentLocale == null) {
					// Scans the install directory first, so availableAppLocales is populated
					// before the stored code is looked up.
					getAvailableAppLocales();
					String langCode = loadLangSetting();
					// The stored code is already upper case. An empty, "default" or unknown code
					// falls back to DEFAULT_LOCALE.
					if (isDefaultLangCode(langCode)) {
						currentLocale = DEFAULT_LOCALE;
					} else {
						if (availableAppLocales != null) {
							currentLocale = availableAppLocales.get(langCode);
						}
						if (currentLocale == null) {
							currentLocale = DEFAULT_LOCALE;
						}
					}
				}
			}
		}
		return currentLocale;
	}



	/**
	 * Returns the application locale that corresponds
	 * to the specified <code>lang</code>.
	 * 
	 * @param langCode
	 *        the language code
	 * 
	 * @return the application locale that corresponds
	 *         to the specified <code>lang</code>
	 * 
	 * @throws NotAvailableException
	 *         if <code>lang</code> is not
	 *         available
	 */
	public static AppLocale getFromLangCode(final String langCode)
			throws NotAvailableException {
		AppLocale al;
		if (isDefaultLangCode(langCode)) {
			al = DEFAULT_LOCALE;
		} else {
			if (availableAppLocales == null) {
				getCurrent();
			}
			// Keys are upper case, so "de" and "DE" find the same entry.
			al = availableAppLocales.get(langCode.toUpperCase());
			if (al == null) {
				throw new NotAvailableException(langCode);
			}
		}
		return al;
	}



	/**
	 * loads the language code from the user settings
	 * 
	 * @return the language code (can be {@link #isDefaultLangCode(String)})
	 */
	public static String loadLangSetting() {

		try {
			// A read failure yields the empty code, which isDefaultLangCode treats as default.
			return BackupCoreFactory.getUserSettings().getString("locale.lang.code", "").toUpperCase();
		} catch (final Exception e) {
			e.printStackTrace();
			return "";
		}
	}



	/**
	 * Removes the specified change listener.
	 * If the Listener wasn't registered, no action is taken;
	 * 
	 * @param cl
	 *        the listener to be removed
	 * 
	 * @throws NullPointerException if <code>cl</code> is <code>null</code>
	 */
	public static void removeChangeListener(final ChangeListener cl) {
		if (cl == null) {
			throw new NullPointerException();
		}
		if (changeListeners == null) {
			return;
		}
		synchronized (changeListeners) {
			changeListeners.remove(cl);
		}
	}



	/**
	 * Stores current language setting in the user settings.
	 * 
	 * @throws IOException if the I/O fails
	 */
	public static void saveCurrentLangSetting() throws IOException {
		String langCode;
		// DEFAULT_LOCALE is stored as "default", so the next start follows the JVM language rather
		// than the language it has now.
		if (currentLocale == null || currentLocale == DEFAULT_LOCALE) {
			langCode = "default";
		} else {
			langCode = currentLocale.getLocale().getLanguage();
		}
		saveLangSetting(langCode);
	}


	/**
	 * Sets the application wide current locale.
	 * 
	 * @param lc
	 *        the locale to set as the current locale
	 *
	 * @throws ChangeRippleException
	 *         occurring on a change listener
	 *         if <code>lc</code> was not accepted
	 * @throws NotAvailableException
	 *         if <code>lc</code> is not available
	 * @throws FileNotFoundException
	 *         if <code>lc</code> is not valid
	 * @throws NullPointerException
	 *         if <code>lc</code> is <code>null</code>
	 */
	public static synchronized void setCurrent(final AppLocale lc)
			throws NotAvailableException, ChangeRippleException, FileNotFoundException {
		if (lc == null) {
			throw new NullPointerException("null locale specified");
		}
		if (lc == currentLocale) { // same reference -> do nothing
			return;
		}
		// Both checks run before currentLocale changes, so a failed check leaves the current
		// locale untouched. DEFAULT_LOCALE passes only if its JVM language also has an entry in
		// availableAppLocales.
		getFromLangCode(lc.getLocale().getLanguage()); // check if locale is available
		lc.verifyFilesExist(); // will assure this is a valid locale, else
														// FileNotFound exception
		AppLocale oldLocale = currentLocale;
		// Set before the listeners run. A listener failure stops notification of the remaining
		// listeners, and the new locale stays current.
		currentLocale = lc;

		// notify listeners of the change
		if (changeListeners != null) {
			synchronized (changeListeners) {
				for (Iterator it = changeListeners.iterator(); it.hasNext();) {
					try {
						((ChangeListener) it.next()).appLocaleChanged(oldLocale, currentLocale);
					} catch (Exception e) {
						throw new ChangeRippleException(oldLocale, currentLocale, e);
					}
				}
			}
		}
	}



	/**
	 * Determines whether a specified language code identifies the default locale.
	 * 
	 * @param langCode
	 *        the specified language code
	 * @return <code>true</code> if <code>langCode</code> represents
	 *         a default locale, <code>false</code> otherwise
	 */
	protected static boolean isDefaultLangCode(final String langCode) {
		// Null, empty and "default" in any letter case all mean the default locale.
		if (langCode == null || langCode.length() == 0 || langCode.equalsIgnoreCase("default")) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Stores the application locale's language in the user settings.
	 * 
	 * @param lang
	 *        the language code (can be {@link #isDefaultLangCode(String)})
	 * 
	 * @throws IOException if the I/O fails
	 */
	protected static void saveLangSetting(final String lang) throws IOException {
		UserSettings us = BackupCoreFactory.getUserSettings();
		String rlang = lang;
		// Null or empty is stored as "default", matching isDefaultLangCode.
		if (rlang == null || rlang.length() == 0) {
			rlang = "default";
		}
		us.setString("locale.lang.code", rlang);
		BackupCoreFactory.saveUserSettings();
	}



	private static synchronized void getAvailableAppLocales() {
		try {
			// The table is replaced on every call.
			availableAppLocales = new Hashtable<String, AppLocale>(5);
			String[] fns = Files.getInstallDir().list(new FilenameFilter() {


				public boolean accept(final File dir, final String name) {
					// Accepts resource.properties and resource_XX.properties with a two-character
					// code. The leading 'r' test skips the regex for most names.
					if ((name.length() > 0) && (name.charAt(0) == 'r') && name.matches("resource(_(..))?.properties")) {
						return true;
					}
					return false;
				}
			});
			String lc;
			for (int i = 0; i < fns.length; i++) {
				// The unsuffixed file stands for English. A suffixed name such as
				// resource_de.properties gives the key "DE"; the locale keeps the code as the file
				// names carry it, so that it finds resource_de.properties and lang/de.
				if (fns[i].equals("resource.properties")) {
					lc = "EN";
				} else {
					lc = fns[i].replace("resource_", "").replace(".properties", "");
				}
				availableAppLocales.put(lc.toUpperCase(), new AppLocale(lc));
			}
		} catch (Exception e) {
			// On failure the table keeps whatever entries were added so far, possibly none.
			e.printStackTrace();
		}
	}



	public int compareTo(final Object o) {
		if (o instanceof AppLocale) {
			// Orders by language name as displayed in the JVM's default locale. Two locales with
			// the same display name compare as equal.
			return locale.getDisplayLanguage().compareTo(((AppLocale) o).locale.getDisplayLanguage());
		} else {
			throw new IllegalArgumentException("Can only compare AppLocales to AppLocales");
		}
	}



	/**
	 * File location of the healthcheck report's template
	 * 
	 * @return the templateFile the file location
	 */
	public final File getHealthCheckTemplateFile() {
		return healthCheckTemplateFile;
	}



	public File getLangDir() {
		return langDir;
	}



	/**
	 * Gets the underlying <code>java.util.Locale</code> from
	 * which this locale is described.
	 *
	 * @return the <code>java.util.Locale</code>
	 */
	public Locale getLocale() {
		return locale;
	}



	/**
	 * Gets the log messages resource bundle.
	 * 
	 * @return the logRes the resource bundle
	 */
	public ResourceBundle getLogRes() {
		// Loaded once per instance on first call. A missing file surfaces here as a
		// RuntimeException.
		if (logResBundle == null) {
			synchronized (this) {
				// double check
				if (logResBundle == null) {
					logResBundle = new DefyingResourceBundle(getLogResFile());
				}
			}
		}
		return logResBundle;
	}



	/**
	 * File location of the log messages resource bundle
	 * 
	 * @return the logResFile the file location
	 */
	public File getLogResFile() {
		return logResFile;
	}



	/**
	 * Gets the main resource bundle.
	 * 
	 * @return the mainRes the resource bundle
	 */
	public ResourceBundle getMainRes() {
		// Same once-per-instance lazy loading as getLogRes.
		if (mainResBundle == null) {
			synchronized (this) {
				// double check
				if (mainResBundle == null) {
					mainResBundle = new DefyingResourceBundle(getMainResFile());
				}
			}
		}
		return mainResBundle;
	}



	/**
	 * File location of the main resource bundle
	 * 
	 * @return the mainResFile the file location
	 */
	public File getMainResFile() {
		return mainResFile;
	}



	/**
	 * Gets the report resource bundle.
	 * 
	 * @return the reportRes the resource bundle
	 */
	public ResourceBundle getReportRes() {
		if (reportResBundle == null) {
			synchronized (this) {
				if (reportResBundle == null) {
					reportResBundle = new DefyingResourceBundle(getReportResFile());
				}
			}
		}
		return reportResBundle;
	}



	/**
	 * File location of the report resource bundle
	 * 
	 * @return the reportResFile the file location
	 */
	public File getReportResFile() {
		return reportResFile;
	}



	/**
	 * Verifies that the resource files related to this app locale exist
	 *
	 * @throws FileNotFoundException
	 *         if one of the files does not exist
	 */
	public void verifyFilesExist() throws FileNotFoundException {
		// The language directory is checked too; for English it is the root directory. Only the
		// failing file's name, not its path, is reported.
		File[] files = new File[] { mainResFile, logResFile, reportResFile, healthCheckTemplateFile, langDir };
		for (int i = 0; i < files.length; i++) {
			if (!files[i].exists()) {
				throw new FileNotFoundException(files[i].getName());
			}
		}
	}



	/**
	 * Clones this object.
	 *
	 * @return the cloned object (which is not cloned)
	 *
	 * @throws CloneNotSupportedException
	 *         always <code>CloneNotSupportedException</code>
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
