package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.Collections;
import java.util.List;

/**
 * What a renderer of the work form does with an entity dropped onto its component.
 */
public class EditorRendererSupport {

    private final WComponent component;

    public EditorRendererSupport(WComponent component) {
        this.component = component;
    }

    /**
     * A field of a variable (a variable stands for its first field) binds the component's "text";
     * other entities and components without text create none.
     */
    public List<Binding> getCreatedBindings(Reference ref, EntityNode node) {
        Reference r = ref.getField() == null && node.getChildCount() > 0 ? ((EntityNode) node.getFirstChild()).getReference() : ref;
        if (r.getEntity() == null || r.getField() == null || !component.getProperties().containsKey("text")) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Binding("text", r.toString()));
    }
}
