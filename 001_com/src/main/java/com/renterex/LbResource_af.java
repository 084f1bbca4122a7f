/*
 * Same lookup as LbResource, but the table comes from resource_af.properties in the app.installdir
 * directory; the _af suffix lets ResourceBundle.getBundle pick this class for an af locale.
 */
package com.renterex;

import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Afrikaans resource
 */

@Deprecated
public class LbResource_af extends ResourceBundle {

	private Properties resource = new Properties();

	public LbResource_af() throws Exception{
		FileInputStream p = new FileInputStream(new File(
				RenteRexGlobals.getProperty("app.installdir"),
		"resource_af.properties"));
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
