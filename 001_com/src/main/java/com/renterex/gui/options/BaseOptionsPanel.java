package com.renterex.gui.options;

import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.options.controls.OptionControl;
import com.renterex.gui.options.controls.OptionControlAdapter;
import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base option panel. Used as a basic option JTabbedPane
 * panel.<br>
 * It defines a few panel properties: Grid bag constraints,
 * user settings instance. <br>
 * In its basic implementation,
 * it also has 3 abstract methods that must be implemented: initPanel, validateSettings, saveSettings
 * <br>
 * It contains a list with all option components. The OptionControl
 * interface is implemented by all the control components. Profiled controls
 * are noted and set are read only.
 */
public abstract class BaseOptionsPanel extends JPanel implements OptionControlRegistrar {

    protected ResourceBundle messages;
    
    protected UserSettings userSettings;
    
    protected GridBagLayout gbl;
    protected GridBagConstraints gbc;
    protected Insets insets;
    
    /**
     * Registering the same key twice creates two links, and both are refreshed.
     */
    private Vector<OptionComponentLink> registrationList = new Vector<OptionComponentLink>();
   
    public BaseOptionsPanel() {
        insets = AdvancedOptionsDialog.getSharedInsets();
        gbl = AdvancedOptionsDialog.getSharedGridBag();
        gbc = AdvancedOptionsDialog.getSharedConstraints();
        messages = BackupUtils.getLbMessages();
        userSettings = BackupCoreFactory.getUserSettings();
        // Runs before any subclass constructor body or field initializer, so initPanel must not
        // rely on subclass fields. The shared layout objects, messages and userSettings are
        // assigned first because registration inside initPanel reads them.
        initPanel();
        
        // Add a little bit of border so things don't look cramped.
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }

    /**
     * Creates the layout and includes all the desired
     * components in the panel.
     */
    protected abstract void initPanel();

    /**
     * Validates all current panel settings.
     * 
     * @throws Exception if
     *             a setting is invalid
     */
    protected abstract void validateSettings() throws Exception;

    /**
     * Save all settings to permanent storage. (e.g. in the case of a Properties oriented user
     * settings a properties.save()).
     */
    protected abstract void saveSettings();

    /**
     * Allows subclasses to register components and observe them.
     *  
     * @param optionKey
     * @param optionControl
     */
    public void registerOptionControl(String optionKey, OptionControl optionControl) {
        OptionComponentLink link = new OptionComponentLink(optionKey, optionControl,
                userSettings.isProfiled(optionKey));

        registrationList.add(link);
    }
    
    /**
     * Allows subclasses to register components and observe them.
     *  
     * @param optionKey
     * @param component
     */
    public void registerOptionControl(String optionKey, JComponent component) {
        // using adapter to add a layer between controls and components 
        OptionComponentLink link = new OptionComponentLink(optionKey, new OptionControlAdapter(component),
                userSettings.isProfiled(optionKey));

        registrationList.add(link);        
    }
 
    /**
     * Allow all components to be updated
     * when the settings panel is activated back.
     */
    public void refreshSettings() {
        for ( OptionComponentLink link: registrationList ) {
            link.refresh();
        }
    }
   
    private class OptionComponentLink implements PropertyChangeListener {

        public final String option;
        public final OptionControl optionControl;
        private boolean profiled;
        private String savedTooltip;

        public OptionComponentLink(String optionKey, OptionControl link, boolean profiled) {
            option = optionKey;
            optionControl = link;
            savedTooltip = link.getToolTipText();
            // Goes through setProfiled because profiled starts false, so the change check passes
            // and the control is disabled and observed. Assigning the field directly would skip
            // that.
            if (profiled) {
                setProfiled(true);
            } else {
                this.profiled = false;
            }
        }

        public boolean isProfiled() {
            return profiled;
        }

        public void setProfiled(boolean profiled) {
            // Only acts on a change, so the listener is added at most once and repeated refreshes
            // with the same state do nothing.
            if (profiled != this.profiled) {
                this.profiled = profiled;
                if (this.profiled) {
                    optionControl.setEnabled(false);
                    optionControl.setToolTipText(messages.getString("PROFILING_Tooltip"));
                    
                    // keep the control disabled while profiled
                    optionControl.addPropertyChangeListener(this);
                } else {
                    optionControl.removePropertyChangeListener(this);
                    optionControl.setEnabled(true);
                    optionControl.setToolTipText(messages
                            .getString("PROFILING_Tooltip_reverted"));
                }
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("enabled")) {
                if ((Boolean) evt.getNewValue()) {
                    // force true to false
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            optionControl.setEnabled(false);
                        }
                    });
                }
            }
        }
        
        /**
         * Refreshes the control from user settings.
         */
        public void refresh() {
            String value = userSettings.getString(option);
            
            // A null or empty stored value leaves the control showing what it already has.
            if ( value != null && value.length() > 0) {
                optionControl.setValue(value);
            }
            
            // The profile state is read again so a control can switch into or out of the read-only
            // state after registration.
            setProfiled(userSettings.isProfiled(option));
        }

        @Override
        protected void finalize() throws Throwable {
            if (profiled) {
                // The listener is only attached while profiled, so there is nothing to remove
                // otherwise.
                optionControl.removePropertyChangeListener(this);
            }
            super.finalize();
        }
    }
}
