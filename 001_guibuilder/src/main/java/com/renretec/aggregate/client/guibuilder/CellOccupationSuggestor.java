package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Graphics;

/**
 * Suggests, while a component is dragged over the work pane, putting the dragged component into the free cell under the pointer (by the cursor only). It keeps the
 * parameters of the last drag position; for now it decides to suggest nothing.
 */
public class CellOccupationSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

    public CellOccupationSuggestor() {
    }

    private SuggestParameters parameters;

    @Override
    public boolean decideToSuggest(SuggestParameters parameters) {
        return false;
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
}
