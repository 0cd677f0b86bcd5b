package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Marks the component under the pointer, which a drop wraps with the dragged one in a new panel.
 */
public class CellExtensionSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

    private final GBWorkPane workPane;

    public CellExtensionSuggestor(GBWorkPane workPane) {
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
            g.setColor(Color.GREEN.darker());
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }
    }
}
