/*
 * Thread named "ProgressThread" that runs a Task's doTask once; with the no-argument constructor,
 * setTask must be called before start.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.Task;

class ProgressThread extends Thread {
	private Task task;

	public ProgressThread(Task task) {
		super("ProgressThread");
		this.task = task;
	}

	public ProgressThread(){
		super("ProgressThread");
	}
	public void run() {
		task.doTask();
	}

	public void setTask(Task task){
		this.task=task;
	}
}
