// Stand-in for the JSSE provider class com.sun.net.ssl.internal.ssl.Provider (gone since Java 9) that Axis 1.4's
// SunJSSESocketFactory registers; it offers no services, since javax.net.ssl's own provider does the work.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider
{
    public Provider()
    {
        super("AxisJSSEStandIn", "1.0", "Stand-in for the old JSSE provider; no services");
    }
}
