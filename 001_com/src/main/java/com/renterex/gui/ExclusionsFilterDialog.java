package com.renterex.gui;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExclusionsFilterDialog extends JDialog implements ActionListener {

    
    private ResourceBundle messages;
    private JLabel label = new JLabel();
    private JPanel center = new JPanel();
    private GridBagLayout gbl = new GridBagLayout();
    private GridBagConstraints gbc = new GridBagConstraints();
    private ButtonPanel buttonPanel = new ButtonPanel();
    private HelpFrame help;
    private JCheckBox filetypesChk;
    private JTextField filetypesTxt;
    private JCheckBox excludedateChk;
    private JTextField excludedateTxt;
    private File lockDownFile;
    private Properties excludedProps;
    private FilterManager filterManager;
    private boolean filterWasChanged = false;
    private String filetypes;
    private String excludedate;

    private static final String DATE_MASK = "dd-MM-yyyy";
    private static final String STORE_DATE_MASK = "yyyy-MM-dd";
    
    
    public ExclusionsFilterDialog(JFrame owner, FilterManager filterManager) {
        super(owner);
        this.filterManager = filterManager;
        messages = BackupUtils.getLbMessages();
        setTitle(messages.getString("E_F_D_TITLE"));
        setModal(true);
        initDialog();
        this.setLocationRelativeTo(owner);
    }

    private void initDialog() {
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        center.setLayout(gbl);
        center.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createTitledBorder(" " + messages.getString("E_F_D_Border_title") + " ")));

        gbc.insets = new Insets(5,5,5,5);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        gbc.anchor = GridBagConstraints.WEST;
        
        label.setText(messages.getString("E_F_D_Desc"));
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        gbl.setConstraints(label, gbc);
        center.add( label );

        filetypesChk = new JCheckBox(messages.getString("E_F_D_Filter_Exclusions"));
        gbc.gridwidth = 1 ;
        gbl.setConstraints(filetypesChk, gbc);
        center.add(filetypesChk);

        filetypesTxt = new JTextField(25);
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        gbl.setConstraints(filetypesTxt, gbc);
        center.add(filetypesTxt);


        excludedateChk = new JCheckBox(messages.getString("E_F_D_Files_older_than"));
        gbc.gridwidth =1;
        gbl.setConstraints(excludedateChk, gbc);
        center.add(excludedateChk);

        excludedateTxt = new JTextField();
        gbc.gridwidth = GridBagConstraints.RELATIVE ;
        gbc.fill = GridBagConstraints.HORIZONTAL; // Make this field fill the width of the cell
        center.add(excludedateTxt, gbc );


        JLabel label  = new JLabel("( " + DATE_MASK + " )" );
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        center.add(label, gbc );


        
        contentPane.add(center, BorderLayout.CENTER);

        buttonPanel.createOkCancelHelp(this);
        contentPane.add(buttonPanel, BorderLayout.SOUTH );

        loadFilters();

        filetypesChk.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                filetypesTxt.setEnabled(filetypesChk.isSelected());
            }
        });

        excludedateChk.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                excludedateTxt.setEnabled(excludedateChk.isSelected());
            }
        });

        JButton okButton = buttonPanel.getButtonByAction("OK_ACTION");
        this.getRootPane().setDefaultButton(okButton);
        
        this.pack();
        this.setResizable(false);

    }

    private void loadFilters() {
        lockDownFile = Files.getFile(Files.LOCKDOWN_FILE);
        excludedProps = new Properties();
        try {
            excludedProps = BackupUtils.loadProperties(lockDownFile);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,messages.getString("E_F_D_Unable_to_load") + " "+(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName()), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }


        filetypes = excludedProps.getProperty("filetypes");
        excludedate = excludedProps.getProperty("excludedate");

        boolean hasFiletypes = false, hasExcludedate = false;


        if(filetypes != null && !filetypes.trim().equals("")) {
            hasFiletypes = true;
            filetypesTxt.setText(filetypes);
        }

        DateFormat formatDate = new SimpleDateFormat(DATE_MASK);

        if(excludedate != null && !excludedate.trim().equals("")) {
            hasExcludedate = true;
            DateFormat storeListFormat =  new SimpleDateFormat(STORE_DATE_MASK);
            try {
                String displayDate = formatDate.format(storeListFormat.parse(excludedate));
                excludedateTxt.setText(displayDate);
            } catch (ParseException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,messages.getString("E_F_D_Invalid_date") + " " + excludedate, messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        } else {
            String displayDate = formatDate.format(new Date());
            excludedateTxt.setText(displayDate);
        }

        filetypesChk.setSelected(hasFiletypes);
        filetypesTxt.setEnabled(hasFiletypes);
        excludedateChk.setSelected(hasExcludedate);
        excludedateTxt.setEnabled(hasExcludedate);
    }

    private boolean saveFilters() {

        if(!validateFilterValues()) {
            return false;
        }

        if (filetypesChk.isSelected()) {
            excludedProps.setProperty("filetypes", filetypesTxt.getText());
        } else {
            excludedProps.remove("filetypes");
        }

        if (excludedateChk.isSelected()) {
            DateFormat formatDate = new SimpleDateFormat(DATE_MASK);
            DateFormat storeListFormat =  new SimpleDateFormat(STORE_DATE_MASK);
            
            String excludeDateStr = excludedateTxt.getText();
            Date excludeDate = null;
            
            try {
                excludeDate = formatDate.parse(excludeDateStr);
            } catch (ParseException ex) {
            }

            excludeDateStr = storeListFormat.format(excludeDate);
            excludedProps.setProperty("excludedate", excludeDateStr);
        } else {
            excludedProps.remove("excludedate");
        }

        try {
            BackupUtils.saveProperties(excludedProps, Files.getFile(Files.LOCKDOWN_FILE), "Created by Backup Professional - DO NOT EDIT!");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,messages.getString("E_F_D_Unable_to_save") + " "+(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        filterManager.reloadExclusionsFilter();
        filterWasChanged = true;
        return true;
    }


    private boolean validateFilterValues() {
        JComponent componentToFocus = null;
        try {
            // File types
            if (filetypesChk.isSelected() && !Filter.isValidFilterSpec(filetypesTxt.getText())) {
                componentToFocus = filetypesTxt;
                throw new Exception("Invalid file types specification");
            }

            // Dates
            if (excludedateChk.isSelected()) {
                // Validate the date
                
                String dateValue = excludedateTxt.getText();
                Date date = null;
                DateFormat formatDate = new SimpleDateFormat(DATE_MASK);
                formatDate.setLenient(false);
                try {
                    date = formatDate.parse(dateValue);
                } catch (ParseException ex) {
                    componentToFocus = excludedateTxt;
                    throw new Exception("Date is invalid for indicated date format");
                }
                // Check for some leniency
                if (!dateValue.equals(formatDate.format(date))) {
                    componentToFocus = excludedateTxt;
                    throw new Exception("Date is invalid for indicated date format");
                }
            }

        } catch(Exception ex) {
            JOptionPane.showMessageDialog(this,ex.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            if (componentToFocus != null) {
                componentToFocus.requestFocus();
            }
            return false;
        }

        // All OK
        return true;
    }


    protected void closeDialog() {
        this.setVisible(false);
        this.dispose();
    }

    public void actionPerformed(ActionEvent ev) {
        String action = ev.getActionCommand();
        if (action.equals("OK_ACTION")) {
            if (saveFilters()) {
                closeDialog();
            }
        } else if (action.equals("CANCEL_ACTION")) {
            closeDialog();
        } else if (action.equals("HELP_ACTION")) {
            if(help == null) {
                help = new HelpFrame(this, messages );
                help.setLink("help/exclusionfilters.html");
                help.setVisible(true);
                repaint();
            } else {
                if(help.isVisible() == false) {
                    help.setVisible(true);
                }
            }
        }

    }

    public boolean filterWasChanged() {
        return filterWasChanged;
    }




}
