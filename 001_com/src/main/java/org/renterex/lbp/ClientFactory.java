/*
 * Holds the classes used for password requestors and backup clients in static fields that the
 * setters can replace, and builds a new instance by reflection on every call. A requestor whose
 * direct superclass is GUIPasswordRequestor is built through its one-argument Component
 * constructor; every other requestor needs a no-argument constructor.
 */
package org.renterex.lbp;

import java.awt.Component;
import java.lang.reflect.Constructor;

/**
* can be used to get client implementation without needing to know which class will be returned.
*
* 
*/
public class ClientFactory
{
	private static Class defaultClient = null;

	private static Class passwordRequestor = null;

	public final static PasswordRequestor getPasswordRequestor(Component owner)
	{
		// Returns null until a requestor class has been registered.
		if (passwordRequestor == null) return null;
		PasswordRequestor pr = null;
		try {
			// Only direct subclasses match; a class two levels below GUIPasswordRequestor takes
			// the no-argument path.
			if (passwordRequestor.getSuperclass() == GUIPasswordRequestor.class)	 	// call constructor that accept owner
			{
				Constructor cons = passwordRequestor.getConstructor(new Class[] { Component.class });
				pr = (PasswordRequestor) cons.newInstance(new Object[] { owner });
			} else 
				pr = (PasswordRequestor) passwordRequestor.newInstance();
		} catch (Exception e) { throw new RuntimeException("could not instanciate password requestor:" + e.getMessage()); }

		return pr;
	}

	public static void setPasswordRequestorImpl(Class pr)
	{
		passwordRequestor = pr;
	}

	/**
	* return the appropriate client
	*
	* 
	**/
	public static AbstractBackupClient getClientImplementation() throws InstantiationException, IllegalAccessException
	{
		if(defaultClient == null)
			try 
			{
				String version = System.getProperty("java.specification.version");
				// Plain string comparison: "1.4", "9" and "11" sort after "1.3", while "1.3" and
				// "1.2" pick the 1.3 client.
				if (version.compareTo("1.3") > 0)
					defaultClient = Class.forName("org.renterex.lbp.JSSEBackupClient");
				else
					defaultClient = Class.forName("org.renterex.lbp.JSSE13BackupClient");
			}
			catch(ClassNotFoundException e)
			{
				throw new RuntimeException("SSL client implementation not found");
			}

		// Instantiation failures surface as the declared checked exceptions.
		return(AbstractBackupClient)defaultClient.newInstance();
	}

	public static void setBackupClientImplementation(Class c)
	{
		defaultClient = c;
	}
}
