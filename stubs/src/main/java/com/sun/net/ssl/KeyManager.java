// Stand-in for the JSSE class com.sun.net.ssl.KeyManager (gone since Java 9) named in Axis 1.4's SunFakeTrustSocketFactory.
package com.sun.net.ssl;

public interface KeyManager
{
}
