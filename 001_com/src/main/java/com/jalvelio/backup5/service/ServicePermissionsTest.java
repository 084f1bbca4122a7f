/*
 * Gathers details about the installed Windows service through COM, using Jacob and the ADSI WinNT
 * provider. It gets the local computer object, asks it for the service named by
 * BackupUtils.getServiceName(), and reads the display name, short name, install path and account.
 * Each value is stored in the HealthCheckResults under a fixed key and also written to the logger
 * with a localized label. COM is initialised in MTA mode at the start and released in an outer
 * finally block, so each call must run its whole body on one thread.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.util.jacob.JacobUtils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.renterex.fileutils.Logger;
import com.renterex.shared.BackupUtils;

import java.util.ResourceBundle;

public class ServicePermissionsTest {
    /**
     * Localized labels for the log lines, looked up by key.
     */
    private ResourceBundle messages = BackupUtils.getLbMessages();

    public void testPermissions(HealthCheckResults results, Logger log) {

        try {
            ComThread.InitMTA();
            ActiveXComponent c = null;
            Dispatch d = null;
            try {
                // "." in the WinNT path selects the local machine.
                c = new ActiveXComponent("WinNT://.,computer");
                // To get a Dispatch object use the getObject method from the "c"
                // object passing the name of the service.
                d = Dispatch.call(c, "GetObject", "service",
                                  BackupUtils.getServiceName()).toDispatch();
                // With no service object returned, nothing is recorded or logged; both finally
                // blocks still run.
                if (d == null) {
                    return;
                }
                String display, name, path, user;

                display = Dispatch.get(d, "DisplayName").toString();
                name = Dispatch.get(d, "Name").toString();
                path = Dispatch.get(d, "Path").toString();
                user = Dispatch.get(d, "ServiceAccountName").toString();

                // These keys are how other code finds the values in the results.
                results.put("service.display.name", display);
                results.put("service.short.name", name);
                results.put("service.account.name", user);
                results.put("service.install.path", path);

                String informSt = messages.getString("H_C_T_Service_display_name");
                // Each value goes both to logInfo and to prlog, after its localized label.
                log.logInfo(informSt + " " + display);
                log.prlog(informSt + " " + display);

                informSt = messages.getString("H_C_T_Service_short_name");
                log.logInfo(informSt + " " + name);
                log.prlog(informSt + " " + name);

                informSt = messages.getString("H_C_T_Service_running_under");
                log.logInfo(informSt + " " + user);
                log.prlog(informSt + " " + user);

                informSt = messages.getString("H_C_T_Service_installed_at");
                log.logInfo(informSt + " " + path);
                log.prlog(informSt + " " + path);
            }
            finally {
                // The service dispatch is released before the computer component it came from.
                JacobUtils.safeRelease(d);
                JacobUtils.safeRelease(c);
            }
        }
        finally {
            ComThread.Release();
        }

    }
}
