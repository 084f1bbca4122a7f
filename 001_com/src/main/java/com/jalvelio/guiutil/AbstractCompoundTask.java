package com.jalvelio.guiutil;

/**
 * Base for compound tasks. Subclasses write the protected fields, and the getters here only read
 * them back.
 */
public abstract class AbstractCompoundTask implements CompoundTask {
    protected int maximum;
    protected int value;
    protected int currentMax;
    protected int currentValue;
    protected String currentDesc = "";
    protected String message = "";
    protected boolean displayCurrentProgress = false;
    /**
     * Starts as NO_TRANSACTION until a subclass changes it.
     */
    protected int transactionState = CompoundTask.NO_TRANSACTION;

    /**
     * Returns maximum value for the subtask.
     */
    public int currentMax() {
        return currentMax;
    }

    /**
     * Returns a string describing the current subtask.
     */
    public String currentTaskDescription() {
        return currentDesc;
    }

    /**
     * Returns current progress of the subtask.
     */
    public int currentValue() {
        return currentValue;
    }

    /**
     * Tells the caller whether a progress indicator for the subtask
     * should be made visible.
     */
    public boolean displayCurrentProgress() {
        return displayCurrentProgress;
    }

    /**
     * Returns maximum progress value of the task. The task is complete when
     * getValue returns this value.
     */
    public int getMaximum() {
        return maximum;
    }

    public String getMessage() {
        return message;
    }

    public int getValue() {
        return value;
    }

    public int getTransactionState() {
        return transactionState;
    }

    /**
     * Tells the caller whether the task was performed successfully.
     * Intended to be called after the task is complete.
     */
    public boolean wasSuccessful() {
        // Always reports success, so a subclass whose work can fail has to override this.
        return true;
    }
}
