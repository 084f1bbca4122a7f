/*
 * Maps a skipped-backup warning choice to and from two scheduler keys in UserSettings: each
 * constant writes its values through saveAsCurrentSetting, and getCurrentSetting reads them back
 * to pick a constant.
 */
package com.jalvelio.backup5.settings;

import com.renterex.fileutils.UserSettings;
import com.renterex.shared.BackupUtils;

public enum SkippedBackupWarningSetting {

	/**
	 * Writes only the display flag, so any stored day count stays in place and is ignored on read.
	 */
	NO_WARNING("S_P_Do_not_display_warning") { @Override public void saveAsCurrentSetting(final UserSettings settings) {
		settings.setBoolean("scheduler.displaywarning", false);
	} },
	AFTER_4_DAYS("S_P_Warn_after_4_days_when_online") { @Override public void saveAsCurrentSetting(final UserSettings settings) {
		settings.setBoolean("scheduler.displaywarning", true);
		settings.setInt("scheduler.dayswarning", 4);
	} },
	IMMEDIATELY("S_P_Warn_immediately_when_online") { @Override public void saveAsCurrentSetting(final UserSettings settings) {
		settings.setBoolean("scheduler.displaywarning", true);
		settings.setInt("scheduler.dayswarning", 0);
	} };

	private final String rezId;

	private SkippedBackupWarningSetting(final String rezId) {
		this.rezId = rezId;
	}

	public abstract void saveAsCurrentSetting(final UserSettings settings);

	@Override
	public String toString() {
		return BackupUtils.getLbMessages().getString(rezId);
	}

	/**
	 * Get the current setting, based on the {@link UserSettings}
	 * @param settings the UserSettings object to use
	 * @return the current setting (will never be null)
	 */
	public static SkippedBackupWarningSetting getCurrentSetting(final UserSettings settings) {
		// Missing keys default to true and 4, so empty settings read back as AFTER_4_DAYS.
		if (settings.getBoolean("scheduler.displaywarning", true)) {

			// A stored count of 4 or more, such as 7, maps to AFTER_4_DAYS; anything below 4 maps
			// to IMMEDIATELY.
			if (settings.getInt("scheduler.dayswarning", 4) >= 4)
				return AFTER_4_DAYS;
			else return IMMEDIATELY;

		} else return NO_WARNING;
	}
}
