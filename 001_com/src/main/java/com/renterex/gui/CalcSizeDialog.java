/*
 * Modal dialog that counts the files and total size in a FileCollector's selection. The counting
 * runs on a low-priority worker thread started in the constructor, while labels show its progress.
 * The collector reports each directory through the callback methods. On success or error the
 * worker posts CalcSizeRunnable to the event thread. That runnable reads the shared stats, error
 * and stopped fields to fill the file table and set the title. One button starts as Cancel, which
 * interrupts the worker, and then becomes Ok, which closes the dialog.
 */
package com.renterex.gui;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.FileCollector;
import com.renterex.fileutils.FileCollectorCallback;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Dialog that calculates and shows the file count and size
 * of the current backup selection.
 *
 */
public class CalcSizeDialog extends JDialog implements ActionListener,
    FileCollectorCallback {

  private FileCollector fileCollector;
  private JButton okButton;
  private SafeLabel dir;
  private SafeLabel stat;
  private SafeLabel mf;
  private SafeLabel disclaimer;
  private Thread dthread;
  /**
   * Set by the worker when it is interrupted.
   */
  private boolean stopped = false;
  /**
   * Starts true and is cleared only after every step in doCalcSize succeeds. Any earlier exit
   * leaves the error state.
   */
  private boolean error = true;
  private boolean DEBUG = false;
  private ResourceBundle messages;
  private FileSizesPanel sizesPanel;
  /**
   * Written by the worker thread and read by CalcSizeRunnable on the event thread.
   */
  private IndexModel.SelectionStats stats;
  private Logger log = Logger.getLogger(CalcSizeDialog.class);

  /**
   * @see com.renterex.fileutils.FileCollectorCallback#currentDir(File)
   */
  public void currentDir(File dir) {
    // Called by the collector as it visits each directory; only the directory's own name is shown,
    // not its path.
    this.dir.setText(dir.getName());
  }

  /**
   * @see com.renterex.fileutils.FileCollectorCallback#currentFileCount(int)
   */
  public void currentFileCount(int count) {
  }

  /**
   * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
   * Listen for all the buttons
   */
  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();

    // Ok hides and disposes the dialog. Cancel interrupts the worker and turns the button into Ok,
    // so the next press closes.
    if (command.equals("Ok")) {
      setVisible(false);
      dispose();
      return;
    }
    if (command.equals("Cancel")) {
      dthread.interrupt();
      setcanceltoOk();
    }
  }

  private void setcanceltoOk() {
    okButton.setActionCommand("Ok");
    okButton.setText(messages.getString("Ok"));
  }

  /**
   * Constructor
   * 
   * @param fileCollector
   *          The fileCollector holding the selection set to be analyzed.
   */
  public CalcSizeDialog(JFrame frame, FileCollector fileCollector) {

    super(frame, true);

    messages = BackupUtils.getLbMessages();
    setTitle(messages.getString("C_S_TITLE"));

    // The callback is set before the worker starts, so directory progress from getFileCollection
    // reaches the dir label.
    fileCollector.setCallback(this);

    this.fileCollector = fileCollector;

    // The close box does nothing by itself; the windowClosing listener below stops the worker and
    // then disposes.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    initDialog();
    pack();
    setLocationRelativeTo(frame);

    dthread = new Thread(new doCalcSize());
    dthread.setPriority(Thread.MIN_PRIORITY + 1);
    dthread.start();

    // Each mouse release in the table rebuilds the stat text from the panel's current file count
    // and total size.
    sizesPanel.filetable.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent me) {
        stat.setText(messages.getString("C_S_File_count")
            + sizesPanel.getNumFiles() + " " 
            + messages.getString("C_S_Total_size")
            + BackupUtils.dispKb(sizesPanel
                .getTotSize()));
        repaint();
      }
    });

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Interrupts a running worker and waits at most 100 ms for it before disposing, so closing
        // never blocks for long.
        if (dthread.isAlive()) {
          dthread.interrupt();
          try {
            dthread.join(100);
          }
          catch (InterruptedException ex) {
            // Swallow interruption when told to exit
          }
        }
        setVisible(false);
        dispose();
      }
    });
  }

  private void initDialog() {

    JPanel cPanel = new JPanel(new BorderLayout(5, 5));
    cPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    okButton = new JButton(messages.getString("Cancel"));
    okButton.setActionCommand("Cancel");
    okButton.addActionListener(this);
    JPanel bPanel = new JPanel();
    bPanel.add(okButton);
    cPanel.add(bPanel, BorderLayout.SOUTH);

    JPanel dirPanel = GUIFactory.createEtchedPanel();
    dirPanel.setLayout(new GridLayout(0, 1));

    // The blank text gives the label some width before pack sizes the dialog.
    dir = new SafeLabel("                      ");
    dirPanel.add(dir.getJLabel());

    stat = new SafeLabel(messages.getString("C_S_Collecting_files")); 
    dirPanel.add(stat.getJLabel());

    mf = new SafeLabel(messages.getString("C_S_Mandatory_files")); 
    dirPanel.add(mf.getJLabel());

    cPanel.add(dirPanel, BorderLayout.NORTH);

    sizesPanel = new FileSizesPanel(fileCollector.getSelectionSet());
    cPanel.add(sizesPanel, BorderLayout.CENTER);
    this.setContentPane(cPanel);
    // Makes Enter trigger the button, which acts as Cancel or Ok depending on its current command.
    this.getRootPane().setDefaultButton(okButton);
  }

  protected void finalize() throws Throwable {
    if (DEBUG)
      System.out.println("CalcSize finalized");
    super.finalize();
  }

  /**
   * Runs on the event thread once the calculation has ended and
   * fills the file table or shows the final state in the title.
   */
  class CalcSizeRunnable implements Runnable {
    public void run() {
      IndexModel model = null;
      if (stopped)
        setTitle(messages.getString("Stopped")); 
      else if (!error && stats.fileCount <= 50000) {

        try {
          model = BackupCoreFactory.getIndexModel();
          // Reads the selected files from the index written by the calculation. The finally block
          // closes the model again.
          model.openOldIndex();

          sizesPanel.setFileList(model.getSelectedFilesByName());
        } catch (IndexingException e) {
          log.error("Unable to open index model selected files",e);
          e.printStackTrace();
        } finally {
          model.close();
        }
        
        setTitle(messages.getString("Completed")); 
        sizesPanel.repaint();
      } else if (stats.fileCount > 50000) {
        setTitle("Too many files to display in table"); 
      } else {
        setTitle(messages.getString("Error"));
      }

      setcanceltoOk();
    }

  }

  private class doCalcSize implements Runnable {
    public void run() {
      // A fresh stats object keeps stats non-null even if an exception comes before
      // getFileCollection returns, because CalcSizeRunnable reads stats.fileCount.
      stats = new IndexModel.SelectionStats();
      IndexModel model = null;
      try {
        model = BackupCoreFactory.getIndexModel();
        model.open();
        // An interrupt during this pause, such as an early Cancel, ends the run through the
        // InterruptedException branch.
        Thread.sleep(100);
        
        stats = fileCollector.getFileCollection(model);
        stat.setText(messages.getString("C_S_Calculating")); 

        sizesPanel.setTotSize(stats.backupSize);
        sizesPanel.setNumFiles(stats.fileCount);
        dir.setText(messages.getString("C_S_Backup_set")); 
        stat.setText(messages.getString("C_S_Files_and_directories") + " "
            + stats.total() + "   " + messages.getString("C_S_Total_size")
            + " " + BackupUtils.dispKb(stats.backupSize));

        mf.setText(messages.getString("C_S_Mandatory_files")
            + messages.getString("C_S_Calculating")); 

        // The mandatory-file size is computed only after the selection totals are shown; until
        // then the mf label reads "calculating".
        long mfSize = fileCollector.getMandatoryFileListSize();

        mf.setText(messages.getString("C_S_Mandatory_files") + " "
            + fileCollector.getMandatoryFileList().size() + "   "
            + messages.getString("C_S_Total_size") + " "
            + BackupUtils.dispKb(mfSize));

        // Cleared just before posting CalcSizeRunnable, so the runnable sees a successful run.
        error = false;

        SwingUtilities.invokeLater(new CalcSizeRunnable());
      } catch (InterruptedException e1) {
        // On interrupt the worker returns without posting CalcSizeRunnable; the Cancel handler has
        // already switched the button to Ok.
        stopped = true;
        stat.setText(messages.getString("Stopped")); 
        mf.setText("");
        return;
      } catch (Exception e) {
        // For any other exception the message goes into the stat label and error stays true, so
        // CalcSizeRunnable sets the Error title unless stats.fileCount is above 50000.
        stat
            .setText("Error while calculating size: " + e.getMessage());
        SwingUtilities.invokeLater(new CalcSizeRunnable());
        return;
      } finally {
        // The index model opened by the worker is closed on every exit path, including interrupt
        // and error.
        if(model != null) {
          model.close();
        }
      }
    }
  }

}
