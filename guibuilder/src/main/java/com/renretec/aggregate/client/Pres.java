package com.renretec.aggregate.client;

import java.util.ResourceBundle;

/**
 * The client's strings (pres.properties beside this class).
 */
public class Pres
{
  public static final String BUNDLE = "com.renretec.aggregate.client.pres";

  public static ResourceBundle get()
  {
    return ResourceBundle.getBundle(BUNDLE);
  }
}
