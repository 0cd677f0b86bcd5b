package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * The root panel ("rootPanel") of a widget template: a grid container that holds all the others.
 */
public class WRootPanel extends WContainer {
  public WRootPanel() {
    super("rootPanel", LAYOUT_GRID);
  }
}
