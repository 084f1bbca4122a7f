package com.jalvelio.backup5.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding the application listeners
 *   
 */
public class BackupRuntime {

	/**
	 * The listeners to the runtime
	 */
	private List appListeners = Collections.synchronizedList(new ArrayList());

	/**
	 * The one and only runtime
	 */
	private static BackupRuntime runtime;

	/**
	 * This is a Singleton
	 */
	private BackupRuntime() {
		// Just to avoid anyone calling
	}

	/**
	 * Returns the one and only runtime
	 * 
	 * @return the runtime
	 */
	public static BackupRuntime getRuntime() {
		if (runtime == null) {
			runtime = new BackupRuntime();
		}
		return runtime;
	}

	/**
	 * Registers a listener for application events
	 * 
	 * @param listener
	 */
	public void addApplicationListener(ApplicationListener listener) {
		// A listener added twice is also called twice.
		appListeners.add(listener);
	}

	public void removeApplicationListener(ApplicationListener listener) {
		appListeners.remove(listener);
	}

	/**
	 * Used to fire an exit event up to the listeners
	 * 
	 * @param evt
	 * @throws ExitVetoException
	 */
	public void fireExitEvent(ApplicationEvent evt) throws ExitVetoException {
		Iterator it = appListeners.iterator();

		// Listeners run in registration order. The first ExitVetoException ends the loop, so later
		// listeners never see that exit event.
		while (it.hasNext()) {
			((ApplicationListener) it.next()).exitEvent(evt);
		}
	}

	/**
	 * To fire notification events
	 * 
	 * @param evt
	 */
	public void fireNotificationEvent(ApplicationEvent evt) {
		Iterator it = appListeners.iterator();

		// Every listener is notified in registration order. A runtime exception from one of them
		// stops the rest.
		while (it.hasNext()) {
			((ApplicationListener) it.next()).notificationEvent(evt);
		}
	}

	/**
	 * Always reports that we are not running as a service
	 * 
	 * @return true if the system is running for example as an nt service
	 */
	public boolean runningAsService() {
		return false;
	}

}
