/*
 * Checks two rules of the grid model: a grid-cell lookup covers a child's whole span, and copying
 * non-coordinate properties leaves the target's position alone.
 */
package com.renretec.aggregate.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WLabel;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.junit.Test;

public class WidgetModelTest {

  @Test
  public void gridPositionCoversTheSpan() {
    WRootPanel root = new WRootPanel();
    WComponent wide = new WLabel();
    // Placed at column 1, row 0 and spanning two by two, so it covers columns 1 and 2 and rows 0
    // and 1. The null lookups below fall just outside it to the right, left and below.
    root.add(wide, new WGridConstraints(1, 0, 2, 2));
    root.add(new WLabel(), new WConstraints());
    assertSame(wide, root.getChildWithGridPosition(2, 1));
    assertNull(root.getChildWithGridPosition(3, 0));
    assertNull(root.getChildWithGridPosition(0, 0));
    assertNull(root.getChildWithGridPosition(1, 2));
  }

  @Test
  public void copyKeepsTheCoordinates() {
    WGridConstraints from = new WGridConstraints(4, 5, 2, 3);
    from.setAnchor(GridBagConstraints.EAST);
    from.setFill(GridBagConstraints.BOTH);
    from.setInsets(new Insets(1, 2, 3, 4));
    from.setWeighty(7);
    from.setIpadx(9);
    WGridConstraints to = new WGridConstraints(1, 1, 1, 1);
    to.copyNoneCoordinateProperties(from);
    assertEquals(GridBagConstraints.EAST, to.getAnchor());
    assertEquals(GridBagConstraints.BOTH, to.getFill());
    assertEquals(7, to.getWeighty());
    assertEquals(9, to.getIpadx());
    assertEquals("1 1 1 1", to.getGridx() + " " + to.getGridy() + " " + to.getGridwidth() + " " + to.getGridheight());
    // Changing the source's insets afterwards leaves the target's unchanged, so the copy holds its
    // own Insets.
    from.getInsets().top = 8;
    assertEquals(new Insets(1, 2, 3, 4), to.getInsets());

    // Copying from plain constraints keeps the grid properties already set.
    to.copyNoneCoordinateProperties(new WConstraints());
    assertEquals(GridBagConstraints.EAST, to.getAnchor());
  }
}
