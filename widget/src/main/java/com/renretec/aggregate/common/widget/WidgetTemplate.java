package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WButtonGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget: its root panel, which holds every visible component, and its button groups.
 */
public class WidgetTemplate {
  private final WRootPanel rootPanel;
  private final List<WButtonGroup> buttonGroups = new ArrayList<>();

  public WidgetTemplate(WRootPanel rootPanel) {
    this.rootPanel = rootPanel;
  }

  public WRootPanel getRootPanel() {
    return rootPanel;
  }

  public List<WButtonGroup> getButtonGroups() {
    return buttonGroups;
  }
}
