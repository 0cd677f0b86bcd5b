package com.renretec.aggregate.client.guibuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Marks the component under the pointer, which a drop wraps with the dragged one in a new panel.
 */
public class CellExtensionSuggestor extends CellOccupationSuggestor {

    public CellExtensionSuggestor(GBWorkPane workPane) {
    }

    @Override
    public void drawSuggest(Graphics g) {
        Rectangle r = getArea();
        if (r != null) {
            g.setColor(Color.GREEN.darker());
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }
    }
}
