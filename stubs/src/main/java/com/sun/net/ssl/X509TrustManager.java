// Stand-in for the JSSE class com.sun.net.ssl.X509TrustManager (gone since Java 9), implemented by Axis 1.4's
// SunFakeTrustSocketFactory.FakeX509TrustManager.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager
{
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
