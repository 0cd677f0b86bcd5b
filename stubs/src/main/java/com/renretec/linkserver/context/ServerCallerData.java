// Stand-in for the server's caller data (the server the web service runs inside is not part of this code): the data
// of the caller controller the web service makes for each call.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerData;

public class ServerCallerData implements CallerData
{
}
