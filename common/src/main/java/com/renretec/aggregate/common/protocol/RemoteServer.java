/*
 * Holds four connection settings that are fixed at construction and returned through getters;
 * nothing here checks the host, the port range or the credentials, and a null argument stays null.
 */
package com.renretec.aggregate.common.protocol;

/**
 * Where a server's client port is and whom to log in as.
 */
public class RemoteServer
{
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public RemoteServer(String host, int port, String username, String password)
    {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
