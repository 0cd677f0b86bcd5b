/*
 * Turns a widget grid constraint into the GridBagConstraints that AbstractSwingViewer passes when
 * adding a child.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WGridConstraints;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class WidgetComponentRendererUtilities {

  public static GridBagConstraints convertConstraintsToGridBag(WGridConstraints c) {
    Insets i = c.getInsets();
    // The insets go into a new Insets object, so later changes to the constraint's insets leave
    // the laid-out child alone.
    return new GridBagConstraints(c.getGridx(), c.getGridy(), c.getGridwidth(), c.getGridheight(), c.getWeightx(), c.getWeighty(), c.getAnchor(),
        c.getFill(), new Insets(i.top, i.left, i.bottom, i.right), c.getIpadx(), c.getIpady());
  }
}
