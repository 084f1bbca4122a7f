/*
 * Builds the backup schedule page as one column of three sub-panels, the daily schedule, the
 * advanced schedule and the skipped-backups warning, each built from userSettings. Each sub-panel
 * registers its own controls on this page, and saveSettings asks each one to write itself back in
 * that same order. validateSettings accepts everything.
 */
package com.renterex.gui.options;

import com.renterex.gui.AdvancedSchedulePanel;
import com.renterex.gui.SchedulePanel;
import com.renterex.gui.SkippedBackupsPanel;
import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;

/**
 * This is the Options tree subpanel named "Backup Schedule".
 * <p>It shows the daily and the advanced schedule panels and the skipped backups warning.
 * This one is a dumb container basically.
 */
public class BackupSchedulePanel extends BaseOptionsPanel {
	/**
	 * The bundle is static and loaded once per class, apart from any messages field inherited by
	 * this page.
	 */
	private static ResourceBundle messages = BackupUtils.getLbMessages();
	
	private AdvancedSchedulePanel advancedSchedPanel;
	private SchedulePanel simpleSchedPanel;
	private SkippedBackupsPanel warningPanel;

	@Override
	protected void initPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		// REMAINDER puts each sub-panel on its own row; weighty 0 keeps each at its preferred
		// height, and HORIZONTAL stretches it to the page width.
		c.gridwidth = GridBagConstraints.REMAINDER;

		simpleSchedPanel = new SchedulePanel(userSettings);
		simpleSchedPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("B_S_P_Daily_Auto_Bakups")));
		add(simpleSchedPanel, c);
		simpleSchedPanel.registerOptionControls(this);

		c.weighty = 0;
		advancedSchedPanel = new AdvancedSchedulePanel(userSettings);
		advancedSchedPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("B_S_P_Advanced_Schedule")));
		add(advancedSchedPanel, c);
		advancedSchedPanel.registerOptionControls(this);

		warningPanel = new SkippedBackupsPanel(userSettings);
		add(warningPanel, c);
		warningPanel.registerOptionControls(this);

		// Add a vertical filler at the bottom
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		// This empty box takes weighty 1 and fills the remaining height, so the three panels stay
		// packed at the top instead of spreading down the page.
		add(Box.createVerticalBox(), c);
	}

	@Override
	protected void saveSettings() {
		simpleSchedPanel.saveToUserSettings(userSettings);
		advancedSchedPanel.saveToUserSettings(userSettings);
		warningPanel.saveToUserSettings(userSettings);
	}

	@Override
	protected void validateSettings() throws Exception {
		// Nothing to validate here
	}
}
