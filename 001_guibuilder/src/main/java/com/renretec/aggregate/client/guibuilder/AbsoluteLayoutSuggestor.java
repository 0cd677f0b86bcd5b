package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;

import java.awt.Graphics;

/**
 * Suggests, while a component is dragged over the work pane, placing the dragged component at the pointer in an absolute layout. It keeps the
 * parameters of the last drag position; for now it decides to suggest nothing.
 */
public class AbsoluteLayoutSuggestor implements DNDVariantsSuggestor<SuggestParameters> {

    private final GBWorkPane workPane;

    public AbsoluteLayoutSuggestor(GBWorkPane workPane) {
        this.workPane = workPane;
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
