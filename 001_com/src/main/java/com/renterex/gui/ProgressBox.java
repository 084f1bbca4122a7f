/*
 * Shows a modal progress dialog that runs a Task on a background thread and polls it with a Swing
 * Timer. Each tick copies the task's message, value and maximum into the label and bar. showBox
 * builds and packs the content, starts the worker thread, then the timer, then makes the dialog
 * visible, which blocks because it is modal. Once a tick finds the thread no longer alive, the
 * timer stops, the bar is filled and the dialog hides, returning control to the caller of showBox.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.Task;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ProgressBox extends JDialog
    implements ActionListener {

	protected Component owner;
	protected JProgressBar progress;
	protected JLabel label;
	protected Timer timer;
	protected com.jalvelio.guiutil.Task task;
	protected Thread pThread;

	public ProgressBox(JDialog parent, Task task) {
		super(parent);

		this.owner = parent;
		this.setModal(true);
		this.task = task;
		// The dialog-parent variant polls every 500 ms; the frame-parent variant below polls every
		// 300 ms.
		this.timer = new Timer(500, this);
		this.label = new JLabel();
		this.progress = new JProgressBar();
	}

	public ProgressBox(JFrame parent, Task task) {
		super(parent);

		this.owner = parent;
		this.setModal(true);
		this.task = task;
		this.timer = new Timer(300, this);
		this.label = new JLabel();
		this.progress = new JProgressBar();
	}

	public void showBox() {
		this.initComponents();
		this.pack();
		this.setLocationRelativeTo(this.owner);
		(this.pThread = new Thread(new TaskRunner())).start();
		this.timer.start();
		super.setVisible(true);
	}

	private void initComponents() {
		JPanel base = new JPanel(new BorderLayout(3, 3));
		JPanel inner = new JPanel(new GridLayout(2, 1, 3, 10));

		inner.add(this.label);
		this.label.setText(this.task.getMessage());

		this.progress.setMaximum(this.task.getMaximum());
		inner.add(this.progress);

		inner.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
		base.add(inner, BorderLayout.SOUTH);

		this.setContentPane(base);
	}

	public void setProgressVisible(boolean b) {
		this.progress.setVisible(b);
	}

	public void setIndeterminate(boolean b) {
		this.progress.setIndeterminate(b);
	}

	public void actionPerformed(ActionEvent evt) {
		// When the worker has finished, the bar is set to the task's maximum so it ends full even
		// if the last poll saw a lower value.
		if (!this.pThread.isAlive()) {
			this.timer.stop();
			this.progress.setValue(this.task.getMaximum());
			this.setVisible(false);
		} else {
			this.label.setText(this.task.getMessage());
			this.progress.setValue(this.task.getValue());
			this.progress.setMaximum(this.task.getMaximum());
		}
	}

	class TaskRunner implements Runnable {
		public void run() {
			// doTask runs off the event thread; only the timer's actionPerformed, which runs on
			// the event thread, touches the Swing components.
			task.doTask();
		}
	}
}
