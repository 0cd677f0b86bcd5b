package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WComponent;

import javax.swing.JComponent;

/**
 * Shows one component of a widget: the Swing component (production) made for it.
 */
public interface WidgetComponentRenderer {
  WComponent getComponent();

  /**
   * Null for a headless component.
   */
  JComponent getProduction();
}
