/*
 * Serves as the program's entry point and chooses how the backup runs. main configures log4j from
 * log.properties in the working directory, or else uses the basic configuration at WARN level. The
 * constructor then picks a mode from the second argument: "-min" opens the GUI without a splash,
 * "-nogui" and "-dialog" hand the arguments to NoGuiBackup and DialogBackup, and anything else
 * opens the GUI with a splash. isRunning and getExitcode delegate to the object that start builds.
 */
package com.renterex.gui;

import com.renterex.fileutils.NoGuiBackup;

public class RamBackup implements program{

	private program lb;

	public RamBackup(final String[] args){
		System.out.println("user.dir = " + System.getProperty("user.dir"));
		System.out.println("os.name = " + System.getProperty("os.name"));
		// Only args[1] is examined. For example, {"x", "-nogui"} goes to startNoGui, while a
		// single argument always starts the GUI with a splash.
		if(args.length > 1){
			if(args[1].equals("-min")){
				start(args,false);
				return;
			} else if(args[1].equals("-nogui")){
				startNoGui(args);
				return;
			} else if(args[1].equals("-dialog")){
				startDialogBased(args);
				return;
			}
		}
		start(args,true);
	}

	void startNoGui(String[] args){
		NoGuiBackup.startBackup(args);
	}

	void startDialogBased(String[] args){
		DialogBackup.startBackup(args);
	}

	private void start(String[] args, boolean showSplash){
		try {
			// The default locale is checked first. A missing file there jumps to the outer catch
			// and exits with -1, while missing files for the current locale only show a message
			// and switch to the default.
			com.jalvelio.locale.AppLocale.DEFAULT_LOCALE.verifyFilesExist();
			boolean fallBackToDefault = false;
			try {
				com.jalvelio.locale.AppLocale.getCurrent().verifyFilesExist();
			} catch(java.io.FileNotFoundException fnfe){
				fnfe.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(
						null,
						"Resource file missing: " + fnfe.getMessage() + ".\nSwitching to default locale.",
						"Error",
						javax.swing.JOptionPane.ERROR_MESSAGE
				);
				fallBackToDefault = true;
			}

			if (fallBackToDefault){
				com.jalvelio.locale.AppLocale.setCurrent(com.jalvelio.locale.AppLocale.DEFAULT_LOCALE);
			}
		} catch(java.io.FileNotFoundException fnfe){
			fnfe.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(
					null,"Resource file missing: " + fnfe.getMessage(),
					"Error",
					javax.swing.JOptionPane.ERROR_MESSAGE
			);
			System.exit(-1);
		} catch (Throwable e){
			e.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(
					null,"Error initialising locale resources.",
					"Error",
					javax.swing.JOptionPane.ERROR_MESSAGE
			);
			System.exit(-1);
		}

		// s stays null when no splash is requested, and RenteRex receives it as is.
		Splash s = null;
		if (showSplash) {
			s = new Splash();
			s.setVisible(true);
		}
		// This is the only place lb is assigned.
		lb = new RenteRex(s,args);

	}

	public static void main(String[] args){
		java.io.File propFile = new java.io.File(System.getProperty("user.dir") + java.io.File.separatorChar + "log.properties");
		if(propFile.exists()){
			org.apache.log4j.PropertyConfigurator.configure(propFile.getAbsolutePath());
		} else {
			org.apache.log4j.BasicConfigurator.configure();
			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
		}

		try {
			// Anything thrown out of the constructor exits with -2, which keeps it apart from the
			// -1 used for locale failures.
			new RamBackup(args);
		} catch(Throwable t){
			t.printStackTrace();
			System.exit(-2);
		}
	}

	public boolean isRunning(){
		return lb.isRunning();
	}

	public int getExitcode(){
		return lb.getExitcode();
	}
}
