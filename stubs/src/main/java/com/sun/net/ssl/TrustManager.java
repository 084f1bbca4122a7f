/*
 * Stand-in for the removed JDK API com.sun.net.ssl (gone since JDK 13): only the members that
 * JSSE13BackupClient and CRL13TrustManager call. The work is handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
