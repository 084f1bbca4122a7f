package com.renterex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

/**
 * Drives the client's windows from a test thread the way a user does: waits for a window, types
 * into its text fields in the order they show and presses its buttons. Every look and change runs
 * on the event thread; a press is queued, so that a modal dialog it opens does not block the test.
 */
class GuiDriver {

    /** Waits up to 30 s for a showing window of this type and returns the one opened last. */
    static <T extends Window> T window(final Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            final List<T> found = new ArrayList<T>();
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        if (type.isInstance(w) && w.isShowing()) found.add(type.cast(w));
                    }
                }
            });
            if (!found.isEmpty()) return found.get(found.size() - 1);
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** Waits up to 30 s until the window is closed. */
    static void closed(Window w) throws Exception {
        for (int i = 0; i < 300 && w.isShowing(); i++) Thread.sleep(100);
        if (w.isShowing()) throw new AssertionError(w.getClass().getSimpleName() + " still showing");
    }

    /** The showing components of this type inside c, in layout order. */
    static <T extends Component> List<T> showing(Container c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (!child.isShowing()) continue;
            if (type.isInstance(child)) list.add(type.cast(child));
            if (child instanceof Container) list.addAll(showing((Container) child, type));
        }
        return list;
    }

    /** Types the texts into the showing text fields of c, in order; null leaves a field as it is. */
    static void type(final Container c, final String... texts) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                List<JTextComponent> fields = showing(c, JTextComponent.class);
                for (int i = 0; i < texts.length; i++) {
                    if (texts[i] != null) fields.get(i).setText(texts[i]);
                }
            }
        });
    }

    /** Reads the showing text fields of c, in order. */
    static List<String> texts(final Container c) throws Exception {
        final List<String> texts = new ArrayList<String>();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (JTextComponent field : showing(c, JTextComponent.class)) texts.add(field.getText());
            }
        });
        return texts;
    }

    /**
     * Presses the showing button (or check box) of c whose action command or text is this, waiting
     * up to 30 s for it to show.
     */
    static void press(final Container c, final String command) throws Exception {
        final AbstractButton[] button = new AbstractButton[1];
        for (int i = 0; i < 300 && button[0] == null; i++) {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (AbstractButton b : showing(c, AbstractButton.class)) {
                        if (command.equals(b.getActionCommand()) || command.equals(b.getText())) button[0] = b;
                    }
                }
            });
            if (button[0] == null) Thread.sleep(100);
        }
        if (button[0] == null) throw new AssertionError("no button " + command);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                button[0].doClick();
            }
        });
    }
}
