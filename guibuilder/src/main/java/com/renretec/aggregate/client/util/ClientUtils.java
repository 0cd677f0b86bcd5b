package com.renretec.aggregate.client.util;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.Log;

import java.awt.Container;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

/**
 * The client's open frames by key, and its error messages. Frames are registered with addFrame;
 * removeFrame shuts the frame down and takes it out of the window it sits in.
 */
public class ClientUtils
{
  private static final Map<String, InternalFrame> FRAMES = new HashMap<>();

  /**
   * Registers frame under its key, replacing any frame registered under the same key.
   */
  public static synchronized void addFrame(InternalFrame frame)
  {
    FRAMES.put(frame.getKey(), frame);
  }

  public static synchronized InternalFrame findFrame(String key)
  {
    return FRAMES.get(key);
  }

  public static void removeFrame(String key)
  {
    InternalFrame frame;
    synchronized (ClientUtils.class)
    {
      frame = FRAMES.remove(key);
    }
    if (frame == null)
    {
      return;
    }
    frame.shutdown();
    Container parent = frame.getParent();
    if (parent != null)
    {
      parent.remove(frame);
      parent.revalidate();
      parent.repaint();
    }
  }

  /**
   * Logs the error at the given level and shows it in a message dialog over parent.
   */
  public static void showError(Frame parent, Level level, String title, String message, Throwable error)
  {
    Log.CORE.log(level, title + ": " + message, error);
    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE));
  }
}
