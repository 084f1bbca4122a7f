package com.renterex.gui.options;

import com.renterex.gui.RenteRex;

// SKELETON: to be written for real (issue 3).
public class AccountPanel extends BaseOptionsPanel {
    public interface SettingsUpdateListener {
        void settingsUpdated();
    }
    public AccountPanel(RenteRex.Bridge bridge, SettingsUpdateListener listener) {}
    protected void initPanel() {}
    protected void validateSettings() throws Exception {}
    protected void saveSettings() {}
}
