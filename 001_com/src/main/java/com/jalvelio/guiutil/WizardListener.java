package com.jalvelio.guiutil;

/**
 * Implemented by a class to listen to WizardEvents.
 */
public interface WizardListener
{
    /**
     * Invoked when an action occurs.
     * @param event WizardEvent containing the event.
     */
    public void wizardEvent(WizardEvent event);
}
