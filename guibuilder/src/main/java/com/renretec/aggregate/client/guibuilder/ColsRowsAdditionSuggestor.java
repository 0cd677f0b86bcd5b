package com.renretec.aggregate.client.guibuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Marks, as a bar, the edge of the component under the pointer where a drop inserts a column or row.
 */
public class ColsRowsAdditionSuggestor extends CellOccupationSuggestor {

    public ColsRowsAdditionSuggestor(GBWorkPane workPane) {
    }

    @Override
    public void drawSuggest(Graphics g) {
        Rectangle r = getArea();
        if (r != null) {
            g.setColor(Color.BLUE);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }
}
