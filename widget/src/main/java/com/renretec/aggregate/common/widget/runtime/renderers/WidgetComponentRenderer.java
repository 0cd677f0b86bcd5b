package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;

/**
 * Shows one component of a widget: the Swing component (production) made for it.
 */
public interface WidgetComponentRenderer {
  /**
   * Null for a headless component.
   */
  JComponent getProduction();

  /**
   * Brings the production up to date with the component's properties.
   */
  void update();
}
