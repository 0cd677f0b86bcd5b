package com.renretec.aggregate.client.gui;

import com.jidesoft.docking.DockableFrame;
import com.renretec.aggregate.common.util.WindowLocation;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;

/**
 * A client frame: a dockable frame with one main component, which ClientUtils keeps by its key
 * while it is open.
 */
public class InternalFrame extends DockableFrame
{
  /**
   * title, location, icon, closable, floating and helpId are for the docking window that shows the
   * frame; the stand-in docking framework does not use them.
   */
  public InternalFrame(String key, String title, WindowLocation location, Icon icon, boolean closable, boolean floating, String helpId)
  {
    super(key);
  }

  /**
   * A null component clears the frame's content; the stand-in docking framework shows no title.
   */
  public void setTitleAndMainComponent(String title, Component component)
  {
    removeAll();
    if (component != null)
    {
      add(component, BorderLayout.CENTER);
    }
    revalidate();
    repaint();
  }

  /**
   * The base frame can always be closed.
   */
  public boolean canShutdown()
  {
    return true;
  }

  /**
   * Called once when the frame is removed; subclasses release what they hold.
   */
  public void shutdown()
  {
  }
}
