// Stand-in for the JSSE class com.sun.net.ssl.TrustManagerFactory (gone since Java 9) that Axis 1.4's
// SunJSSESocketFactory calls; delegates to javax.net.ssl.TrustManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;

public class TrustManagerFactory
{
    static class Wrapped implements TrustManager
    {
        final javax.net.ssl.TrustManager delegate;

        Wrapped(javax.net.ssl.TrustManager delegate)
        {
            this.delegate = delegate;
        }
    }

    private final javax.net.ssl.TrustManagerFactory delegate;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory delegate)
    {
        this.delegate = delegate;
    }

    public static TrustManagerFactory getInstance(String algorithm) throws Exception
    {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws Exception
    {
        delegate.init(ks);
    }

    public TrustManager[] getTrustManagers()
    {
        javax.net.ssl.TrustManager[] tms = delegate.getTrustManagers();
        TrustManager[] res = new TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++)
        {
            res[i] = new Wrapped(tms[i]);
        }
        return res;
    }
}
