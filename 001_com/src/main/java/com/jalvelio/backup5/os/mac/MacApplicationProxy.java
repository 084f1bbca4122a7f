/*
 * Reaches the platform Application object through reflection, without a compile-time dependency on
 * those classes. init resolves the class, three of its methods and the listener interface into
 * static fields, and getApplication wraps the returned object in an instance. The instance methods
 * invoke the cached methods on that object and print any failure instead of throwing it.
 * addApplicationListener wraps a MacApplicationListenerProxy in a dynamic proxy of the platform
 * listener interface and registers it.
 */
package com.jalvelio.backup5.os.mac;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MacApplicationProxy {
	private static Method getApplicationMethod;
	private static Method setEnabledPreferencesMenuMethod;
	private static Method setEnabledAboutMenuMethod;
	private static Method addApplicationListenerMethod;
	private static Class listener;

	private Object app;

	static void init() throws Exception {
		Class cl = Class.forName("com.apple.eawt.Application");

		// A null parameter array selects the no-argument static getApplication.
		getApplicationMethod = cl.getMethod("getApplication", (Class[]) null);
		setEnabledPreferencesMenuMethod = cl.getMethod("setEnabledPreferencesMenu",
				new Class[] { boolean.class });
		setEnabledAboutMenuMethod = cl.getMethod("setEnabledAboutMenu",
				new Class[] { boolean.class });

		listener = Class.forName("com.apple.eawt.ApplicationListener");
		addApplicationListenerMethod = cl.getMethod("addApplicationListener",
				new Class[] { listener });
	}

	private MacApplicationProxy(Object app) {
		this.app = app;
	}

	public static MacApplicationProxy getApplication() {
		try {
			// Lookup runs only while getApplicationMethod is still null, which makes later calls
			// reuse the cached methods.
			if (getApplicationMethod == null) init();
			Object app = getApplicationMethod.invoke(null, (Object[]) null);
			return new MacApplicationProxy(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null after any reflection failure, so callers must check the result before using
		// it.
		return null;
	}

	public void setEnabledPreferencesMenu(boolean bool) {
		try {
			setEnabledPreferencesMenuMethod.invoke(app, new Object[] {new Boolean(bool)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void setEnabledAboutMenu(boolean bool) {
		try {
			setEnabledAboutMenuMethod.invoke(app, new Object[] {new Boolean(bool)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addApplicationListener(MacApplicationListenerProxy macBackupApplicationListenerProxy) {
		try {
			// The proxy is defined in the listener interface's class loader and sends every
			// interface call to the given handler.
			Object l = Proxy.newProxyInstance(listener.getClassLoader(),
					new Class[]{listener}, macBackupApplicationListenerProxy);
			addApplicationListenerMethod.invoke(app, new Object[]{l});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
