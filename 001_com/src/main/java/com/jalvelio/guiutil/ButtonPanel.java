package com.jalvelio.guiutil;

import com.renterex.shared.BackupUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {
    public static final String OK_ACTION = "OK_ACTION";
    public static final String CANCEL_ACTION = "CANCEL_ACTION";
    public static final String HELP_ACTION = "HELP_ACTION";
    public static final String CLOSE_ACTION = "CLOSE_ACTION";

    /**
     * Loaded once for the class, and every button label and mnemonic comes from this bundle.
     */
    private static ResourceBundle messages = BackupUtils.getLbMessages();

    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton helpButton;
    protected JButton closeButton;

    public ButtonPanel() {
        this(FlowLayout.CENTER);
    }

    // Use a FlowLayout, but allow caller to specify the alignment
    public ButtonPanel(int alignment) {
        super();
        setLayout(new FlowLayout(alignment));
    }

    /**
     * Returns null for an unknown action and for a button this panel never created. A null action
     * throws NullPointerException.
     */
    public JButton getButtonByAction(String value) {
        if (value.equals(ButtonPanel.OK_ACTION)) {
            return okButton;
        } else if (value.equals(ButtonPanel.CANCEL_ACTION)) {
            return cancelButton;
        } else if (value.equals(ButtonPanel.HELP_ACTION)) {
            return helpButton;
        } else if (value.equals(ButtonPanel.CLOSE_ACTION)) {
            return closeButton;
        } else {
            return null;
        }
    }

    /**
     * Create a panel with OK & Cancel buttons for a dialog.
     * It will use the parent as the ActionListener.
     *
     * @param parent The ActionListener to be attached.
     */
    public void createOkCancel(final ActionListener parent) {
        // Calling this again on the same panel adds a second pair, and the fields keep only the
        // newest buttons.
        okButton = createOkButton(parent);
        cancelButton = createCancelButton(parent);
        this.add(okButton);
        this.add(cancelButton);
        // The list order differs from the add order, but equalizing takes maxima, so the order
        // does not change the result. Only the add order sets the on-screen order.
        ArrayList list = new ArrayList(2);
        list.add(cancelButton);
        list.add(okButton);
        equalizeComponentSizes(list);
        list.clear();
    }

    public static ButtonPanel createOkCancelPanel(final ActionListener parent) {
        ButtonPanel panel = new ButtonPanel();
        panel.createOkCancel(parent);
        return panel;
    }

    /**
     * Create a panel with OK, Cancel and Help buttons for a dialog.
     * It will use the parent as the ActionListener.
     *
     * @param parent The ActionListener to be attached.
     */
    public void createOkCancelHelp(final ActionListener parent) {
        okButton = createOkButton(parent);
        cancelButton = createCancelButton(parent);
        helpButton = createHelpButton(parent);
        this.add(okButton);
        this.add(cancelButton);
        this.add(helpButton);
        ArrayList list = new ArrayList(3);
        list.add(cancelButton);
        list.add(helpButton);
        list.add(okButton);
        equalizeComponentSizes(list);
        list.clear();
    }

    /**
     * Creates a Cancel button with the given ActionListener attached.
     *
     * @param parent ActionListener to be added
     * @return the new Cancel button
     */
    public static JButton createCancelButton(final ActionListener parent) {
        JButton button = new JButton(messages.getString("Cancel"));
        button.addActionListener(parent);
        // The mnemonic is the first character of the localized label, so an empty "Cancel" entry
        // throws StringIndexOutOfBoundsException. The other buttons work the same way.
        button.setMnemonic((messages.getString("Cancel")).charAt(0));
        button.setActionCommand(CANCEL_ACTION);
        return button;
    }

    public static JButton createOkButton(final ActionListener parent) {
        JButton button = new JButton(messages.getString("Ok"));
        button.addActionListener(parent);
        button.setActionCommand(OK_ACTION);
        button.setMnemonic((messages.getString("Ok")).charAt(0));
        return button;
    }

    public static JButton createHelpButton(final ActionListener parent) {
        JButton button = new JButton(messages.getString("Help"));
        button.addActionListener(parent);
        button.setMnemonic((messages.getString("Help")).charAt(0));
        button.setActionCommand(HELP_ACTION);
        return button;
    }

    public static JButton createCloseButton(final ActionListener parent) {
        JButton button = new JButton(messages.getString("Close"));
        button.addActionListener(parent);
        button.setMnemonic((messages.getString("Close")).charAt(0));
        button.setActionCommand(CLOSE_ACTION);
        return button;
    }

    /**
     * Creates and adds a Help and Close button to this panel and attaches the parent as the ActionListener.
     *
     * @param parent ActionListener to be attached.
     */
    private void createCloseHelp(final ActionListener parent) {
        closeButton = createCloseButton(parent);
        helpButton = createHelpButton(parent);
        this.add(closeButton);
        this.add(helpButton);
        ArrayList list = new ArrayList(2);
        list.add(closeButton);
        list.add(helpButton);
        equalizeComponentSizes(list);
        list.clear();
    }

    public static ButtonPanel createCloseHelpPanel(final ActionListener parent) {
        ButtonPanel panel = new ButtonPanel();
        panel.createCloseHelp(parent);
        return panel;
    }

    /**
     * Force all the components in a list to be the same size. This is used so that all the
     * buttons appear to have the same size. The width and height are taken from the largest
     * preferred size within the list.
     */
    public static void equalizeComponentSizes(final List components) {
        // Every element must be a JComponent, or the cast throws ClassCastException, and an empty
        // list changes nothing. Width and height are maxed separately, so preferred sizes 80x20
        // and 60x25 give every component 80x25.
        int i;
        Dimension d;
        d = new Dimension(0, 0);
        Dimension prefSize = null;
        for (i = 0; i < components.size(); i++) {
            prefSize = ((JComponent) components.get(i)).getPreferredSize();
            d.width = Math.max(d.width, (int) prefSize.getWidth());
            d.height = Math.max(d.height, (int) prefSize.getHeight());
        }
        for (i = 0; i < components.size(); i++) {
            JComponent button1 = (JComponent) components.get(i);
            // set the preferred / maximum size (which is based on the widest size it needs to be)
            button1.setPreferredSize((Dimension) d.clone());
            // Use clone since we want each button to be independent. If we passed the same object
            // to all of them, they would all share one Dimension instance.
            button1.setMaximumSize((Dimension) d.clone());
        }

    }
}
