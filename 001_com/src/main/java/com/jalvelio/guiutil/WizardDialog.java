package com.jalvelio.guiutil;

import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** A class to handle a WizardPanel in a JDialog. It handles WizardEvents from the Wizard. */
public class WizardDialog extends JDialog implements WizardListener
{
    protected WizardIterator iterator;
    protected WizardPanel wizardPanel;
    protected ResourceBundle resource;
    protected JFrame owner;
    protected boolean cancelled;
    protected HelpFrame helpFrame;

    /** Creates a WizardDialog with the given WizardIterator and WizardPanel. */
    public WizardDialog(JFrame owner, WizardIterator iterator, WizardPanel panel)
    {
        // Modal: setVisible(true) blocks until closeDialog runs, and only then can isCancelled be
        // read.
        super(owner, true);
        this.iterator = iterator;
        resource = BackupUtils.getLbMessages();
        // Only a COMPLETED event clears this flag, so a cancel, or any close without completion,
        // reports cancelled.
        cancelled = true; // In the case a wizard aborts on its own, without user pressing cancel.
        wizardPanel = panel;
        initComponents();
    }

    /** Creates a WizardDialog with the given WizardIterator. A default WizardPanel is created for it. */
    public WizardDialog(JFrame owner, WizardIterator iterator)
    {
        this(owner, iterator, null);
    }

    private void initComponents()
    {
        getContentPane().setLayout(new BorderLayout());

        if (wizardPanel == null)
        {
            // The panel must be in this dialog before init(). WizardPanel's init sets the default
            // button on its root pane and adds a listener to its top-level window.
            wizardPanel = new WizardPanel(iterator, resource);
            getContentPane().add(wizardPanel, BorderLayout.CENTER);
            wizardPanel.init();
        }
        else
        {
            // A supplied panel is added as given; init() is not called on it here.
            getContentPane().add(wizardPanel, BorderLayout.CENTER);
        }
        wizardPanel.addWizardListener(this);
        // Steps reach the panel through the iterator, so the link is set before any step is shown.
        iterator.setWizardPanel(wizardPanel);

        // Set panels title and descriptionn.
        WizardStep step = iterator.getCurrentStep();
        wizardPanel.setHeading(step.getStepTitle(), step.getStepDescription());
    }

    /**
     * Returns true if the user cancelled the wizard, otherwise, the job was running the end.
     * @return true if the user cancelled the wizard, otherwise, the job was running the end.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    protected void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Returns the wizard data stored under the given name.
     * @param name name the name of the data you need.
     */
    public Object getWizardData(String name)
    {
        return iterator.getWizardData(name);
    }
    /**
     * Implements the required method.
     * @param event event
     */
    public void wizardEvent(WizardEvent event)
    {
        // Event ids not handled here are ignored.
        switch (event.getId())
        {
            case WizardEvent.COMPLETED:
                cancelled = false;
                closeDialog();
                break;

            case WizardEvent.CANCELLED:
                closeDialog();
                break;

            case WizardEvent.NEXT_STEP:
                handleNextStep(event);
                break;

            case WizardEvent.PREVIOUS_STEP:
                handlePrevStep(event);
                break;

            case WizardEvent.HELP:
                handleHelpEvent(event);
                break;
        }
    }
    /**
     * Takes care of updating the necessary things after a new step has been set. may be
     * overridden, the updatePanel(true) should normally be called beforehand
     * @param event event
     */
    protected void handlePrevStep(WizardEvent event)
    {
        WizardStep step = iterator.getCurrentStep();
        wizardPanel.setHeading(step.getStepTitle(), step.getStepDescription());

        String help = iterator.getCurrentStep().getHelp();
        if(help != null)
        {
            // An existing help frame follows the new step only while it is visible. A hidden frame
            // gets the new link the next time help is pressed.
            if (helpFrame != null && helpFrame.isVisible())
            {
                helpFrame.setLink(help);
            }
        }
    }

    /**
     * Takes care of updating the necessary things after a new step has been set. may be
     * overridden, the updatePanel(true) should normally be called beforehand
     * @param event event
     */
    protected void handleNextStep(WizardEvent event)
    {
        WizardStep step = iterator.getCurrentStep();
        wizardPanel.setHeading(step.getStepTitle(), step.getStepDescription());

        String help = iterator.getCurrentStep().getHelp();
        if(help != null)
        {
            if (helpFrame != null && helpFrame.isVisible())
            {
                helpFrame.setLink(help);
            }
        }
    }

    /**
     * Invoked when the help key is pressed. The object of class WizardEvent is of type HELP.
     * @param event WizardEvent containg most of the important event data.
     */
    protected void handleHelpEvent(WizardEvent event)
    {
        String help = iterator.getCurrentStep().getHelp();
        if(help == null)
        {
            JOptionPane.showMessageDialog(this,
                                          resource.getString("W_D_No_Help_Available"),
                                          resource.getString("W_D_No_Help"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The frame is created once and reused for every later help request in this dialog.
            if(helpFrame == null) // Not created yet
                helpFrame = new HelpFrame(this, resource);

            helpFrame.setLink(help);
            helpFrame.setVisible(true);
        }
    }

}
