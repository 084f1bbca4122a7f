package com.jalvelio.guiutil;

import java.util.EventObject;

/**
 * Subclass of EventObject which retains additional information.
 */
public class WizardEvent extends EventObject
{
    /**
     * Not checked against the constants below; WizardPanel passes the current WizardStep as the
     * source.
     */
    private int id;

    /** This id is carried by a WizardEvent where the user presses the "Finished" button in the wizard. */
    public static final int COMPLETED = 0;

    /** This id is carried by a WizardEvent where the user presses the "Cancel" button in the wizard. */
    public static final int CANCELLED = 1;

    /** This id is carried by a WizardEvent where the user goes to the next step in the Wizard. */
    public static final int NEXT_STEP = 2;

    /** This id is carried by a WizardEvent where the user goes to the previous step in the Wizard. */
    public static final int PREVIOUS_STEP = 3;

    /** This id is carried by a WizardEvent where the user clicks on the help button in the wizard. */
    public static final int HELP = 4;

    public WizardEvent(Object source, int id)
    {
        super(source);
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
