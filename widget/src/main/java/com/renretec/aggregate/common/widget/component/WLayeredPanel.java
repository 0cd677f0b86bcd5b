package com.renretec.aggregate.common.widget.component;

/**
 * A layered panel ("layeredPanel"): its children are layers (WLayer), stacked over the whole panel
 * in the order added, the first at the bottom.
 */
public class WLayeredPanel extends WContainer {
  public WLayeredPanel() {
    super("layeredPanel", LAYOUT_LAYERED);
  }

  @Override
  public boolean isDependentContainerHolder() {
    return true;
  }
}
