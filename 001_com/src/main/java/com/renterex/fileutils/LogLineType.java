/*
 * Classifies a log line by its first character. The character is matched against a one-letter
 * marker per type, taken from the log-messages resource bundle, with E, W or M kept when the
 * bundle entry is empty.
 */
package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.util.ResourceBundle;

public enum LogLineType {
    ERROR('E', "L_Error"), WARNING('W', "L_Warning"), INFO('M', "L_Message"), UNKNOWN(' ', null);
    private char marker;
    private final String rezId;

    LogLineType(char defaultMarker, String rezId) {
	this.rezId = rezId;
	this.marker = defaultMarker;
	if (rezId != null) {
	    String rez = BackupUtils.getLogMessages().getString(rezId);
	    if (rez != null && rez.length() > 0)
		this.marker = rez.charAt(0);
	}

    }

    public static void updateForLocale() {
	ResourceBundle rb = BackupUtils.getLogMessages();
	for (LogLineType llt : LogLineType.values()) {
	    // UNKNOWN has no resource key, so it keeps its space marker.
	    if (llt == UNKNOWN)
		continue;
	    String rez = rb.getString(llt.rezId);
	    if (rez != null && rez.length() > 0)
		llt.marker = rez.charAt(0);
	}
    }

    public static LogLineType lineTypeOf(String logLine) {
	if (logLine != null && logLine.length() > 0) {
	    char lead = logLine.charAt(0);
	    for (LogLineType llt : LogLineType.values()) {
		// Types are tried in declaration order, so if two markers coincide the earlier type wins.
		if (lead == llt.marker)
		    return llt;
	    }
	}
	return UNKNOWN;
    }
}
