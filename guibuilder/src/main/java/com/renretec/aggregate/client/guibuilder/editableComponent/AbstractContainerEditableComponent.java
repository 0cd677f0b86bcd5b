package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

/**
 * The editable component of a container: it takes in components dropped onto it.
 */
public abstract class AbstractContainerEditableComponent extends EditableComponent {

    protected AbstractContainerEditableComponent(AbstractEditorRenderer renderer) {
        super(renderer);
    }

    public WComponentContext getComponentContext() {
        return getRenderer().getComponentContext();
    }

    /**
     * Moves (or in clone mode copies) the components of els, the selection of sourceGuiBuilder that
     * dragged belongs to, into this container, as one change of targetGuiBuilder.
     */
    public abstract void importElements(List<WComponentContext> els, WComponentContext dragged, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder);

    /**
     * Tidies the container after children were taken out or put in.
     */
    public abstract void cleanContainer();

    /**
     * The constraints a new child of kind key gets here; hint may be null.
     */
    public abstract WConstraints getChildDefaultConstraints(String key, Object hint);
}
