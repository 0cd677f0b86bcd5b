package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.GridBagConstraints;

/**
 * Lookups in a widget template, and the constraints a new component gets.
 */
public class WidgetUtils {

  /**
   * The component of that name among the root panel, its descendants and the button groups; null
   * if none.
   */
  public static WComponent getComponentByName(WidgetTemplate widget, String name) {
    WComponent found = find(widget.getRootPanel(), name);
    if (found == null) {
      for (WComponent g : widget.getButtonGroups()) {
        if (name.equals(g.getName())) {
          return g;
        }
      }
    }
    return found;
  }

  private static WComponent find(WComponent c, String name) {
    if (name.equals(c.getName())) {
      return c;
    }
    if (c instanceof WContainer) {
      for (WComponent child : ((WContainer) c).getChildren()) {
        WComponent found = find(child, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The container holding component; null for the root panel, a button group or a component not
   * in the widget.
   */
  public static WContainer getComponentParent(WComponent component, WidgetTemplate widget) {
    return parentIn(widget.getRootPanel(), component);
  }

  private static WContainer parentIn(WContainer container, WComponent component) {
    for (WComponent child : container.getChildren()) {
      if (child == component) {
        return container;
      }
      if (child instanceof WContainer) {
        WContainer found = parentIn((WContainer) child, component);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * True when the component and every container above it are "visible".
   */
  public static boolean isComponentVisible(WComponent component, WidgetTemplate widget) {
    for (WComponent c = component; c != null; c = getComponentParent(c, widget)) {
      if (!Boolean.TRUE.equals(c.getProperty("visible"))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The constraints a new component of kind key gets in a container of that layout: a 1x1 cell at
   * (0,0) for WContainer.LAYOUT_GRID, where containers and text fields stretch and labels sit to
   * the left; plain WConstraints for any other layout.
   */
  public static WConstraints getComponentDefaultConstraints(String key, int layout) {
    if (layout != WContainer.LAYOUT_GRID) {
      return new WConstraints();
    }
    WGridConstraints c = new WGridConstraints();
    WComponent kind = WidgetComponentFactory.get(key);
    if (kind != null && kind.isContainer()) {
      c.setFill(GridBagConstraints.BOTH);
      c.setWeightx(1);
      c.setWeighty(1);
    } else if ("textField".equals(key)) {
      c.setFill(GridBagConstraints.HORIZONTAL);
      c.setWeightx(1);
    } else if ("label".equals(key)) {
      c.setAnchor(GridBagConstraints.WEST);
    }
    return c;
  }
}
