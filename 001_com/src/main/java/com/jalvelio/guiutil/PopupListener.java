package com.jalvelio.guiutil;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that calls popupTrigger when the platform's pop-up gesture happens (on press on
 * some systems, on release on others) and remembers where it happened.
 */
public abstract class PopupListener extends MouseAdapter {

    protected Point lastTriggerPos = new Point();

    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            lastTriggerPos = e.getPoint();
            popupTrigger(e);
        }
    }

    public Point getLastTriggerPos() {
        return lastTriggerPos;
    }

    protected abstract void popupTrigger(MouseEvent e);
}
