/*
 * Launches the service. The constructor configures log4j from log.properties in the working
 * directory, or uses the basic configuration at WARN when that file is absent. It then checks that
 * the native dial-up library is available and creates the Service. main builds Start on the
 * calling thread before starting a thread whose run does nothing. The static Stop shuts the
 * service down, provided the constructor got far enough to create it.
 */
package com.jalvelio.backup5.service;

import com.renterex.dialup.JRas;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Start implements Runnable {

    private static Service service;
    private static Logger logger;
    private static final boolean DEBUG = false;

    public Start(String [] args) {
        File config = new File(System.getProperty("user.dir")+File.separatorChar+"log.properties");
        if(config.exists()) {
            PropertyConfigurator.configure(config.getAbsolutePath());
        } else {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        logger = Logger.getRootLogger();
        logger.debug("Starting service");
        try {        
        	// Any RuntimeException here is logged as fatal, and the constructor returns before the
        	// Service is created, which leaves service null for Stop.
        	JRas.isAvailable();
        } catch (RuntimeException e) {
        	logger.fatal("Native library missing",e);
        	return;
        }
        service = new Service(args);
    }

    public static void Stop() {
        logger.debug("Stop called");
        if (service != null) {
            service.shutDown(false);
        }
    }

    public void run() {
        ;
    }

    public static void main(String[] args) {
        Thread t = new Thread(new Start(args));
        t.start();
    }
}
