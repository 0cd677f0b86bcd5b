// Stand-in for the JSSE class com.sun.net.ssl.SSLContext (gone since Java 9) that Axis 1.4's
// SunJSSESocketFactory and SunFakeTrustSocketFactory call; delegates to javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

public class SSLContext
{
    private final javax.net.ssl.SSLContext delegate;

    private SSLContext(javax.net.ssl.SSLContext delegate)
    {
        this.delegate = delegate;
    }

    public static SSLContext getInstance(String protocol) throws Exception
    {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] kms, TrustManager[] tms, SecureRandom random) throws Exception
    {
        javax.net.ssl.KeyManager[] keys = null;
        if (kms != null)
        {
            keys = new javax.net.ssl.KeyManager[kms.length];
            for (int i = 0; i < kms.length; i++)
            {
                keys[i] = ((KeyManagerFactory.Wrapped) kms[i]).delegate;
            }
        }
        javax.net.ssl.TrustManager[] trusts = null;
        if (tms != null)
        {
            trusts = new javax.net.ssl.TrustManager[tms.length];
            for (int i = 0; i < tms.length; i++)
            {
                trusts[i] = tms[i] instanceof X509TrustManager ? adapt((X509TrustManager) tms[i]) : ((TrustManagerFactory.Wrapped) tms[i]).delegate;
            }
        }
        delegate.init(keys, trusts, random);
    }

    private static javax.net.ssl.X509TrustManager adapt(final X509TrustManager tm)
    {
        return new javax.net.ssl.X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                if (!tm.isClientTrusted(chain))
                {
                    throw new CertificateException("Client not trusted");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                if (!tm.isServerTrusted(chain))
                {
                    throw new CertificateException("Server not trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                X509Certificate[] res = tm.getAcceptedIssuers();
                return res != null ? res : new X509Certificate[0];
            }
        };
    }

    public SSLSocketFactory getSocketFactory()
    {
        return delegate.getSocketFactory();
    }
}
