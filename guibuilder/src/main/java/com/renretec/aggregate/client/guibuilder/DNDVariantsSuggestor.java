/*
 * Describes a helper that, during a drag and drop in the builder, decides whether to show a
 * suggestion, draws it into a Graphics and removes it, all driven by a typed parameter object.
 * SuggestParameters bundles the target panel, the dragged component context, the drag cursor and
 * the GUIBuilder the drag came from. The type bound lets implementations use a subclass of it that
 * carries extra values.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Cursor;
import java.awt.Graphics;

public interface DNDVariantsSuggestor<T extends DNDVariantsSuggestor.SuggestParameters> {

    /**
     * @return true if suggest was decided to show
     */
    boolean decideToSuggest(T parameters);

    T getParameters();

    void setParameters(T parameters);

    void removeSuggest();

    void drawSuggest(Graphics g);

    class SuggestParameters {
        
        private final PanelWithPaintHelper canvas;
        
        private final WComponentContext child;
        
        /**
         * The cursor is the only value that can change after construction; the canvas, child and
         * source builder stay fixed.
         */
        private Cursor dndCursor;
        
        private final GUIBuilder sourceGuiBuilder;

        public SuggestParameters(PanelWithPaintHelper canvas, WComponentContext child, Cursor dndCursor, GUIBuilder sourceGuiBuilder) {
            this.canvas = canvas;
            this.child = child;
            this.dndCursor = dndCursor;
            this.sourceGuiBuilder = sourceGuiBuilder;
        }

        /**
         * Returns the canvas passed to the constructor, the panel the suggestion relates to.
         */
        public PanelWithPaintHelper getComponent() {
            return canvas;
        }

        public GUIBuilder getSourceGuiBuilder() {
            return sourceGuiBuilder;
        }

        public WComponentContext getChild() {
            return child;
        }

        public Cursor getDndCursor() {
            return dndCursor;
        }

        public void setDndCursor(Cursor dndCursor) {
            this.dndCursor = dndCursor;
        }
    }
}
