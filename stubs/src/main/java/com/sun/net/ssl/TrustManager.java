// Stand-in for the JSSE class com.sun.net.ssl.TrustManager (gone since Java 9) that Axis 1.4's SunFakeTrustSocketFactory calls.
package com.sun.net.ssl;

public interface TrustManager
{
}
