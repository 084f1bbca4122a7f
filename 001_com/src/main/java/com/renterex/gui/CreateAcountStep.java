/*
 * Wizard step that either registers a new account or verifies an existing one with the server,
 * then routes the wizard by the outcome. doStep first writes the lan and dial flags from the
 * earlier "dialupConnection" choice into the shared connection properties and deletes local index
 * files. It then runs a CreateRequest or a verify LbpRequest through a modal ProgressDialog. An
 * error sends the wizard back to the dial-up, user-type, new-user, reconnect or summary step. On
 * success it stores account and user settings, creates the configured directories, and, for an
 * existing user, downloads the index of the newest archive before moving to FinalStep.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.DefaultWizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.dialup.DialupManager;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserSettings;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ArchiveDatesRequest;
import org.renterex.lbp.ArchiveDirRequest;
import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.LbpRequest;

public class CreateAcountStep extends WizardStep {
        
        /**
         * Carries the data shared between steps, and is used after the server call to move the
         * wizard to another step.
         */
        private DefaultWizardIterator iterator; 
        private ResourceBundle resource;
        private JDialog owner;
        
        public CreateAcountStep(JDialog owner, DefaultWizardIterator iterator) {
               super();
               this.iterator = iterator;
               this.resource=  BackupUtils.getLbMessages();
               this.owner = owner;
               stepTitle = resource.getString("W_S_Create_Account_Step"); 
               stepDescription = resource.getString("W_S_Create_Account_Step_Desc");
        }
        
        /**
         * The step has no controls, so it has no focus or last input component and no help page.
         */
        @Override
        public JComponent getDefaultFocusComponent() {
                return null;
        }

        @Override
        public String getHelp() {                
                return null;
        }

        @Override
        public JComponent getLastInputComponent() {
                return null;
        }

        @Override
        protected void initPanel() {
                // The panel stays empty; the user only sees the progress dialogs that doStep
                // opens.
                panel = new JPanel();
                
        }
        
        /**
         * Runs before every server call, so index files left from earlier runs are gone before the
         * account is set up. The results of delete are ignored, so a missing file is not an error.
         */
        private void doCleanup() {
                        // Remove old file to enforce rebuild
                Files.getFile(Files.LAST_BACKUP_IDX).delete();
                        // Remove files downloaded from server
                Files.getFile(Files.OLD_INDEX_DATABASE).delete();
                Files.getFile(Files.OLD_INDEX).delete();
                Files.getFile(Files.PATCHED_INDEX).delete();
                // The compressed copy is the index file's absolute path plus ".z"; the
                // uncompressed index file itself is not deleted here.
                File indexFile = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + ".z");
                indexFile.delete();    
        }
        
        @Override
        public void doStep() {
 
                Properties connectionProperties = 
                              (Properties)iterator.getWizardData("connectionProperties");
                GUISettings programSettings = 
                        (GUISettings)iterator.getWizardData("programSettings");      
                // Requires "dialupConnection" to have been stored by
                // ConnectionTypePanel.isComplete. Exactly one of lan and dial becomes "on", and
                // the other becomes an empty string.
                if (iterator.getWizardData("dialupConnection").equals("true")) {
                        connectionProperties.put("lan","");
                        connectionProperties.put("dial","on");
                } else {
                        connectionProperties.put("lan", "on");
                        connectionProperties.put("dial", "");
                }
                doCleanup();           
                ProgressDialog dialog;
                SimpleLbpCommand command; 
                
                
                LbpRequest request;
               
               
                // Set to 1 only when "newUser" is the string "true"; it stays 0 when the entry is
                // absent or holds anything else.
                int isNewUser = 0;
                String newUser = (String)iterator.getWizardData("newUser");
                if (newUser != null && newUser.equals("true")) {
                        isNewUser = 1;    
                }
                if (isNewUser != 0) {
                        // Marks the account as registered in the properties handed to
                        // DialupManager; on success these properties are also combined into the
                        // account settings.
                        connectionProperties.put("userstatus","registered");
                        DialupManager dm = DialupManager.getInstance();
                        dm.setDialupProperties(connectionProperties);
                        
                        dialog = new ProgressDialog(owner,programSettings);
                        command = new SimpleLbpCommand(ClientThread.NEW_GROUPUSER_COMMAND,null);
                        // set up new user stuff. 
                        
              
                        if (iterator.getWizardData("additionalInfo") != null) {
                                List keyList = (List)iterator.getWizardData("additionalInfoKeys");
                                Map infoMap =  (Map)iterator.getWizardData("additionalInfo") ;
                                for (String key: (List<String>)keyList) {
                                        String value = (String)infoMap.get(key);
                                        command.addClientProperty("CUSTOM." + key, value);    
                                }    
                        }  
                        dialog.setTitle(resource.getString("S_W_Creating_new_user"));  
                        request = new CreateRequest(ClientFactory.getPasswordRequestor(dialog));

                } else {       
                        DialupManager dm = DialupManager.getInstance();
                        dm.setDialupProperties(connectionProperties);
                        dialog = new ProgressDialog(owner,programSettings);
                        // Verification uses a plain LbpRequest whose only change is reporting
                        // VERIFY_REQUEST as its request group.
                        request = new LbpRequest(ClientFactory.getPasswordRequestor(dialog)) {

                                @Override
                                public int getRequestGroupID() {
                                        return LbpRequest.VERIFY_REQUEST;
                                }  
                        };        
                    
                        command = new SimpleLbpCommand(ClientThread.VERIFY_USER_COMMAND,null);
                        dialog.setTitle(resource.getString("S_W_Verifying_user_settings"));
                        
                       
                }
                // Both branches share this wiring: properties and request go into the command, and
                // the command goes into the dialog before startCommand.
                command.setConnectionProperties(connectionProperties);
                command.setRequest(request);
                dialog.setLbpCommand(command);
                // Modal, so setVisible returns only after the dialog closes; the registration
                // status, error and response below are read after that.
                dialog.setModal(true);
                dialog.startCommand();
                dialog.setVisible(true);
                
                // remember registered status for the summary 
                if (dialog.isRegistered()) {
                        iterator.setWizardData("registeredStatus","true");
                } else {
                        iterator.setWizardData("registeredStatus","false");
                }
	
		// A non-zero error sends the wizard back to an earlier step. Every error path calls
		// updatePanel(false), and only the success path calls updatePanel(true).
		int errorCode = command.getError();
                if (errorCode != 0) {
                         // A dial-up failure is checked first, so it takes precedence over any
                         // server error code and returns the user to DialupStep.
                         if (command.dialupError() ) {
                                JOptionPane.showMessageDialog(
                                             owner,
                                             resource.getString("S_W_check_your_telephone"),
                                             resource.getString("S_W_Dialup_connection_error"), JOptionPane.ERROR_MESSAGE);
                                 iterator.setCurrentStep("DialupStep");
                                 iterator.getWizardPanel().updatePanel(false);
                         } else {
                                // For a taken user name, the wizard returns to UserTypeStep when
                                // "pkiEnabled" is "true", and to NewUserStep otherwise. The step
                                // is set before the message box is shown.
                                if (errorCode == AbstractBackupClient.USER_NAME_EXISTS) {
                                        String pkiState = (String)iterator.getWizardData("pkiEnabled");
                                        if (pkiState != null && pkiState.equals("true")) {
                                                iterator.setCurrentStep("UserTypeStep");
                                                JOptionPane.showMessageDialog(
                                                              owner,
                                                              resource.getString("S_W_Existing_Email_Address"),
                                                              resource.getString("S_W_already_exists"), JOptionPane.ERROR_MESSAGE);
                                        } else {
                                                iterator.setCurrentStep("NewUserStep");
                                                JOptionPane.showMessageDialog(
                                                              owner,
                                                              resource.getString("S_W_select_new_username"),
                                                              resource.getString("S_W_already_exists"), JOptionPane.ERROR_MESSAGE);
                                        }
                                        iterator.getWizardPanel().updatePanel(false);
                                } else if (errorCode == AbstractBackupClient.LOGIN_ERROR ||
                                            errorCode == AbstractBackupClient.WRONG_PASSWORD) {
                                        
                                        // On a login error or wrong password with PKI off, new
                                        // users go back to NewUserStep and existing users go to
                                        // ReconnectStep.
                                        String pkiState = (String)iterator.getWizardData("pkiEnabled");
                                        if (pkiState != null && pkiState.equals("true")) {
                                                iterator.setCurrentStep("UserTypeStep");
                                                
                                        } else {
                                        
                                                String metaNewUser = (String)iterator.getWizardData("newUser");
                                                if (metaNewUser != null && metaNewUser.equals("true")) {
                                                        iterator.setCurrentStep("NewUserStep");
                                                } else {
                                                        iterator.setCurrentStep("ReconnectStep");
                                                        
                                                }
                                                
                                        }
                                        iterator.getWizardPanel().updatePanel(false);

                                } else if (errorCode == -32) {
                                       
                                        // Error code -32 is routed exactly like a login error.
                                        String pkiState = (String)iterator.getWizardData("pkiEnabled");
                                        if (pkiState != null && pkiState.equals("true")) {
                                                iterator.setCurrentStep("UserTypeStep");
                                                
                                        } else {
                                        
                                                String metaNewUser = (String)iterator.getWizardData("newUser");
                                                if (metaNewUser != null && metaNewUser.equals("true")) {
                                                        iterator.setCurrentStep("NewUserStep");
                                                } else {
                                                       
                                                        iterator.setCurrentStep("ReconnectStep");
                                                        
                                                }
                                                
                                        }
                                        iterator.getWizardPanel().updatePanel(false);
                                        
                                       

                               } else {
                                     // Any other error lands on SummaryStep instead of on an input
                                     // step.
                                     iterator.setCurrentStep("SummaryStep");
                                     iterator.getWizardPanel().updatePanel(false);        
                                }
                         }

                } else {               
                        // We have a valid connection, update settings and finish.

                        BackupUtils.copyInto(connectionProperties,BackupCoreFactory.getAccountSettings());
                        // The account settings are saved right after being combined with the
                        // connection properties, and before the user settings are touched.
                        BackupCoreFactory.saveAccountSettings();

			// update account limits when the server reports them
                        Properties userProperties = BackupCoreFactory.getUserSettings().getProperties();
                        // Requires "userSettings" in the wizard data; the wizard's settings are
                        // combined with the live user settings, and "settingsChanged" is flagged
                        // in the wizard data.
                        Properties newUserSet = ((UserSettings)iterator.getWizardData("userSettings")).getProperties();                      
                        BackupUtils.copyInto(newUserSet,userProperties);
                        iterator.setWizardData("settingsChanged","true");                       
                        Properties newProperties =  request.getUserInfoProperties();
                        String limit = newProperties.getProperty("Limit");
                        String hardLimit = newProperties.getProperty("HardLimit");
                        // Only a reported Limit triggers the update. Both limits are then written,
                        // even if HardLimit is null; backup.last.created is set to null and
                        // backup.retry.failed is removed. Without a Limit, the existing values
                        // stay.
                        if (limit != null) {
                                UserSettings userSettings = BackupCoreFactory.getUserSettings();
                                userSettings.setString("backup.account.limit", limit);
                                userSettings.setString("backup.account.hard.limit", hardLimit);
                                userSettings.setString("backup.last.created", null);
                                userSettings.remove("backup.retry.failed");
					
                        }

   			// The directories come from the wizard's new settings and are created before the user
   			// settings are saved.
   			makeDirectories(newUserSet);
                        try {           
                                // A failed save is shown to the user, but the step still goes on
                                // to FinalStep.
                                BackupCoreFactory.saveUserSettings();
                        } catch (IOException e) {
                                JOptionPane.showMessageDialog(
                                                 owner,
                                                 "Failed to save settings",
                                                 "Error", JOptionPane.ERROR_MESSAGE);

                        }                          
                        // The server's reply is kept as text and handed to FinalStep under
                        // "confirmText".
                        String confirmText = (String)command.getResponse();

                        // Only an existing user fetches data here: first the archive dates, then
                        // the directory of the archive at dates[0][0], held as newestDate.
                        if (isNewUser == 0) {

                                SimpleLbpCommand dateCommand = 
                                                new SimpleLbpCommand(ClientThread.RESTORE_DATE_COMMAND,null);
                                // The date request takes its password requestor from the first
                                // dialog, while the directory request below uses dialog2.
                                dateCommand.setRequest(new ArchiveDatesRequest(ClientFactory.getPasswordRequestor(dialog)));
                                ProgressDialog dialog2 = new ProgressDialog(owner, programSettings);
                                dialog2.setLbpCommand(dateCommand);
                                dialog2.setTitle(resource.getString("RESTORE_Retrieving_backup_dates"));
                                // setCloseAfterComplete(true) is set on dialog2 and dialog3, but
                                // not on the first dialog.
                                dialog2.setCloseAfterComplete(true);
                                dialog2.setModal(true);
                                dialog2.startCommand();
                                dialog2.setVisible(true);
                                if (dateCommand.getError() == 0) {
                                        long[][] dates = (long[][])dateCommand.getResponse();
                                        // With an empty first row nothing is fetched, and the step
                                        // goes straight to FinalStep.
                                        if (dates[0].length > 0) {
                                                long newestDate = dates[0][0];
                                                SimpleLbpCommand indexCommand =
                                                        new SimpleLbpCommand(ClientThread.GET_ARC_DIR_COMMAND,null);
                                                indexCommand.setRequest(new ArchiveDirRequest(new Date(newestDate),
                                                                                    ClientFactory.getPasswordRequestor(dialog2)));

                                                ProgressDialog dialog3 = new ProgressDialog(owner,programSettings);
                                                dialog3.setLbpCommand(indexCommand);
                                                dialog3.setTitle(resource.getString("RESTORE_Retrieving_backup_set"));

                                                dialog3.setModal(true);
                                                dialog3.setCloseAfterComplete(true);
                                                dialog3.startCommand();
                                                dialog3.setVisible(true);
                                                if (indexCommand.getError() == 0) {
                                                        Object o = indexCommand.getResponse();
                                                        // The response is handled in one of two ways. An
                                                        // IndexFile is saved as LAST_BACKUP_IDX, and a
                                                        // String is taken as the path of a downloaded
                                                        // database and moved to OLD_INDEX_DATABASE. A
                                                        // response of any other type is ignored.
                                                        if (o instanceof IndexFile) {

                                                                IndexFile indexFile = (IndexFile)o;

                                                                File metaIndexFile =  Files.getFile(Files.LAST_BACKUP_IDX);
                                                                try {
                                                                        indexFile.save(metaIndexFile);
								} catch (IOException e) {
								    // A failed save is only printed, and the wizard still
								    // finishes.
								    e.printStackTrace();
								}

                                                        } else if (o instanceof String) {
							        // o is the filename of the downloaded database, that we then shall use

                                                                File f = new File((String)o);

                                                                File saveFile = Files.getFile(Files.OLD_INDEX_DATABASE);
                                                                // The target is deleted first because File.renameTo
                                                                // may fail when the destination already exists on
                                                                // some platforms. A failed rename is only reported
                                                                // on standard output.
                                                                saveFile.delete();
								
                                                                if (!f.renameTo(saveFile)) {
                                                                        System.out.println("Failed to rename retrieved database (" +
                                                                                   f + ") to backup database (" + saveFile + ")");
                                                                }
                                                        }
                                                }
                                        }
                                }

                        }  
                        iterator.setWizardData("confirmText",confirmText);
                        // A successful verification or creation always ends on FinalStep, whatever
                        // happened with the date and index downloads.
                        iterator.setCurrentStep("FinalStep");
                        iterator.getWizardPanel().updatePanel(true);
                }     
        }
        
        /**
         Creates the backup, cache, log and database directories
         from the given settings if they don't exist yet.
         */

        private void makeDirectories(Properties userSetting) {
                // All four properties must be present, because a missing one gives a null path and
                // new File(null) throws NullPointerException. mkdirs also creates any missing
                // parent directories.
                String dirName = userSetting.getProperty("backup.tobackup.dir");
                File dirFile = new File(dirName);
                if (!dirFile.exists()) {
                        dirFile.mkdirs();
                }
                dirName = userSetting.getProperty("backup.cache.dir");
                dirFile = new File(dirName);
                if (!dirFile.exists()) {
                        dirFile.mkdirs();
                }	
                dirName = userSetting.getProperty("log.dir");
                dirFile = new File(dirName);
                if (!dirFile.exists()) {
                        dirFile.mkdirs();
                }	
                dirName = userSetting.getProperty("db.dir");
                dirFile = new File(dirName);
                if (!dirFile.exists()) {
                        dirFile.mkdirs();
                }
        }



        /**
         * Always true; what happens next is decided by doStep, which moves the wizard to the right
         * step itself.
         */
        @Override
        public boolean isComplete() {
                return true;
        }

}
