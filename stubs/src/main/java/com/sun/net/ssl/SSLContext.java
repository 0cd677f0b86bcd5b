// Stand-in for the JSSE class com.sun.net.ssl.SSLContext (gone since Java 9) that Axis 1.4's
// SunFakeTrustSocketFactory calls; delegates to javax.net.ssl.SSLContext. It takes what that factory
// passes: no key managers and its X509 trust manager.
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

    /**
     * Unlike the old JSSE class, which passed key managers on and took a null array for either
     * argument, this stub drops the key managers and casts each trust manager to X509TrustManager,
     * so a null tms throws NullPointerException.
     */
    public void init(KeyManager[] kms, TrustManager[] tms, SecureRandom random) throws Exception
    {
        javax.net.ssl.TrustManager[] trusts = new javax.net.ssl.TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++)
        {
            trusts[i] = adapt((X509TrustManager) tms[i]);
        }
        delegate.init(null, trusts, random);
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
