/*
 * Passes enable, label, action-command and click calls to a wrapped JButton. Each call is applied
 * at once on the event dispatch thread and is otherwise queued as a SafeButtonThread through
 * invokeLater. The byte constants tell a queued task which operation to run, and its object field
 * carries the argument. Queued calls run later in the order they were made, so a caller on another
 * thread returns before the button changes.
 */
package com.renterex.gui;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * It is safe to use in a non-swing thread.
 */

public class SafeButton {
    private JButton button;
    static final byte SET_ENABLE = 0;
    static final byte SET_LABEL = 1;
    static final byte DO_CLICK = 2;
    static final byte SET_COMMAND = 3;

    public SafeButton(JButton button) {
        this.button = button;
    }

    public JButton getJButton() {
        return button;
    }

    public void setActionCommand(final String command) {
        if (SwingUtilities.isEventDispatchThread()) {
            button.setActionCommand(command);
        } else {
            SwingUtilities.invokeLater(new SafeButtonThread(button,
                    SET_COMMAND, command));
        }
    }

    public void setEnabled(final boolean enabled) {
        if (SwingUtilities.isEventDispatchThread()) {
            button.setEnabled(enabled);
        } else {
            // The flag is boxed here and unboxed by the cast in run.
            SwingUtilities.invokeLater(new SafeButtonThread(button, SET_ENABLE,
                    new Boolean(enabled)));
        }
    }

    public void setLabel(final String label) {
        if (SwingUtilities.isEventDispatchThread()) {
            button.setText(label);
        } else {
            SwingUtilities.invokeLater(new SafeButtonThread(button, SET_LABEL, label));
        }
    }

    public void doClick()
    {
        if (SwingUtilities.isEventDispatchThread()) {
            button.doClick();
        } else {
            // When queued, the button's action listeners fire on the event dispatch thread after
            // this method has returned.
            SwingUtilities.invokeLater(new SafeButtonThread(button, DO_CLICK));
        }
    }

    private static final class SafeButtonThread implements Runnable {
        byte work;
        boolean val;
        Object object;
        private JButton button;

        public SafeButtonThread(JButton button, byte work, Object object) {
            this.object = object;
            this.work = work;
            this.button = button;
        }

        /**
         * Used for DO_CLICK, which needs no argument, so object stays null.
         */
        public SafeButtonThread(JButton button, byte work) {
            this.work = work;
            this.button = button;
        }

        public void run() {
            switch (work) {
                case SET_ENABLE:
                    button.setEnabled((Boolean)object);
                    break;
                case SET_LABEL:
                    button.setText((String) object);
                    break;
                case DO_CLICK:
                    button.doClick();
                    break;
                case SET_COMMAND:
                    button.setActionCommand((String) object);
                    break;
            }
        }
    }
}
