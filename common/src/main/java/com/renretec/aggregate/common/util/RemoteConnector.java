package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.context.CallerController;

/**
 * A connection to a server, as seen by client components that talk to it.
 */
public interface RemoteConnector
{
    /**
     * The caller controller of the connection's session, or null before login.
     */
    CallerController getCallerController();
}
