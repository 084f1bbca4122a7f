/*
 * Same lookup as ReportResource, but the table comes from reportmessages_de.properties in the
 * app.installdir directory; the _de suffix lets ResourceBundle.getBundle choose this class for a
 * de locale.
 */
package com.renterex;

import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * German report resource
 */

@Deprecated
public class ReportResource_de extends ResourceBundle {

	Properties resource = new Properties();

	public ReportResource_de() throws Exception{
		FileInputStream p = new FileInputStream(new File(
				RenteRexGlobals.getProperty("app.installdir"),
		"reportmessages_de.properties"));
		resource.load(p);
		p.close();
	}

	public Object handleGetObject(String key) {
		return resource.get(key);
	}

	public Enumeration getKeys() {
		return resource.keys();
	}

}
