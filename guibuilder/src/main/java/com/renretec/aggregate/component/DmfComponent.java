package com.renretec.aggregate.component;

import javax.swing.JPanel;

/**
 * A client component: a panel that its frame asks to shut down when it closes.
 */
public class DmfComponent extends JPanel
{
  /**
   * Releases what the component holds; the base component holds nothing.
   */
  public void shutdown()
  {
  }
}
