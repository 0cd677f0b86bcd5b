package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A component that holds children, each with its constraints, in the order they were added. Its
 * layout decides the constraints' kind: LAYOUT_GRID takes WGridConstraints, LAYOUT_LAYERED (a
 * layered panel's layers, all over the whole panel) plain WConstraints.
 */
public class WContainer extends WComponent {
  public static final int LAYOUT_GRID = 1;
  public static final int LAYOUT_LAYERED = 2;

  private final int layout;
  private final Map<WComponent, WConstraints> children = new LinkedHashMap<>();

  protected WContainer(String key, int layout) {
    super(key);
    this.layout = layout;
  }

  public int getLayout() {
    return layout;
  }

  public void add(WComponent child, WConstraints constraints) {
    children.put(child, constraints);
  }

  public void remove(WComponent child) {
    children.remove(child);
  }

  public List<WComponent> getChildren() {
    return new ArrayList<>(children.keySet());
  }

  /**
   * Null if child is not a child of this container.
   */
  public WConstraints getChildConstraints(WComponent child) {
    return children.get(child);
  }

  /**
   * The child whose cell, spans included, covers column x and row y; null when that cell is free.
   */
  public WComponent getChildWithGridPosition(int x, int y) {
    for (Map.Entry<WComponent, WConstraints> e : children.entrySet()) {
      if (e.getValue() instanceof WGridConstraints) {
        WGridConstraints c = (WGridConstraints) e.getValue();
        if (x >= c.getGridx() && x < c.getGridx() + c.getGridwidth() && y >= c.getGridy() && y < c.getGridy() + c.getGridheight()) {
          return e.getKey();
        }
      }
    }
    return null;
  }

  @Override
  public boolean isContainer() {
    return true;
  }
}
