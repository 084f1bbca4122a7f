/*
 * Modal dialog that lets the user type or browse for a network share path and checks its form
 * before closing. Commands from the browse button and the button panel all go to actionPerformed.
 * OK hides the dialog only when the text starts with two backslashes and names a server plus one
 * share, optionally with a trailing backslash. The caller shows it, then reads isCancelled and
 * getPath.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class is used to let the user enter a (smb) UNC path.
 */
public class UNCDialog extends JDialog implements ActionListener {
	
	private JTextField uncPathTf;
	private JButton browseBt;	
	
	/**
	 * Starts true, so any close other than a valid OK reports a cancel.
	 */
	private boolean cancelled = true;
		
	private HelpFrame help;
	private ResourceBundle resources = BackupUtils.getLbMessages();	
				
	/**
	 * Creates a new <code>UNCDialog</code> instance.
	 *
	 * @param parent the parent Frame for the dialog.
	 */
	public UNCDialog(Frame parent) {
		// The true argument makes the dialog modal, so showing it blocks the caller until a button
		// hides it.
		super(parent, true);
		this.setTitle(resources.getString("U_D_Add_UNC_Path"));
		init();
	}
		
	void init() {		
		this.uncPathTf = new JTextField("\\\\"); //default. To type the first one needs to use escape characters.
		this.browseBt = new JButton(resources.getString("Browse"));
		this.browseBt.setActionCommand("browse");
		this.browseBt.addActionListener(this);
											
		JPanel content = new JPanel(new BorderLayout(5, 5));
		
		ButtonPanel buttons = new ButtonPanel();
		buttons.createOkCancelHelp(this);
		
		content.add(buttons, BorderLayout.SOUTH);			
					
		content.add(new JLabel(resources.getString("U_D_UNC_Path")), BorderLayout.NORTH);
		content.add(this.uncPathTf, BorderLayout.CENTER);
		content.add(this.browseBt, BorderLayout.EAST);
				
		content.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));			
		this.setContentPane(content);

		// Pressing Enter acts as OK and so goes through the same validation.
		getRootPane().setDefaultButton(buttons.getButtonByAction("OK_ACTION"));

		pack();
	} 
	
	public String getPath() {
		return uncPathTf.getText();
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("browse")) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle(resources.getString("U_D_Select_share"));
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			int ret = fileChooser.showDialog(this, resources.getString("Select"));
			if (ret == JFileChooser.APPROVE_OPTION) {
				File sf = fileChooser.getSelectedFile();
				// The chosen directory may be a local path; it is only checked when OK is pressed.
				uncPathTf.setText(sf.toString());									
			}										
		}
		else if (ae.getActionCommand().equals("OK_ACTION")) {
				String entered = uncPathTf.getText().trim();
				// too short input leaves nothing after the leading "\\" and is reported as invalid
				String workstr = entered.length() < 2 ? "" : entered.replace('/', '\\').substring(2);
				int f = workstr.indexOf('\\');
				int l = workstr.lastIndexOf('\\');
				// The prefix test uses the raw text, so //server/share fails, and so does \\server
				// with no share part.
				if (!entered.startsWith("\\\\") || f==-1) {
					MessageFormat mf = new MessageFormat(resources.getString("U_D_Invalid_UNC_path_TEMPLATE"));								
					JOptionPane.showMessageDialog(this, mf.format(new Object[]{entered}),resources.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// For server\share\dir, f is 6 and i is 12, not the last index 15, so it is
				// rejected and the suggestion is entered cut at i+2, \\server\share, the +2 making
				// up for the dropped prefix; server\share\ passes because i is its last index.
				int i = workstr.indexOf('\\', f+1);
				if (f!=l && i!=(workstr.length()-1)) {
					String correct = entered.substring(0, i+2);
					MessageFormat mf = new MessageFormat(resources.getString("U_D_Invalid_UNC_share_TEMPLATE"));								
					JOptionPane.showMessageDialog(this, mf.format(new Object[]{entered,correct}),resources.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			cancelled = false;
			this.setVisible(false);
		}
		else if (ae.getActionCommand().equals("CANCEL_ACTION")) {
			this.setVisible(false);
		}
		else if (ae.getActionCommand().equals("HELP_ACTION")) {
			// The help window is built once and then reused, with its link reset each time.
			if (help==null) {
				ResourceBundle lbMessages = BackupUtils.getLbMessages();
				help = new HelpFrame(this, lbMessages);
				help.setLink("help/nwshare.html");
				help.setVisible(true);
				this.repaint();
			}
			else {
				help.setLink("help/nwshare.html");
				help.setVisible(true);
			}
		}
	}
}
