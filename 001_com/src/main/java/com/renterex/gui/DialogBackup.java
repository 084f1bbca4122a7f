package com.renterex.gui;

// SKELETON: to be written for real (issue 3).
public class DialogBackup {
    public static void startBackup(String[] args) {
        throw new UnsupportedOperationException("SKELETON: to be written for real (issue 3).");
    }
}
