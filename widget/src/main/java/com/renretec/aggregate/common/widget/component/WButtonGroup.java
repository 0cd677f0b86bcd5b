package com.renretec.aggregate.common.widget.component;

/**
 * A button group ("buttonGroup"): at most one of the buttons naming it in their "buttonGroup"
 * property is selected. It has no Swing component and lives in the template's button groups, not
 * in a container.
 */
public class WButtonGroup extends WComponent {
  public WButtonGroup() {
    super("buttonGroup");
  }

  @Override
  public boolean isHeadless() {
    return true;
  }
}
