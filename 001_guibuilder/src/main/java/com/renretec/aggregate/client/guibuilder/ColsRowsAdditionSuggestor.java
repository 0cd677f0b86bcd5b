package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Marks, as a bar, the edge of the component under the pointer where a drop inserts a column or row.
 */
public class ColsRowsAdditionSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

    private final GBWorkPane workPane;

    public ColsRowsAdditionSuggestor(GBWorkPane workPane) {
        this.workPane = workPane;
    }

    private SuggestParameters parameters;

    @Override
    public boolean decideToSuggest(SuggestParameters parameters) {
        this.parameters = parameters;
        return true;
    }

    @Override
    public SuggestParameters getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(SuggestParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void removeSuggest() {
        parameters = null;
    }

    @Override
    public void drawSuggest(Graphics g) {
        if (parameters != null) {
            Rectangle r = ((GridContainerCellTransferHandler.Suggestion) parameters).getArea();
            g.setColor(Color.BLUE);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }
}
