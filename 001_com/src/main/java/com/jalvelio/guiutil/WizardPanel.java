package com.jalvelio.guiutil;

import com.renterex.shared.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A class to be used in places where the user needs a step-wise UI.
 */
public class WizardPanel extends JPanel implements ActionListener
{
    /**
    * String indicating that links in the internal help panel should be opened externally.
    */
    public static final String HELP_EXTERNAL_LINKS = "helpPanel.externalLinks";

    /**
    * String indicating that the internal help panel should show the help as inline text instead of a link.
    */
    public static final String HELP_INLINE_TEXT = "help.inlineText";

    /**
    * String indicating what the divider weight should be in the help panel.
    */
    public static final String DIVIDER_WEIGHT   = "divider.weight";

    /**
    * String indicating if the <b>Previous</b> button is visible/hidden. To be used in WizardStep subclasses, in the case where a step is an information step, etc.
    */
    public static final String PREV_BUTTON_VISIBLE = "show.prevButton";

    /**
    * String indicating if the <b>Cancel</b> button is visible/hidden. To be used in WizardStep subclasses, in the case where a step in a confirmation step, etc.
    */
    public static final String CANCEL_BUTTON_VISIBLE = "show.cancelButton";

    /**
    * String indicating if the <b>Help</b> button is visible/hidden. To be used in WizardStep subclasses, if there is not yet written an help-entry in the database.
    */
    public static final String HELP_BUTTON_VISIBLE = "show.helpButton";

    /**
     * Holds the layout options set through setProperty. Only String values are seen by
     * Properties.getProperty(key, default); other values count as unset.
     */
    protected Properties properties;
    protected WizardIterator iterator;
    protected JButton nextButton;
    protected JButton prevButton;
    protected JButton cancelButton;
    protected JButton helpButton;
    protected JPanel buttonPanel;
    protected WizardStep lastStep;
    protected ResourceBundle resource;
    protected HelpPanel helptext;
    protected JSplitPane split;
    /**
     * Read only in initComponents, so it must be set before init() to appear.
     */
    protected ImageIcon leftImage;

    /**
     * initialized guards work that needs the buttons, which exist only after initComponents.
     */
    private boolean initialized, propertyChanged;
    private ArrayList changeListeners;
    private JLabel stepLabel, stepDescrLabel;
    private boolean internalHelp;

    /** Creates a WizardPanel with the given WizardIterator and ResourceBundle. */
    public WizardPanel(WizardIterator iterator, ResourceBundle resource)
    {
        this(iterator, resource, false);
    }

    public WizardPanel(WizardIterator iterator, ResourceBundle resource, boolean internalHelp)
    {
        this.iterator = iterator;
        this.resource = resource;
        this.internalHelp = internalHelp;
        initialized = false;
        properties  = new Properties();
        changeListeners = new ArrayList();
    }

    /**
     * This panel will show up on the left side.
     * @param leftImage leftImage
     */
    public void setLeftImage(ImageIcon leftImage)
    {
        this.leftImage = leftImage;
    }

    /** Adds the given WizardListener.
     * @param listener the listener to add.
     */
    public void addWizardListener(WizardListener listener)
    {
        changeListeners.add(listener);
    }

    /**
     * Removes the given WizardListener
     * @param listener the listener to remove.
     */
    public void removeWizardListener(WizardListener listener)
    {
        changeListeners.remove(listener);
    }

    protected void fireWizardEvent(WizardEvent event)
    {
        // Listeners run in the order they were added. Adding or removing a listener during
        // dispatch makes the ArrayList iterator throw ConcurrentModificationException.
        ListIterator iter = changeListeners.listIterator();

        WizardListener curListener;
        while (iter.hasNext())
        {
            curListener = (WizardListener) iter.next();
            curListener.wizardEvent(event);
        }
    }

    /**
     * Sets the WizardIterator to be used in the panel. This method can be used for changing the direction of the WizardPanel.
     * It is recommended to update the wizard-panel's status by a call to updatePanel( false ) immediately after changing the iterator.
     * @param iterator the iterator to use.
     */
    public void setWizardIterator(WizardIterator iterator)
    {
        this.iterator = iterator;
        // Before init() the buttons are null, so the update waits for initComponents.
        if (initialized)
            updateButtons();
    }

    /**
     * The init() method performs the initialization of the panel. Please call this method immediately after having set the panel to use.
     */
    public void init()
    {
        initComponents();
        initialized = true;
    }

    /** Cancels the wizard. */
    public void cancelWizard()
    {
        fireWizardEvent(new WizardEvent(lastStep, WizardEvent.CANCELLED));
    }

