package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Outlines the container that several dropped components go into.
 */
public class AbsoluteLayoutSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

    private final GBWorkPane workPane;

    public AbsoluteLayoutSuggestor(GBWorkPane workPane) {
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
            g.setColor(Color.ORANGE);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
    }
}
