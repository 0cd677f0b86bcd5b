// Stand-in for the commercial JIDE Docking Framework (com.jidesoft.docking), which is not served
// by any public registry: only the members this project calls, in plain Swing.
package com.jidesoft.docking;

/**
 * A window that docks frames, through its docking manager.
 */
public interface DockableHolder
{
  DockingManager getDockingManager();
}
