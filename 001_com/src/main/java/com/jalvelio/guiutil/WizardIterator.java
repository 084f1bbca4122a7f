package com.jalvelio.guiutil;

/**
 * An Iterator interface for Wizards.
 */
public interface WizardIterator
{
    /**
     * Returns true if there is a next step available.
     * @return true if there is a next step available.
     */
    public boolean hasNext();

    /**
     * Returns true if there is a previous step available.
     * @return true if there is a previous step available.
     */
    public boolean hasPrevious();

    /**
     * Returns the current step that the iterator points to.
     * @return the current step that the iterator points to.
     */
    public WizardStep getCurrentStep();

    /**
     * Switches to the next step (should be used accompanied with WizardPanel.updatePanel( true ).
     */
    public void nextStep();

    /**
     * Switches to the previous step (should be used accompanied with WizardPanel.updatePanel( false )
     */
    public void prevStep();

    /**
     * Sets the WizardPanel that the WizardSteps will use for interaction with it
     */
    public void setWizardPanel(WizardPanel panel);

    /**
     * This method fetches the stored data with the given name from a previous WizardStep.
     * @param name the name under which this data was specified.
     */
    public Object getWizardData(String name);

    /**
     * This method inserts the given data with the given name, so it can be retrieved from another step.
     * @param name the name under which the data will be retrievable.
     * @param data the data this step will use for retrieval from another step.
     */
    public void setWizardData(String name, Object data);

    /**
     * Returns the number of intended steps for this wizard.
     */
    public int getStepCount();
}
