package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Shows, by the cursor only, that a drop puts the component into the free cell under the pointer;
 * the suggestors that draw extend it.
 */
public class CellOccupationSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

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
    }

    /**
     * The area a drawing suggestor marks, or null when it suggests nothing.
     */
    protected Rectangle getArea() {
        return parameters == null ? null : ((GridContainerCellTransferHandler.Suggestion) parameters).getArea();
    }
}
