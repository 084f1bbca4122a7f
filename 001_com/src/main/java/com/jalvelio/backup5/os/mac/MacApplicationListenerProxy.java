package com.jalvelio.backup5.os.mac;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class MacApplicationListenerProxy implements InvocationHandler {
	private Method setHandledMethod;

	/**
	 * Default Constructor
	 *  
	 */
	public MacApplicationListenerProxy() {
		super();
		try {
			// Looked up by name so that this class loads without the Apple classes. If the lookup
			// fails, the field stays null.
			setHandledMethod = Class.forName("com.apple.eawt.ApplicationEvent").getMethod("setHandled", new Class[] { boolean.class });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
	 *      java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString are answered here on the proxy's identity.
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals"))
				return new Boolean(proxy == args[0]);
			if (method.getName().equals("hashCode"))
				return new Integer(System.identityHashCode(proxy));
			return "MacApplicationListenerProxy@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		// Every listener method receives the event as its only argument.
		Object event = args[0];
		String query = method.getName();

		// Each handler's result is passed back through setHandled. Other method names are ignored,
		// and the call returns null.
		if (query.equals("handleQuit"))
			setHandledMethod.invoke(event, new Object[] { new Boolean(handleQuit()) });
		else if (query.equals("handlePreferences"))
			setHandledMethod.invoke(event, new Object[] { new Boolean(handlePreferences()) });

		else if (query.equals("handleAbout"))
			setHandledMethod.invoke(event, new Object[] { new Boolean(handleAbout()) });
		

		return null;
	}
	/**
	 * Override this method to run custom code when the application quits.
	 *  
	 * @return true or false. ( Usually 'true' )
	 */
	public boolean handleQuit() {
		// The base handlers all report false. Subclasses override them to act on the event.
		return false;
	}
	
	/**
	 * Override this method to run custom code when the preferences menu item
	 * is chosen.
	 *  
	 * @return true or false. ( Usually 'false' )
	 */
    public boolean handlePreferences(){
		return false;
	}

	/**
	 * Override this method to run custom code when the 'About' menu item is
	 * chosen.
	 *  
	 * @return true or false. ( Usually 'true' )
	 */
    public boolean handleAbout(){
		return false;
	}
}
