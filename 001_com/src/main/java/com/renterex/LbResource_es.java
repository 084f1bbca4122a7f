/*
 * Same lookup as LbResource, but the table comes from resource_es.properties in the app.installdir
 * directory; the _es suffix lets ResourceBundle.getBundle pick this class for an es locale.
 */
package com.renterex;

import com.renterex.shared.RenteRexGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Spanish resource
 */

@Deprecated
public class LbResource_es extends ResourceBundle {

	private Properties resource = new Properties();

	public LbResource_es() throws Exception{
		FileInputStream p = new FileInputStream(new File(
				RenteRexGlobals.getProperty("app.installdir"),
		"resource_es.properties"));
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
