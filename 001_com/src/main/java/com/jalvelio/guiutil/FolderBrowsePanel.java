package com.jalvelio.guiutil;

import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * A panel display a label, a text field showing the selected folder path,
 * and a button, letting users choose a folder using a JFileChooser.
 * 
 * The change event fired has the property name FOLDER_NAME_PROPERY
 * and the new and old values of the folder path.
 * 
 */
public class FolderBrowsePanel 
 extends JPanel implements ActionListener{
	
	/**
	 * Must stay above browseDialogTitle, which reads it. Field initialisers run in textual order,
	 * so moving this line below would leave messages null there.
	 */
	ResourceBundle messages= BackupUtils.getLbMessages();
	/**
	 * Listeners register under this name. Old and new values are the text field contents before
	 * and after each edit.
	 */
	public static final String FOLDER_NAME_PROPERY = "browsepanel.foldername";
	
	protected JTextField folderField;
	protected JButton browseButton;
	
	/**
	 * set this to true to browse files instead of folders
	 */
	protected boolean browseFiles =false;
	/**
	 * the browse dialog should use this folder as the default folder
	 * if the text field has no content of if it isn't a valid path already.
	 * 
	 * (default is current directory)
	 */
	protected File currentDirectory = new File("");
	protected String browseDialogTitle = messages.getString("Select_folder");
	/**
	 * the previous value of the folder path
	 */
	private String oldVal = "";
	private FileFilter fileFilter;

	
	/**
	 * @param labelText -- a label to put on the panel to the left of
	 * the text field
	 */
	public FolderBrowsePanel(String labelText){
		super();
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2,2,2,2);
		
		//add the label
		JLabel label = new JLabel(labelText);
		gbl.setConstraints(label, gbc);
		this.add(label);
		
		//build the file/directory name text field
		folderField = new JTextField();
		
		//add a property change listener to the text field
		folderField.getDocument().addDocumentListener(
				new DocumentListener(){
					public void insertUpdate(DocumentEvent e) {
						changed(e);
					}

					public void removeUpdate(DocumentEvent e) {
						changed(e);
					}

					public void changedUpdate(DocumentEvent e) {
						changed(e);
					}
					// Every document edit lands here, including setText from the browse dialog and
					// setFolderPath. oldVal carries the previous text into the next event.
					// firePropertyChange sends nothing when old and new are equal.
					private void changed(DocumentEvent e){
						firePropertyChange(
								FOLDER_NAME_PROPERY, 
								oldVal, 
								folderField.getText());
						//update oldVal with the new value
						oldVal = folderField.getText();
					}});
		
		//set it to fire an Action event when return is pressed
		//(for some implementations at least)
		folderField.addActionListener(this);
		
		//build Browse button
		browseButton = new JButton(messages.getString("Browse"));
		browseButton.setActionCommand("Browse");
		browseButton.setMnemonic(KeyEvent.VK_B);
		browseButton.addActionListener(this);
		
		//add both widgets
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx= 1.0;
		gbl.setConstraints(folderField, gbc);
		this.add(folderField);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(browseButton, gbc);
		this.add(browseButton);
	}
	/**
	 * A FileFilter to determine which files and folders can be selected
	 * @param filter
	 */
	public void setFileFilter(FileFilter filter){
		fileFilter = filter;
	}
	
	
	public void setBrowseFiles(boolean browseFiles) {
		this.browseFiles = browseFiles;
	}
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
	public void setBrowseDialogTitle(String browseDialogTitle) {
		this.browseDialogTitle = browseDialogTitle;
	}
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == browseButton){
			//pop up a dialog
			JFileChooser jfc= setupChooser();
			int result = jfc.showOpenDialog(this);
			// get the selected file
			File chosenFile = jfc.getSelectedFile();
			// update text field if user didnt cancel
			if(result == JFileChooser.APPROVE_OPTION && chosenFile != null){
				updateFolderPath(chosenFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * A fresh chooser is built on every click, so it always starts from the path now in the text
	 * field and the current settings.
	 */
	protected JFileChooser setupChooser(){
		JFileChooser jfc = new JFileChooser();
		
		//set the dialog type to Open
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		
		//set the selection mode
		if(browseFiles == true){
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		else{
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		
		if(fileFilter != null){
			jfc.setFileFilter(fileFilter);
		}
		
		//try to figure out which folder to start browsing in 
		File folder = new File(folderField.getText());
		// An existing file starts the dialog in its parent folder. Empty or nonexistent text falls
		// back to currentDirectory.
		if(folder.exists()){
			//if it is a file, try to use it's parent
			if(folder.isFile()){
				jfc.setCurrentDirectory(folder.getParentFile());
			}
			else{
				jfc.setCurrentDirectory(folder);
			}
		}
		else{
			jfc.setCurrentDirectory(currentDirectory);
		}
		
		//set single selection only
		jfc.setMultiSelectionEnabled(false);
		
		//set custom button label
		jfc.setApproveButtonText(messages.getString("Select"));
		
		//set a custom title
		jfc.setDialogTitle(browseDialogTitle);
		
		
		return jfc;
	}
	
	/**
	 * Callers get no separate notification. The text change alone fires FOLDER_NAME_PROPERY
	 * through the document listener.
	 */
	protected void updateFolderPath(String folderPath){
		//update the text field, which fires a property change event
		folderField.setText(folderPath);
	}
	
	/**
	 * 
	 * @return the current folder path
	 */
	public String getFolderPath(){
		return folderField.getText();
	}
	
	
	/**
	 * Set the folder path label to folderPath.
	 * Will be reflected in JFileChooser next
	 * time it is opened.
	 * 
	 * @param folderPath
	 */
	public void setFolderPath(String folderPath){
		// Also fires FOLDER_NAME_PROPERY, just as a browse selection does.
		this.folderField.setText(folderPath);
	}
	
	public void setBrowseButtonText(String text){
		this.browseButton.setText(text);
	}

	public void setButtonMnemonic(int keycode){
		this.browseButton.setMnemonic(keycode);
	}
	
}
