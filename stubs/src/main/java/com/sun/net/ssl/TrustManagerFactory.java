/*
 * Stand-in for the removed JDK API com.sun.net.ssl: wraps javax.net.ssl.TrustManagerFactory and
 * hands its X509 trust managers out in the old interface.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static String getDefaultAlgorithm() {
        return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws KeyStoreException {
        factory.init(ks);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] all = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[all.length];
        for (int i = 0; i < all.length; i++) {
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) all[i];
            result[i] = new X509TrustManager() {
                public boolean isClientTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public boolean isServerTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return tm.getAcceptedIssuers();
                }
            };
        }
        return result;
    }
}
