// Stand-in for the JSSE class com.sun.net.ssl.KeyManagerFactory (gone since Java 9) that Axis 1.4's
// SunJSSESocketFactory calls; delegates to javax.net.ssl.KeyManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;

public class KeyManagerFactory
{
    static class Wrapped implements KeyManager
    {
        final javax.net.ssl.KeyManager delegate;

        Wrapped(javax.net.ssl.KeyManager delegate)
        {
            this.delegate = delegate;
        }
    }

    private final javax.net.ssl.KeyManagerFactory delegate;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory delegate)
    {
        this.delegate = delegate;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws Exception
    {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks, char[] password) throws Exception
    {
        delegate.init(ks, password);
    }

    public KeyManager[] getKeyManagers()
    {
        javax.net.ssl.KeyManager[] kms = delegate.getKeyManagers();
        KeyManager[] res = new KeyManager[kms.length];
        for (int i = 0; i < kms.length; i++)
        {
            res[i] = new Wrapped(kms[i]);
        }
        return res;
    }
}
