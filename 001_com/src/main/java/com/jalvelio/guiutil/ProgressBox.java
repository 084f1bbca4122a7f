package com.jalvelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Runs a Task on a background thread and polls its message and progress every 500 ms on the event
 * thread.
 */
public class ProgressBox extends JDialog implements ActionListener
{
  /** the progress bar */
  protected JProgressBar progress;

  /** the progress label */
  protected JLabel label;

  /** timer used for getting progress updates */
  private javax.swing.Timer timer;

  /** the task we are running */
  private Task task;

  /** the task thread */
  private Thread pThread;

  /**
   * Construct a new ProgressBox with a parent dialog
   */
  public ProgressBox(JDialog parent, Task task)
  {
    super(parent);
    this.task = task;
    init();
  }

  /**
   * Construct a new ProgressBox with a parent frame
   */
  public ProgressBox(JFrame parent, Task task)
  {
    super(parent);
    this.task = task;
    init();
    setLocationRelativeTo(parent);
  }

  /**
   * Init the dialog
   */
  protected void init()
  {
    initComponents();
    pack();
    timer = new javax.swing.Timer(500, this);
  }

  /**
   * The thread is started before the timer, so pThread is set by the first tick. Each call to show
   * runs the task again on a new thread.
   */
  public void show()
  {
    pThread = new Thread(new ProgressThread());
    pThread.start();
    timer.start();
    super.show();
  }

  private void initComponents()
  {
    JPanel superPanel = new JPanel(new BorderLayout());

    JPanel lblPanel = new JPanel(new FlowLayout())
    {
      public Dimension getMinimumSize()
      {
        return new Dimension(120, 20);
      }

      public Dimension getPreferredSize()
      {
        return getMinimumSize();
      }
    };

    label = new JLabel("  ");
    lblPanel.add(label);

    progress = new JProgressBar();
    JPanel progPanel = new JPanel(new FlowLayout());
    progPanel.add(progress);

    superPanel.add(lblPanel, BorderLayout.NORTH);
    superPanel.add(progPanel, BorderLayout.CENTER);

    setContentPane(superPanel);
  }

  /**
   * Indicates that the task has completed
   */
  protected void taskCompleted(Task t) {}

  /**
   * Handle timer ticks
   */
  public void actionPerformed(ActionEvent ae)
  {
    // check for task completion
    if (!pThread.isAlive())
    {
      timer.stop();
      progress.setValue(0);
      // This hook is called on the event thread.
      taskCompleted(task);
    }
    else
    {
      // These getters are called from the event thread while doTask runs on another thread, so
      // Task must tolerate concurrent reads.
      label.setText(task.getMessage());
      progress.setMaximum(task.getMaximum());
      progress.setValue(task.getValue());
    }
  }

  /**
   * Inner class for running task in background.
   */
  class ProgressThread implements Runnable
  {
    public void run()
    {
      task.doTask();
    }
  }
}