    /** Specifies a property to change the panels behavior/layout. The viable properties are
     * shown above as static strings.
     * @param key key
     * @param property property
     * @see WizardPanel#HELP_BUTTON_VISIBLE
     * @see WizardPanel#CANCEL_BUTTON_VISIBLE
     * @see WizardPanel#PREV_BUTTON_VISIBLE
     * @see WizardPanel#HELP_EXTERNAL_LINKS
     * @see WizardPanel#HELP_INLINE_TEXT
     * @see WizardPanel#DIVIDER_WEIGHT
     */
    public void setProperty(String key, Object property)
    {
        // The buttons must already exist, so this may only be called after init().
        properties.put(key, property);

        // The help button is only ever disabled or hidden here, never re-enabled or shown again.
        // Cancel, next and prev are reset on every call.
        if (properties.getProperty("enable.helpButton", "true").equals("false"))
            helpButton.setEnabled(false);

        if (properties.getProperty(WizardPanel.HELP_BUTTON_VISIBLE, "true").equals("false"))
            helpButton.setVisible(false);

        if (properties.getProperty("enable.cancelButton", "true").equals("false"))
            cancelButton.setEnabled(false);
        else // always enabled unless stated otherwise
            cancelButton.setEnabled(true);

        if (properties.getProperty(WizardPanel.CANCEL_BUTTON_VISIBLE, "true").equals("false"))
            cancelButton.setVisible(false);
        else
            cancelButton.setVisible(true);

        // updateButtons later re-enables the next button regardless of this property.
        if (properties.getProperty("enable.nextButton", "true").equals("false"))
            nextButton.setEnabled(false);
        else // always enabled unless stated otherwise
            nextButton.setEnabled(true);

        if (properties.getProperty("enable.prevButton", "true").equals("false"))
            prevButton.setEnabled(false);
        else // always enabled unless stated otherwise
            prevButton.setEnabled(true);

        buttonPanel.invalidate();
        buttonPanel.validate();
    }

    /**
     * Returns the property set with <i>setProperty( key, property )</i>
     * @param key key
     * @return the property specified with <i>setProperty( key, property )</i>
     */
    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * Needs the panel to be in a root pane inside a Window. getRootPane() and
     * getTopLevelAncestor() are dereferenced.
     */
    private void initComponents()
    {
        setLayout(new BorderLayout());

        // Generate a panel consisting of the "help, next, previous and cancel buttons.
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);

        buttonPanel = new JPanel(flowLayout);
        buttonPanel.setBorder(new TopEtchedBorder());

        // Generate the buttons, and add them to the button-panel.
        nextButton = new JButton(resource.getString("Next")+" >");
        nextButton.addActionListener(this);
        nextButton.setActionCommand("Next");
        // The mnemonic is the first character of the localized label, so an empty "Next" or "Back"
        // string throws.
        nextButton.setMnemonic(resource.getString("Next").charAt(0));

        // Set the next button to be the default-button.
        getRootPane().setDefaultButton(nextButton);

        prevButton = new JButton("< "+resource.getString("Back"));
        prevButton.addActionListener(this);
        prevButton.setActionCommand("Previous");
        prevButton.setMnemonic(resource.getString("Back").charAt(0));
        // Stays disabled until updateButtons finds a previous step.
        prevButton.setEnabled(false);

        cancelButton = ButtonPanel.createCancelButton(this);
        helpButton   = ButtonPanel.createHelpButton(this);

