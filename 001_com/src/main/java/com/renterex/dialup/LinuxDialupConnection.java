package com.renterex.dialup;

import com.renterex.shared.BackupUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Dials by running the startscript property as an external process and judging the result from
 * that process's state and error output. Dial starts the script and waits two seconds. If the
 * script is still running, Dial passes each error-stream line to the listener as an event, and
 * when a line contains "CONNECT" it sends an authenticating message, waits ten seconds and
 * returns. If the script has already ended, a nonzero exit code becomes a DialupException, and a
 * zero exit code makes Dial return quietly. Hangup destroys the process.
 */
class LinuxDialupConnection extends AbstractDialupConnection
{
	Process conproc;
	BufferedReader sin;
	BufferedReader ein;
	InputStream inp;
	String startscr;
	boolean connected;
	boolean openConnection;

	/**
	 * Source of the localized "L_D_C_Authenticating" text sent after a CONNECT line.
	 */
	private ResourceBundle messages;

	public LinuxDialupConnection(Properties p) {
		startscr = (String) p.get("startscript");
		connected = false;
		messages = BackupUtils.getLogMessages();
	}

	/**
	 * Use the startscript property to dial up the connection.
	 */
	public void Dial() throws DialupException, InterruptedException {
		try { 
			conproc = Runtime.getRuntime().exec(startscr);
		} catch (IOException ioex) {
			// Failure to start the script is reported as bad settings, because the script path
			// comes from the settings.
			throw new DialupException("Invalid dialup settings:" + ioex.getMessage(), DialupConnection.INVALID_DIALUP_SETTINGS);
		}

		sin = new BufferedReader(new InputStreamReader(conproc.getInputStream()));
		ein = new BufferedReader(new InputStreamReader(conproc.getErrorStream()));

		try { 
			// This pause gives the script time to either fail fast or still be running when
			// exitValue is checked next.
			Thread.sleep(2000);
		} catch (Exception ex) {
			throw new InterruptedException("interrupted by user");
		}

		try {
			// exitValue throws IllegalThreadStateException while the process is still running, so
			// that case enters the catch block below.
			conproc.exitValue();
		} catch (IllegalThreadStateException istex) {

			openConnection = true; 

			inp = conproc.getErrorStream();
			try {
				// The loop ends on a CONNECT line or when the script exits; either way Dial then
				// returns normally.
				while (this.processBusy()) {
					if (inp.available() > 0) {
						String status = ein.readLine();
						fireEvent(new DialupEvent(status));

						if (status.indexOf("CONNECT") > -1) {
							fireEvent(new DialupEvent(messages.getString("L_D_C_Authenticating")));
							try {
								// Gives the connection time to authenticate before Dial returns;
								// an interrupt here only shortens the wait.
								Thread.sleep(10000);
							} catch (InterruptedException ie) {}
							break;
						}
					}
				}
			} catch (IOException ioex) {
				throw new DialupException("Error opening connection", DialupConnection.DISCONNECTED);
			}
			return;
		}

		// Reached only when the script had already ended within the first two seconds.
		int exitvalue = conproc.exitValue();
		if (exitvalue != 0) {
			try { 
				// If error output is waiting, its first line is included in the message along with
				// the exit code, for example "Script error: <line> exitcode: 1".
				if (ein.ready()) {
					String str = "Script error: " + ein.readLine() + " exitcode: " + exitvalue;
					throw new DialupException(str, DialupConnection.INVALID_DIALUP_SETTINGS);
				}
			} catch (IOException ioex) {
				throw new DialupException(ioex.getMessage(), DialupConnection.INVALID_DIALUP_SETTINGS);
			}
			throw new DialupException("Dialup fail, exit code: " + exitvalue, DialupConnection.INVALID_DIALUP_SETTINGS);
		}   
	}

	/**
	 * Check if the process is still busy
	 */
	private boolean processBusy() {
		// Uses the IllegalThreadStateException from exitValue as the test for a process that has
		// not ended.
		try {
			conproc.exitValue();
			return false;
		} catch (IllegalThreadStateException tsex) {
			return true;
		} 
	}

	/**
	 * Destroy the dialup process
	 */
	public void Hangup() {
		// The script process is destroyed whenever one has been started.
		if (conproc != null) {
			conproc.destroy();
			// Clears the flag so that isConnected reports false after a hangup.
			connected = false;
		}
	}

	/**
	 * @see DialupConnection
	 */
	public boolean isConnected() {
		return connected;
	}
}
