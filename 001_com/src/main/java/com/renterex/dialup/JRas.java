package com.renterex.dialup;

/**
 * Static wrappers around native RAS and shell calls. A static initializer loads the native library
 * once, and each wrapper calls its native method only when available is true; otherwise it does
 * nothing or returns null.
 */
public class JRas {

	/**
	 * Holds the handle from the last successful native dial; it starts at 0.
	 */
	private static long RasHandle;
	private static boolean available;

	public static final int AUTHENTICATE = 0x5;
	public static final int AUTHENTICATED = 0xe;
	public static final int AUTH_STARTED = 0x13;
	public static final int CONNECTED = 0x2000;
	public static final int DISCONNECTED = 0x2001;
	public static final int PORT_ALREADY_OPEN = -2;

	private static native String[] RasEnumEntries();
	private static native WinRasEntry[] RasEnumConnections();
	private static native long RasDial(java.lang.String s,java.lang.String username,java.lang.String password);
	protected static native int RasGetConnectStatus(long handle);
	protected static native int RasHangUp(long lHandle);
	private static native int newInstance();
	private static native void SetTitle(String text);
	private static native void ExecShell(String url);

	public static void setTitle(String title) {
		if (available)
			SetTitle(title);
	}

	public static boolean isRunning() {
		if (available)
			if (newInstance() == 1)
				return false;
			else
				return true;
		else
			return false;
	}

	public static String[] EnumEntries() {
		if (available)
		   return RasEnumEntries();
		else
		   return null;
	}

	public static void ShellExec(String url) {
		if (available)
			ExecShell(url);
	}

	public static WinRasEntry[] EnumConnections() {
		if (available)
			return RasEnumConnections();
		else
			return null;
	}

	/**
	 * When the library is not available, this returns the previous handle (0 if no dial has run)
	 * instead of dialing.
	 */
	public static long dial(java.lang.String s,java.lang.String username,java.lang.String password) {
		if (available)
			RasHandle = RasDial(s,username,password);

		return RasHandle;
	}

	public static boolean isAvailable() { return available; }

	static {
		try {
			available = false;

			String osname = System.getProperty("os.name").toLowerCase();
			
			// An os.arch value containing "64" selects the jras64 library, and any other value
			// selects jras.
			if ((System.getProperty("os.arch").indexOf("64")) > -1 ) {
				System.loadLibrary("jras64");
			} else {
				System.loadLibrary("jras");
			}
			
			// The library may load on any system, but the wrappers are enabled only when os.name
			// starts with "win".
			if (osname.startsWith("win"))
				available = true;
			else
				available = false;
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Warning: unable to load jras:" + e);
			available = false;
		}
	}

}
