/*
 * Sends a stop request to the backup service, reading its address and port from
 * a5backup.properties in the working directory and falling back to the loopback address and the
 * default service port; main just runs the constructor.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.backup5.service.client.ClientComms;
import com.renterex.fileutils.PropertiesWrapper;
import com.renterex.shared.BackupUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class Stop {


	public Stop() {
        String addr = "127.0.0.1";
        int port = Service.DEFAULT_SE_PORT;
        try
        {
	        Properties props = BackupUtils.loadProperties(
	            		                             new File("a5backup.properties"));
	        PropertiesWrapper pw = new PropertiesWrapper(props);
            addr = pw.getString("service.address", "127.0.0.1");
            // If loading throws an IOException, both defaults stay in place.
            port = pw.getInt("service.port",port);
        }
        catch(IOException e)
        {
        	// ignore, do nothing
        }
        try
        {
            ClientComms cc = new ClientComms(addr, port);
            cc.stopService();
        }
	    catch (IOException e1) {
	    	// Any IOException from connecting or sending is reported as the service already being
	    	// stopped.
	    	System.out.println("Service already stopped");
	    	return;
	    }
	    System.out.println("Service stopped");
	}

    public static void main(String[] args) {
        new Stop();        
    }
}
