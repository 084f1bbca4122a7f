/*
 * Serves log message strings as a ResourceBundle whose table is read once, in the constructor,
 * from logmessages.properties in the directory given by the app.installdir global property.
 */
package com.renterex;

import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Log message resource bundle loaded from logmessages.properties
 * in the install directory.
 */

@Deprecated
public class LogResource extends ResourceBundle {

	Properties resource = new Properties();

	/**
	 * A missing or unreadable file makes the constructor throw, so no bundle object is made.
	 */
	public LogResource() throws Exception{
		FileInputStream p = new FileInputStream(new File(
				RenteRexGlobals.getProperty("app.installdir"),
		"logmessages.properties"));
		resource.load(p);
		p.close();
	}

	/**
	 * A null result for an absent key lets ResourceBundle try a parent bundle and then throw
	 * MissingResourceException.
	 */
	public Object handleGetObject(String key) {
		return resource.get(key);
	}

	public Enumeration getKeys() {
		return resource.keys();
	}

}
