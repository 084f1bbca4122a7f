/*
 * Stand-in for the removed JDK API com.sun.net.ssl: wraps javax.net.ssl.SSLContext, turning the
 * old trust managers into javax.net.ssl ones.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * The key managers here are javax.net.ssl ones, unlike the old API, whose init took
     * com.sun.net.ssl key managers.
     */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        // A null trust manager array throws NullPointerException here, whereas the old API let
        // null select the default trust managers.
        javax.net.ssl.TrustManager[] trust = new javax.net.ssl.TrustManager[tm.length];
        for (int i = 0; i < tm.length; i++) {
            // Each trust manager must be an X509TrustManager, or this cast throws
            // ClassCastException.
            final X509TrustManager old = (X509TrustManager) tm[i];
            trust[i] = new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!old.isClientTrusted(chain))
                        throw new CertificateException("Client not trusted");
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!old.isServerTrusted(chain))
                        throw new CertificateException("Server not trusted");
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return old.getAcceptedIssuers();
                }
            };
        }
        context.init(km, trust, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}
