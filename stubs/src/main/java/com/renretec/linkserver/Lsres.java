// Stand-in for the server's resource bundle class (the server the web service runs inside is not part of this code).
package com.renretec.linkserver;

import java.util.ResourceBundle;

public class Lsres
{
  public static ResourceBundle get()
  {
    return ResourceBundle.getBundle("com.renretec.linkserver.lsres");
  }
}
