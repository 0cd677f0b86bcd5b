/*
 * Supplies AbstractSwingViewer with a SwingComponentRenderer for each component, so show builds
 * plain Swing components chosen by each component's key.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

/**
 * The run-time viewer: plain Swing components for the widget's components.
 */
public class DefaultSwingViewer extends AbstractSwingViewer {
  public DefaultSwingViewer(DefaultSwingWidgetEngine engine) {
    super(engine);
  }

  @Override
  protected WidgetComponentRenderer createRenderer(WComponent component) {
    // render calls this once per component, so each renderer makes and holds one Swing component.
    return new SwingComponentRenderer(component);
  }
}
