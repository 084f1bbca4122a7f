/*
 * Callback that `DesktopIndicator.fireClicked` invokes with the indicator that was clicked.
 */
package com.renterex.guinative;

public interface DesktopIndicatorListener {
    public void onDesktopIndicatorClicked(DesktopIndicator ind);
}
