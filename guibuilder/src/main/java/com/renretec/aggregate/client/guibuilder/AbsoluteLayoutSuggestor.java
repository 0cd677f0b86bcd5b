/*
 * Draws an orange outline of the area getArea gives, kept one pixel inside its right and bottom
 * edges, and draws nothing when there is no area.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Outlines the container that several dropped components go into.
 */
public class AbsoluteLayoutSuggestor extends CellOccupationSuggestor {

    public AbsoluteLayoutSuggestor(GBWorkPane workPane) {
    }

    @Override
    public void drawSuggest(Graphics g) {
        Rectangle r = getArea();
        if (r != null) {
            g.setColor(Color.ORANGE);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
    }
}
