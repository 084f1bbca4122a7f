package com.jalvelio.util;

import com.jalvelio.backup5.api.Command;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;

public final class RunOnce {
	private final String marker;
	private final Command command;
	private final Context context;

	public RunOnce(String markerBase, Context context, Command command) {
		this.marker = markerBase + context.markerPostfix;
		this.command = command;
		this.context = context;
	}

	public void runIfApplicable() {
		if (context.isInContext()) {

			UserSettings config = BackupCoreFactory.getUserSettings();

			if (!config.getBoolean(marker, false)) {
				// TODO: Possible concurrency issue with service and gui running
				// in the same time
				// in many cases worst case is that the command runs twice - that
				// is not a problem
				config.setBoolean(marker, true);

				try {
					BackupCoreFactory.saveUserSettings();
				} catch (Exception e) {
					// possible issue with multiple executions - not critical
					// yet unlikely to run concurrently since they race to run
					// the command anyway
					System.out.println(e.getMessage());
				}

				command.execute();
			}
		}
	}
	
	public static void runIfApplicable(String markerBase, Context context, Command command){
		new RunOnce(markerBase, context, command).runIfApplicable();
	}

	public static enum Context {
		GUI_ONLY("guictx") {
			@Override
			boolean isInContext() {
				return isGUIContext();
			}
		},
		SERVICE_ONLY("servctx") {
			@Override
			boolean isInContext() {
				return !isGUIContext();
			}
		},
		GUI_OR_SERVICE("appctx") {
			@Override
			boolean isInContext() {
				return true;
			}
		};

		public final String markerPostfix;

		private Context(String markerPostfix) {
			this.markerPostfix = markerPostfix;
		}

		protected boolean isGUIContext(){
			// 1 is the GUI application context
			return BackupCoreFactory.getContext().getContext() == FrameworkContext.FOREGROUND_CONTEXT;
		}
		
		abstract boolean isInContext();
	}

}
