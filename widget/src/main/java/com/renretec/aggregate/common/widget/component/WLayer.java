package com.renretec.aggregate.common.widget.component;

/**
 * One layer ("layer") of a layered panel: a grid container that exists only inside its panel.
 */
public class WLayer extends WContainer {
  public WLayer() {
    super("layer", LAYOUT_GRID);
  }

  @Override
  public boolean isDependentContainer() {
    return true;
  }
}
