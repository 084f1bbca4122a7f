package com.renterex.dialup;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class DialupManager {

	private DialupConnection dcon;
	private Timer dtimer;
	private TimerTask task;
	private Properties con;
	private int delaytime;

	private static DialupManager defaultInstance;

	private DialupManager(Properties p, TimerTask t, int delaytime) {
		this.con = p;
		this.task = t;
		this.delaytime = delaytime;

		// Every construction replaces the shared instance.
		defaultInstance = this;
	}

	/**
	 * Returns null until setupDefaultInstance has been called.
	 */
	public static DialupManager getInstance() {
		return defaultInstance;
	}

	/**
	 * Setup the default instance of the DialupManager connection
	 * 
	 * @param task a TimerTask that gets run when the disconnect timer expires
	 * @param timeout the amount of milliseconds to wait before disconnect
	 * 
	 * @return the DialupManager instance
	 */
	public static DialupManager setupDefaultInstance(Properties p, TimerTask task, int timeout) {
		// The first caller's properties, task and timeout win. Later calls return the existing
		// instance and ignore their arguments.
		if (defaultInstance != null)
			return defaultInstance;
		else
			return defaultInstance = new DialupManager(p, task, timeout);
	}

	/**
	 * Set the dialup properties so you can connect to a different ISP or RAS Entry
	 * 
	 * @param p modem properties
	 */
	public void setDialupProperties(Properties p) {
		this.con = p;
	}

	public void disableTimeout() {
		if (dtimer != null)
			dtimer.cancel();
	}

	public boolean isConnected() {
		if ((dcon != null) && (dcon.isConnected()))
			return true;
		else
			return false;
	}

	public boolean connect(DialupConnectionListener dcl) throws DialupException, InterruptedException {
		// Cancels any pending delayed disconnect. An existing live connection is reused, and
		// failures surface as exceptions, never as false.
		if (dtimer != null)
			dtimer.cancel();

		if ((dcon == null) || (!dcon.isConnected())) {
			dcon = DialupFactory.getDialupConnection(con);
			dcon.addDialupConnectionListener(dcl);
			dcon.Dial();
			dcon.removeDialupConnectionListener(dcl);
		}

		return true;

	}

	public void disconnect() {
		if (dtimer != null)
			dtimer.cancel();


		// A cancelled Timer cannot be reused, so each call creates a new daemon timer, which will
		// not keep the JVM alive.
		dtimer = new Timer(true);
		// A TimerTask can be scheduled only once, so the delegate lets the same task run after
		// every disconnect.
		dtimer.schedule(new DialupManager.ReusableTaskDelegate(task), delaytime);
	}

	public void disconnectNow() {
		if (dtimer != null)
			dtimer.cancel();

		if (dcon != null)
			dcon.Hangup();
	}

	public boolean isConnectedAndNotGrabbed() {
		// isConnected has already checked that dcon is non-null.
		if ((isConnected()) && (!dcon.isGrabbedConnection()))
			return true;
		else
			return false;
	}

	static class ReusableTaskDelegate extends TimerTask {
		private TimerTask task;
		ReusableTaskDelegate(TimerTask t) {
			this.task = t;
		}

		public void run() { task.run(); }
	}
}
