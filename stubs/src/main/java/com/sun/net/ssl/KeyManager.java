// Stand-in for the JSSE class com.sun.net.ssl.KeyManager (gone since Java 9) that Axis 1.4's SunJSSESocketFactory calls.
package com.sun.net.ssl;

public interface KeyManager
{
}
