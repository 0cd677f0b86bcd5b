package com.renretec.aggregate.client.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * Colors of the desktop the client runs on.
 */
public class SystemColors
{
  public static final Color CONTROL = new Color(SystemColor.control.getRGB());
}
