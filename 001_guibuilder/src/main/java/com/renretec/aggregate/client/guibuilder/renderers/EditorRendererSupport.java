package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.Collections;
import java.util.List;

/**
 * What a renderer of the work form does with an entity dropped onto its component.
 */
public class EditorRendererSupport {

    /**
     * The bindings that dropping the reference would create; none here, so such drops are refused.
     */
    public List<Binding> getCreatedBindings(Reference ref, EntityNode node) {
        return Collections.emptyList();
    }
}
