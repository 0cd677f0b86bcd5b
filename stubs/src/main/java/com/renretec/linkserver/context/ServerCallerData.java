// Stand-in for the server's caller data (the server the web service runs inside is not part of this code):
// the user a caller controller acts for once the root "login" function has accepted it.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerData;

public class ServerCallerData implements CallerData
{
  private String username;

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }
}
