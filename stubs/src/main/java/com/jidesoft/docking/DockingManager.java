// Stand-in for the commercial JIDE Docking Framework (com.jidesoft.docking), which is not served
// by any public registry: only the members this project calls, in plain Swing.
package com.jidesoft.docking;

/**
 * Manages the dockable frames of one window, by frame key.
 */
public interface DockingManager
{
  DockableFrame getFrame(String key);

  void showFrame(String key, boolean activate);

  void activateFrame(String key);
}
