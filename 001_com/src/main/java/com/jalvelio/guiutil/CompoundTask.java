/*
 * Extends Task with a subtask's description, progress range and visibility flag, plus a
 * transaction state and success flag.
 */
package com.jalvelio.guiutil;

public interface CompoundTask extends Task {
    public static final int NO_TRANSACTION = 0;
    public static final int TRANSACTION_IN_PROGRESS = 1;

    public String currentTaskDescription();
    public boolean displayCurrentProgress();
    public int currentMax();
    public int currentValue();
    public int getTransactionState();
    public boolean wasSuccessful();
}
