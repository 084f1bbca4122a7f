package com.jalvelio.guiutil;

/**
 * This interface allows generic information retrieval about a Task. A task is something that
 * needs to be done, hence the doTask() method.
 * Also, each task returns a text-message, about what it is doing, and method for getting the state
 * of the task, and also moving the task on to the next step.
 */
public interface Task
{
    /**
     * Returns the current value of the progress bar belonging to this task.
     * @return The current value of the progress bar.
     */
    public int getValue();

    /**
     * Returns the maximum value of the progress bar belonging to this task.
     * @return The maximum value of the progress bar.
     */
    public int getMaximum();

    /**
     * Gives arbitrary message about current state of the task that should be displayed in a
     * dedicated text-field.
     * @return A message about the current state of the task.
     */
    public String getMessage();

    /** Performs the given task, thereby placing the taskrunner in the state it should be at the completion of the task. */
    public void doTask();
}
