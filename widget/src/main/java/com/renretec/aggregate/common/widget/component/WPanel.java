package com.renretec.aggregate.common.widget.component;

/**
 * A panel ("panel") that lays its children out in a grid.
 */
public class WPanel extends WContainer {
  public WPanel() {
    super("panel", LAYOUT_GRID);
  }
}
