package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Graphics;

/**
 * Shows, by the cursor only, that a drop puts the component into the free cell under the pointer.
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
}
