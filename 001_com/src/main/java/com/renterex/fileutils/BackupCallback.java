/*
 * Callbacks for reporting progress, asking to close the connection, and summarising.
 */
package com.renterex.fileutils;

public interface BackupCallback{
    
    public void currentFile(String file);
    
    public boolean shouldCloseConnection();
    
    public void printSummary(int entries, String errorMsg);
}
