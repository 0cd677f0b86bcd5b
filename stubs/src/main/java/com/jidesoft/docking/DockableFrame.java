// Stand-in for the commercial JIDE Docking Framework (com.jidesoft.docking), which is not served
// by any public registry: only the members this project calls, in plain Swing.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A frame that a docking manager shows by its key: a plain panel. Its docking manager is the one of
 * the DockableHolder it sits in (null outside one). The stand-in never maximizes a frame.
 */
public class DockableFrame extends JPanel
{
  private final String key;

  public DockableFrame(String key)
  {
    super(new BorderLayout());
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public DockingManager getDockingManager()
  {
    DockableHolder holder = (DockableHolder) SwingUtilities.getAncestorOfClass(DockableHolder.class, this);
    return holder == null ? null : holder.getDockingManager();
  }

  public boolean isHidden()
  {
    return !isVisible();
  }

  /**
   * True when the keyboard focus is inside this frame.
   */
  public boolean isActive()
  {
    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return owner != null && SwingUtilities.isDescendingFrom(owner, this);
  }

  public boolean isMaximized()
  {
    return false;
  }
}
