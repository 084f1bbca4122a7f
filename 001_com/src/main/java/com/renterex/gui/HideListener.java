/*
 * Declares one no-argument callback, hidePerformed, for implementers to supply.
 */
package com.renterex.gui;

public interface HideListener {

    public void hidePerformed();
}
