package com.jalvelio.guiutil;

import com.renterex.gui.GUIFactory;
import com.renterex.shared.BackupUtils;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Subclasses of this class can be added to a WizardPanel, to construct the step(s) of a Wizard.
 * Please generate one for each logic step in the wizard.
 * @see WizardPanel
 */
public abstract class WizardStep
{
    protected JPanel panel;
    protected String stepTitle;
    protected String stepDescription;
    protected String stepName = "Step";
    private   String defaultStepTitle;

    /**
    * Default constructor for this abstract class.
    */
    protected WizardStep()
    {
        // Fallback title for steps that leave stepTitle null.
        defaultStepTitle = BackupUtils.getLbMessages().getString("W_S_Wizard_Step");
        if (defaultStepTitle == null)
            defaultStepTitle = "Please fill out the details";
    }

    /**
     * Returns true if this step is available for display, in the meaning that the user has filled out the required info.
     * You may want to display an error-message, popup-window. etc.
     */
    public abstract boolean isComplete();

    /**
    * Returns the component that should receive the initial focus. By default, the "next"-button in
    * the wizard, will receive the focus.
    * @return the default component which receives the initial focus. If no subclass implementation exists,
    *  'null's are ok, as they will result in the "next" button in the wizard getting the focus.
    * */
    public JComponent getLastInputComponent()
    {
        return null;
    }

    /**
    * Returns the first displayed component in the panel, to set the focus on. If <i>null</i> is returned
    * this will result in the wizard's "next" button to receive the focus. By default, this method returns <i>null</i>.
    * @return the default component which receives the initial focus. If no subclass implementation exists,
    *  'null's are ok, as they will result in the wizard's "next" button receiving the focus.
    * */
    public JComponent getDefaultFocusComponent()
    {
        return null;
    }

    /**
     * Returns the panel to display in the wizard.
     */
    public JPanel getPanel()
    {
        // initPanel runs on the first request only. If it leaves panel null, it runs again on the
        // next call.
        if (panel == null)
        {
            initPanel();

            if (panel != null)
            {
                // The padding border is applied once, when the panel is first created; a subclass
                // border set inside initPanel is replaced.
                panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            }
        }

        return panel;
    }

    /**
     * Implemented in subclasses to initialize the panel. This is to be called only once when the panel loads.
     */
    protected abstract void initPanel();

    /**
     * Returns the step title, or the default title if none is set.
     * @return the step title, or the default title if none is set.
     */
    public String getStepTitle()
    {
        // A step that never sets stepTitle shows the localized default.
        if (stepTitle == null)
            return defaultStepTitle;

        return stepTitle;
    }

    /**
     * Returns the step's name.
     * @return the step name. Feel free to modify its contents' value if needed.
     */
    public String getName()
    {
        return stepName;
    }

    // Implement the below to perform the "carrying" to the target panel.
    /**
     * This method is called when the user indicates that he/she wants to go forward one step, and performs store the required wizard-data in the appropriate place.
     */
    public void doStep()
    {
    }

    /**
     * Implement this method to load the data previousely stored with doStep.
     */
    public void doPrevStep()
    {
    }

    /**
    * You may return a string containg HTML-formatted text in return for providing the user with help for this specific step.
    * If you do not wish to provide any help fror this step just return null.
    * @return the help that is available for the particular wizardStep.
    */
    public abstract String getHelp();

    /**
    * Returns the step-description.
    * @return the step-description.
    */
    public String getStepDescription()
    {
        // May be null; WizardPanel.setHeading shows a blank line for null or empty.
        return stepDescription;
    }

    //** Returns a standard titled border with the given title */
    protected Border createTitledContentBorder(String title)
    {
        return GUIFactory.createCommonBorder(title);
    }
}
