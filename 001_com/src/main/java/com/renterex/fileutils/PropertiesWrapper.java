/*
 * Typed getters and setters over a Map that stores values as strings. The map is kept by
 * reference, so writes show up in the caller's map and the reverse.
 */
package com.renterex.fileutils;

import java.util.Map;

/**This class wraps Map with getters and setters. Typically wraps Properties object.
 * Discourages access using enumerations and keys (since it may not be stirctly a Properties object).
 * but provides the backend feature.
 */
public class PropertiesWrapper
{
	protected Map properties;

	public PropertiesWrapper(Map properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Throws ClassCastException if setObject stored a non-String under this key.
	 */
	public final String getString(String propName)
	{
		return( (String)properties.get(propName) );
	}
	
	public final void setString(String propName, String param)
	{

		// A null value removes the key, so later reads return null or the default.
		if(param == null)
			properties.remove(propName);
		else
			properties.put(propName, param);
	}

	
	/**
	 * Falls back to dValue both when the key is absent and when it maps to null.
	 */
	public final String getString(String propName, String dValue)
	{
		if(properties.get(propName) == null)
			return(dValue);
		return( (String)properties.get(propName) );
	}

		/**
		 * Accepts on/off/true/false in any case; any other text, e.g. "yes", gives def.
		 */
		public final boolean getBoolean(String propName,  boolean def)
        {
            String vs = (String)properties.get(propName);

            if(vs == null)
                return(def);
            else if(vs.equalsIgnoreCase("off"))
                return(false);
            else if(vs.equalsIgnoreCase("false"))
                    return(false);
            else if(vs.equalsIgnoreCase("on"))
                return(true);
            else if(vs.equalsIgnoreCase("true"))
                return(true);
            else
                return(def);
        }

         /**
          * Writes "true" or "false", which getBoolean reads back.
          */
         public final void setBoolean(String propName, boolean val)
        {
            if(val)
				properties.put(propName, "true");
			else
				properties.put(propName, "false");
        }

		/**
		 * Unparseable text such as "12a" or " 5" yields defValue rather than an exception.
		 */
		public final int getInt(String propName, int defValue)
		{
			String rs = (String)properties.get(propName);

			if(rs == null)
				return(defValue);
				
			int re = defValue;
			try
			{
				re = Integer.parseInt(rs);
			}
			catch(NumberFormatException ex1){}
			
			return(re);
		
		}

		public void setInt(String propName, int val)
		{
				properties.put(propName, Integer.toString(val));
		}

		public void setLong(String propName, long val)
		{
				properties.put(propName, Long.toString(val));
		}

		/**
		 * Same parsing rules as getInt, using Long.parseLong.
		 */
		public long getLong(String propName, long defValue)
		{
			String rs = (String)properties.get(propName);

			if(rs == null)
				return(defValue);

			long re = defValue;
			try
			{
				re = Long.parseLong(rs);
			}
			catch(NumberFormatException ex1)
			{
				
			}

			return(re);

		}

    public Object getObject(String propName)
    {
        return(properties.get(propName));
    }
    
		
    /**caution: OK to store Strings*/
    public void setObject(String propName, Object val)
    {
            properties.put(propName, val);
    }
    
    /**
     * Casts the removed value, so a non-String stored via setObject throws ClassCastException.
     */
    public String remove(String propName)
    {
        return((String)properties.remove(propName));
    }
		
}
