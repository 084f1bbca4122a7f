/*
 * Exposes a JProgressBar's string, bounds, value and border setters through ProgressIndicator.
 * Each call is applied directly on the event dispatch thread or queued through invokeLater from
 * other threads. A SwingThread holds one pending update, an operation code plus one int, boolean
 * or string argument chosen by constructor overload. Queued updates run in the order they were
 * made, so a setMaximum queued before setValue takes effect first.
 */
package com.renterex.gui;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * <p>Title: SafeProgress </p>
 * <p>Description: Progress bar wrapper that is safe to use from a non-swing thread.</p>
 */
public class SafeProgress implements ProgressIndicator {
    private JProgressBar progress;

    public SafeProgress(int min, int max) {
        progress = new JProgressBar(min,max);
    }

    public JProgressBar getJProgressBar() {
        return progress;
    }

    public void setString(String str) {
        if (SwingUtilities.isEventDispatchThread()) {
            progress.setString(str);
        } else {
            SwingUtilities.invokeLater(new SwingThread(progress, str));
        }
    }

    public void setMinimum(final int min) {
        if (SwingUtilities.isEventDispatchThread()) {
            progress.setMinimum(min);
        } else {
            // Minimum, maximum and value share the int constructor, told apart by the MIN, MAX and
            // VAL codes.
            SwingUtilities.invokeLater(new SwingThread(progress, min, SwingThread.MIN));
        }
    }

    public void setMaximum(final int max) {
        if (SwingUtilities.isEventDispatchThread()) {
            progress.setMaximum(max);
        } else {
            SwingUtilities.invokeLater(new SwingThread(progress, max, SwingThread.MAX));
        }
    }

    public void setValue(final int val) {
        if (SwingUtilities.isEventDispatchThread()) {
            progress.setValue(val);
        } else {
            SwingUtilities.invokeLater(new SwingThread(progress, val, SwingThread.VAL));
        }
    }

    public void setBorderPainted(final boolean val) {
        if (SwingUtilities.isEventDispatchThread()) {
            progress.setBorderPainted(val);
        } else {
            SwingUtilities.invokeLater(new SwingThread(progress, val, SwingThread.BORDER));
        }
    }

    private static final class SwingThread implements Runnable {
        byte work;
        int val;
        boolean bval;
        String str;
        public static final byte MAX = 0;
        public static final byte VAL = 1;
        public static final byte MIN = 2;
        public static final byte BORDER = 3;
        public static final byte STR = 4;
        JProgressBar progress;

        /**
         * Chains to the private constructor, which stores the bar and the code before the argument
         * is set.
         */
        public SwingThread(JProgressBar bar, int val, byte work) {
            this(bar,work);
            this.val = val;
        }

        public SwingThread(JProgressBar bar, boolean bval, byte work) {
            this(bar, work);
            this.bval = bval;
        }

        /**
         * work is set to STR, so a null str is still applied as a string update.
         */
        public SwingThread(JProgressBar bar, String str) {
            this(bar, STR);
            this.str = str;
        }

        private SwingThread(JProgressBar bar, byte work) {
            progress = bar;
            this.work = work;
        }

        public void run() {
            // A string update is recognised by work being STR and skips the switch.
            if(work == STR) {
                progress.setString(str);
                return;
            }
            // A code outside these cases leaves the bar untouched.
            switch (work) {
                case MAX:
                    progress.setMaximum(val);
                    break;
                case VAL:
                    progress.setValue(val);
                    break;
                case MIN:
                    progress.setMinimum(val);
                    break;
                case BORDER:
                    progress.setBorderPainted(bval);
                    break;
            }
            // Drops the bar reference after a numeric or border update; the string path returns
            // before reaching this.
            progress = null;
        }
    }
}