        buttonPanel.add(helpButton);
        buttonPanel.add(prevButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(cancelButton);

        ArrayList componentList = new ArrayList(4);
        componentList.add(cancelButton);
        componentList.add(helpButton);
        componentList.add(prevButton);
        componentList.add(nextButton);

        // Gives all four buttons one common size.
        ButtonPanel.equalizeComponentSizes(componentList);
        componentList.clear();

        add(buttonPanel, BorderLayout.SOUTH);

        // Initiate the panel showing the current step...
        GridBagConstraints gridBagConstraints = new GridBagConstraints(); // Gridbag constraint field
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBackground(Color.white);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets.left = 10;
        gridBagConstraints.insets.top = 0;
        gridBagConstraints.weightx = 1.0;

        stepLabel = new JLabel("");
        stepLabel.setFont(stepLabel.getFont().deriveFont(Font.BOLD));
        infoPanel.add(stepLabel, gridBagConstraints);

        gridBagConstraints.insets.left = 20;
        stepDescrLabel = new JLabel("");
        infoPanel.add(stepDescrLabel, gridBagConstraints);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createMatteBorder(0, 0, 1, 0, buttonPanel.getBackground().brighter()),
             BorderFactory.createMatteBorder(0, 0, 1, 0, buttonPanel.getBackground().darker())));

        panel.add(infoPanel, BorderLayout.CENTER);


        // Without this image the header shows only the step title and description.
        ImageIcon wizardImage = ImageCache.getIcon(ImageCache.WIZARD_TOP_RIGHT_LOGO);
        if (wizardImage != null)
        {
            JComponent imagePanel = new ImagePanel(wizardImage);
            panel.add(imagePanel, BorderLayout.EAST);
        }
        add(panel, BorderLayout.NORTH);

        if (leftImage != null)
        {
            JComponent sidePanel = new ImagePanel(leftImage);
            sidePanel.setBorder(BorderFactory.createCompoundBorder
                (BorderFactory.createMatteBorder(0, 0, 0, 1, buttonPanel.getBackground().brighter()),
                 BorderFactory.createMatteBorder(0, 0, 0, 1, buttonPanel.getBackground().darker())));
            add(sidePanel, BorderLayout.WEST);
        }


        // Add the panel(s) that we may want to tweak settings in.
        lastStep = iterator.getCurrentStep();
        setHeading(lastStep.getStepTitle(), lastStep.getStepDescription());

        if (internalHelp)
        {
            helptext = new HelpPanel()
            {
                public boolean isFocusTraversable()
                {
                    return false;
                }
            };
            split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            // These two lines keep the split bar thin and remove the one-touch arrows from it.
            split.setDividerSize(3);
            split.setOneTouchExpandable(false);
            helptext.setLink(lastStep.getHelp());
            split.setRightComponent(helptext);
            add(split, BorderLayout.CENTER);
            // The focus listener is added before the left component, so adding the step's panel
            // triggers its focus request.
            split.addContainerListener(new FocusRequestor());
            split.setLeftComponent(lastStep.getPanel());
            split.setDividerLocation(.6d);
            // Help is shown inline in the split, so the help button is hidden even though the
            // property reads visible.
            properties.setProperty(HELP_BUTTON_VISIBLE, "true");
            helpButton.setVisible(false);
        }
        else
        {
            add(lastStep.getPanel(), BorderLayout.CENTER);
            addContainerListener(new FocusRequestor());
        }

        // This allows the current step to specify which component will receive the initial focus.
        // The panel-containerLister which updates the focus is ready by now, so we can call
        // requestFocus() on the selected component, thus activating the lister, and gaining focus.
        ((Window) getTopLevelAncestor()).addWindowListener(new WindowAdapter()
        {
            boolean focused = false;

            public void windowOpened(WindowEvent e)
            {
                // Focus is requested only on the first window opening, using the step current at
                // that time.
                if (!focused)
                {
                    JComponent comp = lastStep.getDefaultFocusComponent();
                    if (comp == null)
                        nextButton.requestFocus();
                    else
                        comp.requestFocus();
                }
                focused = true;
            }
        });
        // Done handling the gui.
        initialized = true;
    }

    /** For use internally in the class. */
    protected void updateButtons()
    {
        if (properties.getProperty(WizardPanel.PREV_BUTTON_VISIBLE, "true").equals("false"))
        {
            prevButton.setVisible(false);
        }
        else
        {
            prevButton.setVisible(true);

            if (iterator.hasPrevious())
                prevButton.setEnabled(true);
            else
                prevButton.setEnabled(false);
        }

        // Always re-enabled here, overriding an earlier enable.nextButton of "false".
        nextButton.setEnabled(true);

        // On the last step the next button becomes "Ok"; pressing it then fires COMPLETED instead
        // of moving on.
        if (!iterator.hasNext())
            nextButton.setText(resource.getString("Ok"));
        else
            nextButton.setText(resource.getString("Next")+" >");
    }

    /** For use internally in this class and its subclasses.
     * @param forward forward
     */
    public void updatePanel(boolean forward)
    {
        updatePanel(forward, true);
    }

    /**
     * Updates the panel to represent the current step.
     * @param forward a boolean indicating whether or not to display the next or the previous panel.
     *                true for the next, false for the previous panel.
     * @param performStep a boolean indicating whether or not to perform until the prev-/next-step,
     *                    depending on the value of <code>forward</code>.
     */
    public void updatePanel(boolean forward, boolean performStep)
    {
        if (internalHelp)
        {
            lastStep = iterator.getCurrentStep();
            split.setLeftComponent(lastStep.getPanel());
            split.invalidate();

            if (lastStep.getHelp() == null)
            {
                // A step without help gets no help pane at all.
                split.setRightComponent(null);
            }
            else
            {
                if (split.getRightComponent() == null)
                    split.setRightComponent(helptext);

                if (properties.getProperty(HELP_INLINE_TEXT, "").equals("true"))
                    helptext.setText(lastStep.getHelp());
                else
                    helptext.setLink(lastStep.getHelp());

                if (properties.getProperty(HELP_EXTERNAL_LINKS, "").equals("true"))
                    helptext.setUseExternal(true);
                else
                    helptext.setUseExternal(false);

                // Parsed as a float, so it goes to the proportional setDividerLocation(double).
                // "0.6" gives 60% of the width to the step panel. A non-number throws
                // NumberFormatException; values outside 0 to 1 throw IllegalArgumentException.
                split.setDividerLocation(Float.parseFloat(properties.getProperty(DIVIDER_WEIGHT,"0.6")));
            }
        }
        else
        {
            // The old panel must be removed before lastStep moves to the new step, or it would
            // stay in the CENTER region.
            remove(lastStep.getPanel());
            lastStep = iterator.getCurrentStep();
            add(lastStep.getPanel(), BorderLayout.CENTER);
        }

        setHeading(lastStep.getStepTitle(), lastStep.getStepDescription());

        // Runs on the newly current step, after its panel is in place: doStep when moving forward,
        // doPrevStep when moving back.
        if (performStep)
            if (forward)
                lastStep.doStep();
            else
                lastStep.doPrevStep();

        // Now update the state of the buttons...
        updateButtons();
        invalidate();
        validate();
        repaint();
    }

    /** Implements the ActionListener interface. */
    public void actionPerformed(ActionEvent event)
    {
        String actionCommand = event.getActionCommand();

        // A step that is not complete blocks the move; any message to the user is up to
        // isComplete().
        if (actionCommand.equals("Next"))
        {
            // Perform check on whether or not we can go to the next step
            if (!iterator.getCurrentStep().isComplete())
                return;

            // We can move to next step.
            if (iterator.hasNext())
            {
                iterator.nextStep();

                // If we are on the confirmation step, hide the buttons
                if (!iterator.hasNext())
                {
                    // Set before updatePanel so that updateButtons already sees prev as hidden on
                    // the final step. These properties are not reset afterwards.
                    setProperty(WizardPanel.CANCEL_BUTTON_VISIBLE, "false");
                    setProperty(WizardPanel.PREV_BUTTON_VISIBLE,   "false");
                    setProperty(WizardPanel.HELP_BUTTON_VISIBLE,   "false");
                }
                updatePanel(true);
                // Fired after updatePanel, so listeners see the new step as current.
                fireWizardEvent(new WizardEvent(lastStep, WizardEvent.NEXT_STEP));
            }
            // The wizard is done, notify the listeners.
            else
            {
                updateButtons();
                fireWizardEvent(new WizardEvent(lastStep, WizardEvent.COMPLETED));
            }
        }
        // If the action is a back action
        else if (actionCommand.equals("Previous"))
        {
            if (iterator.hasPrevious())
            {
                iterator.prevStep();
                updatePanel(false); // To keep the false parameter is important to avoid reading info from the confirmation step.
                fireWizardEvent(new WizardEvent(lastStep, WizardEvent.PREVIOUS_STEP));
            }
        }
        // The cancel button has been pressed.
        else if (actionCommand.equals("CANCEL_ACTION"))
        {
            fireWizardEvent(new WizardEvent(lastStep, WizardEvent.CANCELLED));
        }
        // User requested help.
        else if (actionCommand.equals("HELP_ACTION"))
        {
            fireWizardEvent(new WizardEvent(lastStep, WizardEvent.HELP));
        }
    }

    /** Sets the heading. */
    public void setHeading(String title, String sub)
    {
        // The labels exist only after initComponents; earlier calls are ignored.
        if (stepLabel != null)
            stepLabel.setText(title);

        if (stepDescrLabel != null)
        {
            // A single space keeps the description row at its height when there is no text.
            if (sub == null || sub.length() == 0)
                stepDescrLabel.setText(" ");
            else
                stepDescrLabel.setText(sub);
        }
    }

    /**
     * Each time a component is added, focus moves to the current step's chosen component, or to
     * the next button if it names none.
     */
    class FocusRequestor extends ContainerAdapter
    {
        public void componentAdded(ContainerEvent e)
        {
            JComponent comp = lastStep.getDefaultFocusComponent();

            if (comp == null)
                nextButton.requestFocus();
            else
                comp.requestFocus();
        }
    }
}
