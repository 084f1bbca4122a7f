package com.jalvelio.system;

import java.util.Properties;

import com.renterex.dialup.JRas;
import com.renterex.shared.BackupUtils;

/** Internet settings read through native code. */
public class Internet {

  public static final int USER_NAME = 0;
  public static final int PASSWORD = 1;


  private static native String queryProxyServers();
  private static native String queryProxyBypass();
  private static native String queryStringValue(int field);

  /* Get a username/password string for proxy server settings. */
  public static String getStringValue(int field) {
    // Returns null without JRas, and also for any field other than USER_NAME or PASSWORD.
    if (!JRas.isAvailable()) return null;
    switch (field) {
    case USER_NAME: return queryStringValue(43);
    case PASSWORD: return queryStringValue(44);
    }
    return null;
  }
  /**
   * Get Proxy servers list. Can be of the form:
   * "proxy1.example:8080; proxy2.example:8080"
   * "http=http-proxy.example:8080;https=https-proxy.example:8080"
   */
  public static String getProxyServers() {
    if (!JRas.isAvailable()) return null;
    return queryProxyServers();
  }
  /** Get the HTTP Proxy server for internet connections. */
  public static String getHttpProxy() {
    String proxyServers = Internet.getProxyServers();
    if (proxyServers == null) return null;
    // An '=' after the first character means the per-protocol form. Only the "http" entry is
    // returned, and null if there is none. Otherwise the whole list is returned unchanged.
    if (proxyServers.indexOf('=') > 0) {
      Properties proxyProps = BackupUtils.delimitedToProperties(proxyServers, ";");
      return proxyProps.getProperty("http");
    }
    return proxyServers;
  }
  /**
   * The bypass servers that do not use proxy, and instead use a direct connection.
   */
  public static String getProxyBypass() {
    if (!JRas.isAvailable()) return null;
    return queryProxyBypass();
  }
}
