/*
 * Sends progress updates to another Win32 window through native calls. `sendProgressMessage` finds
 * the target window by class and title and sends it a WM_COMMAND message.
 */
package com.renterex.guinative;

public class Win32Util {

    /**
     * Standard Win32 message identifiers; only WM_COMMAND is used in this class.
     */
    public final static int WM_LBUTTONDBLCLK = 0x0203;
    public final static int WM_RBUTTONDOWN = 0x0204;
    public final static int WM_RBUTTONUP = 0x0205;
    public final static int WM_COMMAND = 0x0111;

    private static final boolean DEBUG = false;

    private static native long findWindow(String ClassName,
                                  String WindowName);

    private static native void sendMessage(long handl,
                                   int messageid,
                                   int code1,
                                   long code2);

    private static native void showWindow(long handl,
                            int showType);

    /**
     * The progress level goes as the first message parameter. The handle of a window titled
     * `fileName` goes as the second. Both windows are looked up again on every call.
     */
    public static void sendProgressMessage(String fileName, int progressLevel) {
        Win32Util.sendMessage(Win32Util.findWindow("TLBEXEForm", "LBEXEForm"),
                WM_COMMAND,
                progressLevel, // progress
                Win32Util.findWindow(null, fileName));
    }
}
