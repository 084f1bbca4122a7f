/*
 * Wizard step that asks whether the user is new or already has an account. initPanel builds two
 * grouped radio buttons, with new user preselected. It also adds an HTML explanation label that
 * stays hidden until the existing-user button is picked. isComplete copies the choice into the
 * wizard iterator's data under newUser as the string true or false, and never holds the step back.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class UserTypePanel extends WizardStep implements ActionListener {
	ButtonGroup newUserBg;
	JRadioButton newUserRb;
	JRadioButton oldUserRb;
    JLabel lab;
    WizardStep nextstep;
    ResourceBundle messages;    
    private WizardIterator iterator;    
	
	/**
	 * Without an iterator the step still works, but isComplete records nothing.
	 */
	public UserTypePanel() {
		this(null);
	}
	
	public UserTypePanel(WizardIterator iterator) {
		super();
		
		messages = BackupUtils.getLbMessages();
		
		this.iterator = iterator;
		  
		this.stepName = "UserTypeStep";
		this.stepTitle = messages.getString("W_S_User_Type_Step");
		this.stepDescription = messages.getString("W_S_User_Type_Step_Desc");		
	}
		
	protected void initPanel() {
		panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(20,10,10,10));
		
		/* Account Type Panel */
		JPanel p1 = new JPanel(new BorderLayout());
		JPanel accountPanel = new JPanel(new BorderLayout());
		accountPanel.setBorder(createTitledContentBorder("Account Type"));
		newUserBg = new ButtonGroup();
				
		// Preselected, which matches the explanation label starting hidden.
		newUserRb = new JRadioButton(messages.getString("S_W_NEW_USER_RB"), true); 
		newUserRb.setActionCommand("newUser");
		newUserRb.addActionListener(this);		
		
		oldUserRb = new JRadioButton(messages.getString("S_W_EXISTING_USER_RB"));
		oldUserRb.setActionCommand("oldUser");
		oldUserRb.addActionListener(this);
		
		// The group makes the two buttons mutually exclusive, so isNewUser only needs to read one
		// of them.
		newUserBg.add(this.oldUserRb);
		newUserBg.add(this.newUserRb);
				
		
		accountPanel.add(newUserRb, BorderLayout.NORTH);
		accountPanel.add(oldUserRb, BorderLayout.SOUTH);
		
		
	       	
		// The label is assembled as HTML from message entries, with the two uses as list items.
		StringBuffer buf = new StringBuffer();
		buf.append(messages.getString("S_W_Backing_up_2_uses"));
		buf.append("<ol>");	
		buf.append("<li>").append(messages.getString("S_W_Backing_up_connect"));		
		buf.append("<li>").append(messages.getString("S_W_Backing_up_reconnect"));

		buf.append("<ul>");		
            	lab = GUIFactory.createHTMLLabel(buf.toString());
                lab.setVisible(false);
                
		p1.add(new JLabel(messages.getString("S_W_PLEASE_CONF")),BorderLayout.CENTER);
		p1.add(accountPanel, BorderLayout.SOUTH);
		
		panel.add(p1, BorderLayout.NORTH);
		panel.add(lab, BorderLayout.SOUTH);
	}
	
	public boolean isNewUser() {
		return newUserRb.isSelected();
	}
	
    /**
     * Stores the choice on every call, so the stored value follows the latest selection; returns
     * true because one button is always selected.
     */
    public boolean isComplete() {
        if (iterator != null) {
            if (this.newUserRb.isSelected()) iterator.setWizardData("newUser", "true");
            else iterator.setWizardData("newUser", "false");
        }
        return true;
    }
	
	public JComponent getDefaultFocusComponent() {
		return newUserRb;
	}
	
	public JComponent getLastInputComponent() {
		return oldUserRb;
	}
	
	public String getHelp() {
		return "help/wizard/account_type.html";
	}	
		
	/**
	 * Shows the explanation only while the existing-account button is selected.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("newUser")) {
			lab.setVisible(false);
		}
		else if (cmd.equals("oldUser")) {
			lab.setVisible(true);
		}
			
	}	
	
		
}
