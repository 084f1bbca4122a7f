package com.renterex.fileutils;

import java.util.Vector;

/**
 * Collects lines in a shared Vector, tagged "M:", "E:" or "W:" so readers can tell messages,
 * errors and warnings apart.
 */
public class BasicTaskLogger extends AbstractFileLogger {

    private Vector progressLog;

    public BasicTaskLogger(Vector progressLog, UserLog log) {
        super(log);
        this.progressLog = progressLog;
    }

    /**
     * Adds the message to <code>progressLog</code>, prefixed with "M:".
     *
     * @param s The message to log.
     */
    public void prlog(String s) {
        progressLog.addElement("M:" + s);
    }

    /**
     * Adds the error message to <code>progressLog</code>, prefixed with "E:".
     *
     * @param s The error message to prefix and log.
     */
    public void prlogErr(String s) {
        progressLog.addElement("E:" + s);
    }

    public void prlogWarn(String s) {
        progressLog.addElement("W:" + s);
    }

}
