package com.jalvelio.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties where some property values can be overrided
 *
 */
public class SupersedableProperties extends Properties {

	private static final long serialVersionUID = 8194349191937887960L;
	
	private boolean enabled;
	
	private Properties overrulingProperties;
	
	/**
	 * Constructs with the properties that <b>may</b> overrule 
	 * the local ones
	 * @param overrulingProperties
	 */
	public SupersedableProperties(Properties overrulingProperties) {
		this.overrulingProperties = overrulingProperties;
		this.enabled = overrulingProperties != null;
	}
	
        @Override
	public synchronized Object get(Object key) {
		String val = null;
		
		if(this.enabled)
			val = key instanceof String ? overrulingProperties.getProperty((String)key) : null;
			
		return val != null ? val : super.get(key);
	}
	
        @Override
	public String getProperty(String key) {
		Object oval = get(key);
		String sval = (oval instanceof String) ? (String)oval : null;
		return ((sval == null) && (defaults != null)) ? defaults.getProperty(key) : sval;
	}
	
	/**
	 * Returns <code>true</code> if the functionality of this object is enabled
	 * @return
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Returns <code>true</code> if a particular key is overriding other values
	 * @param key
	 * @return
	 */
	public boolean isOverrided(String key) {
		return this.enabled ? overrulingProperties.getProperty(key) != null : false;
	}
	
	/**
	 * Tells if the properties in this object can be overrided things with the help of the 
	 * overrulingproperties object
	 * @return
	 */
	public boolean isSupercedable() {
		return this.enabled;
	}
        
        @Override
	public synchronized Object put(Object key, Object val) {
		if(key instanceof String) {
			if(isOverrided((String)key)) {
				return get(key);
			}
		}
			
		return super.put(key, val);
	}

	/**
	 * Sets if the returns from this object should take into account this object
	 * @param enabled
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled && overrulingProperties != null;
	}
	
	/**
	 * Sets the properties that may override the regular ones
	 * @param overrulingProperties
	 */
	public void setOverrulingProperties(Properties overrulingProperties) {
		this.overrulingProperties = overrulingProperties;
	}

	@Override
	synchronized public void store(OutputStream out, String header) throws IOException {
		boolean oldstatus = this.enabled;
		this.enabled = false;
		try {
			super.store(out, header);
		} finally {
			this.enabled = oldstatus;
		}
	}
	
}
