/*
 * Dials a Windows RAS phonebook entry through JRas, or reuses a RAS connection that is already
 * open, and reports each step as a DialupEvent using texts from the log message bundle. The
 * constructor checks RAS support and the user, pass and Dialup settings before anything can be
 * dialed. Dial sets handle and openConnection, which Hangup and isConnected read, so both return
 * early until Dial has run. Dial polls the status until it is connected, disconnected, rejected
 * during authentication, timed out or interrupted, and throws on every outcome except success,
 * reuse of an open connection or a busy port.
 */
package com.renterex.dialup;

import com.renterex.shared.BackupUtils;

import java.util.Properties;
import java.util.ResourceBundle;

class Win32DialupConnection extends AbstractDialupConnection {
    /**
     * Set once Dial has reused a connection or obtained a handle from JRas.dial.
     */
    private boolean openConnection;
    private boolean interrupted;
    private Properties con;
    private String user;
    private String pass;
    private String dialup;
    private long handle;
    /**
     * With the 200 ms sleep per poll, 800 polls give Dial about 160 seconds to reach a final
     * status.
     */
    private static int TIME_OUT = 800; // number of 200 ms status polls before giving up
    private static boolean DEBUG = false; // set to true to print ras states
    private ResourceBundle messages;

    /**
     * Fails with RAS_NOT_AVAILABLE before reading any setting, then with INVALID_DIALUP_SETTINGS
     * if any of the three properties is absent; the phonebook entry key is the capitalised Dialup.
     */
    public Win32DialupConnection(Properties con) throws DialupException {
        if (!JRas.isAvailable())
            throw new DialupException("automatic dialup not available for this " +
                "computer", DialupConnection.RAS_NOT_AVAILABLE);

        messages = BackupUtils.getLogMessages();
        this.con = con;
        user = con.getProperty("user");
        pass = con.getProperty("pass");
        dialup = con.getProperty("Dialup");
        if (user == null || pass == null || dialup == null) {
            throw new DialupException("Invalid dialup settings", DialupConnection.INVALID_DIALUP_SETTINGS);
        }
        openConnection = false;
    }

    public void Dial() throws DialupException, InterruptedException {

        int status;

        //check all ras connections, identify key for opened connection
        WinRasEntry[] entrys = JRas.EnumConnections();
        // A non-null result means a RAS connection is already up, so its first entry is adopted
        // and marked as grabbed instead of dialing a second one.
        if (entrys != null) {
            // user has active online session, avoid starting another connection!
            openConnection = true;
            grabbedConnection = true;
            handle = entrys[0].handle;
            fireEvent(new DialupEvent(messages.getString("W_D_C_Using_Open_Connection") + " " + entrys[0].name));
            return;
        }

        handle = JRas.dial(dialup, user, pass);
        openConnection = true;

        // A busy port is only reported as an event and Dial returns normally; any other negative
        // handle aborts with RAS_NOT_AVAILABLE.
        if (handle < 0) {
            if (handle == JRas.PORT_ALREADY_OPEN) {
                fireEvent(new DialupEvent(messages.getString("W_D_C_Port_In_Use")));
                return;
            } else {
                throw new DialupException("dialup not available", DialupConnection.RAS_NOT_AVAILABLE);
            }
        }
        fireEvent(new DialupEvent(messages.getString("W_D_C_Dialing")));

        status = JRas.RasGetConnectStatus(handle);

        // lastStatus starts at 0 so the first polled status counts as a change; events fire only
        // when the status differs from the previous poll, not on every tick.
        int lastStatus = 0;
        int i = 0;
        interrupted = false;
        boolean authorizing = false;

        while (status != JRas.CONNECTED &&
                status != JRas.DISCONNECTED && i < TIME_OUT) {
            i++;
            if (lastStatus != status) {
                if (DEBUG) System.out.println("rstatus:" + status);

                // Status 601 ends the loop early only after AUTHENTICATE or AUTH_STARTED has been
                // seen; before that the loop keeps polling.
                if (status == 601 && authorizing) {
                    //invalid user-password (and maybe other errors)
                    break;
                }

                switch (status) {
                    case JRas.AUTHENTICATE:
                        //ras needs credentials for dialing to isp
                        authorizing = true;
                        fireEvent(new DialupEvent(messages.getString("W_D_C_Authenticating_Dialup_User")));
                        break;
                    case JRas.AUTHENTICATED:
                        fireEvent(new DialupEvent(messages.getString("W_D_C_Dialup_User_Authenticated")));
                        break;
                    case JRas.AUTH_STARTED:
                        authorizing = true;
                        break;
                }
                lastStatus = status;
            }
            // Any exception from sleep, an interrupt included, is treated as a user cancel: the
            // loop exits, the line is hung up, then InterruptedException is thrown.
            try {
                Thread.sleep(200);  // interruptable point, if interrupted we have to hangup
            } catch (Exception e) {
                interrupted = true;
                break;
            }
            status = JRas.RasGetConnectStatus(handle);
        }
        if (interrupted) {
            Hangup();
            throw new InterruptedException("dialup interrupted by user");
        } else if (status == JRas.CONNECTED) {
            fireEvent(new DialupEvent(messages.getString("W_D_C_Connected_To_Isp")));
        } else {
            // Reaching TIME_OUT means the status never settled on CONNECTED or DISCONNECTED; this
            // is reported as NO_ANSWER.
            if (i == TIME_OUT) {
                JRas.RasHangUp(handle);
                throw new DialupException("no answer", DialupConnection.NO_ANSWER);
            } else {                  // invalid user or whatever
                fireEvent(new DialupEvent(messages.getString("W_D_C_Disconnected_From_ISP")));
                JRas.RasHangUp(handle);

                throw new DialupException("check phoneline and dialup settings", DialupConnection.DISCONNECTED);
            }
        }
    }


    /**
     * Blocks after the hang-up request, polling every 100 ms; an interrupt during a sleep re-sets
     * the thread's interrupt flag, which ends the loop and leads to the message on standard
     * output.
     */
    public void Hangup() {

        if (!openConnection) return;

        int status = JRas.RasGetConnectStatus(handle);

        if (DEBUG) System.out.println("Hangup: handle " + handle);

        JRas.RasHangUp(handle);
        status = JRas.RasGetConnectStatus(handle);

        // wait until the connection reports 601
        while (status != 601 && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            status = JRas.RasGetConnectStatus(handle);
            if (DEBUG) System.out.println("Hangup: handle " + handle);
        }
        try {
            if (Thread.currentThread().isInterrupted()) {
                System.out.println("HangUp was interrupted");
                Thread.sleep(3000);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }


    /**
     * True only when Dial has run and RAS reports the handle CONNECTED right now; the status is
     * queried fresh on each call.
     */
    public boolean isConnected() {
        if (!openConnection) return false;
        if (JRas.RasGetConnectStatus(handle) == JRas.CONNECTED)
            return true;
        return false;
    }
 }
