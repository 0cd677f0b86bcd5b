package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLayer;

/**
 * The context of one layer of a layered panel: a container context that is not a container of
 * its own in the form, but part of its panel.
 */
public class WLayeredPanelLayerContext extends WContainerContext<WContainerContext, WLayer> {

  public WLayeredPanelLayerContext(WLayer layer, WidgetTemplate widget) {
    super(layer, widget);
  }
}
