/*
 * Wraps a JLabel so that text and icon updates from any thread reach it on the event dispatch
 * thread: directly when already there, otherwise through invokeLater. Icons are given as an index
 * into ImageCache and looked up when the update is applied, not when it is queued.
 */
package com.renterex.gui;

import com.renterex.shared.ImageCache;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SafeLabel
{
    private static final byte SET_TEXT = 0;
    private static final byte SET_ICON = 1;
    private JLabel label;

    public SafeLabel(Icon icon) {
        label = new JLabel(icon);
    }

    public SafeLabel(final String text)
    {
        label = new JLabel(text);
    }

    public SafeLabel(JLabel jLabel)
    {
        label = jLabel;
    }

    public JLabel getJLabel() {
        return label;
    }

    public void setText(final String text)
    {
        if(SwingUtilities.isEventDispatchThread()){
            label.setText(text);
        } else {
            SwingUtilities.invokeLater(new SafeLabelThread(label, text, SET_TEXT));
        }
    }

    /**
     * On the queued path the cache lookup happens inside run, on the event dispatch thread.
     */
    public void setIcon(final int cacheIdx) {
        if(SwingUtilities.isEventDispatchThread()){
            label.setIcon(ImageCache.getIcon(cacheIdx));
        } else {
            SwingUtilities.invokeLater(new SafeLabelThread(label, cacheIdx, SET_ICON));
        }
    }


    private static final class SafeLabelThread implements Runnable {
        byte work;
        String s;
        int cacheIdx;
        JLabel label;

        public SafeLabelThread(JLabel label, String s, byte work) {
            this.s = s;
            this.work = work;
            this.label = label;
        }

        public SafeLabelThread(JLabel label, int cacheIdx, byte work) {
            this.cacheIdx = cacheIdx;
            this.work = work;
            this.label = label;
        }

        public void run() {
            switch (work) {
                case SET_TEXT:
                    label.setText(s);
                    break;
                case SET_ICON:
                    label.setIcon(ImageCache.getIcon(cacheIdx));
                    break;
            }
            // Each task runs once, so it drops its label reference after applying the change.
            label = null;
        }
    }
}
