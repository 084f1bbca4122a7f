/*
 * Opens a URL in a browser, choosing how by the os.name system property: JRas.ShellExec on
 * Windows, Util.openURL on Mac, and otherwise a command line built from the first browser binary
 * found; IOExceptions are printed rather than thrown.
 */
package com.jalvelio.util;

import com.jalvelio.backup5.os.mac.Util;
import com.renterex.dialup.JRas;

import java.io.File;
import java.io.IOException;

public class LaunchUtils {
	
	public static void launchBrowser(String url) {
		String osName = System.getProperty("os.name").toLowerCase();
	
		if (osName.startsWith("windows")) {
			JRas.ShellExec(url);
		} else if (osName.startsWith("mac")) {
			try {
				Util.openURL(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File firefox = new File("/usr/bin/firefox");
			File mozilla = new File("/usr/bin/mozilla");
	
			if (firefox.exists()) {
				// The browser path and the URL are joined with a space into one command string,
				// which exec splits on whitespace.
				url = firefox.getAbsolutePath() + " " + url;
			} else if (mozilla.exists()) {
				url = mozilla.getAbsolutePath() + " " + url;
			} else {
				url = "netscape " + url;
			}
	
			try {
				Runtime.getRuntime().exec(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
