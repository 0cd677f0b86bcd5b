/*
 * Two static helpers used by drops: one turns dropped entity references into bindings of a
 * component as a single change through the template changes manager, the other sets a drop's
 * action from the builder's clone mode.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Helpers of the builder's drag and drop.
 */
public class GUIEngineUtilities {

    /**
     * Gives the component, as one change, the bindings its renderer creates for the entities; each
     * replaces a binding of the same target.
     */
    public static void importEntityReference(final WComponentContext target, final Reference[] refs, final GUIBuilder guiBuilder, final EntityNode[] nodes) {
        // The lambda's returned text describes the change to the changes manager: the component's
        // name and the new bindings.
        guiBuilder.getTemplateChangesManager().doSingleChange(() -> {
            EditorRendererSupport support = (EditorRendererSupport) guiBuilder.getComponentRenderer(target).getRendererSupport();
            List<Binding> created = new ArrayList<>();
            // refs and nodes are parallel: refs[i] goes with nodes[i], so nodes must be at least
            // as long as refs.
            for (int i = 0; i < refs.length; i++) {
                created.addAll(support.getCreatedBindings(refs[i], nodes[i]));
            }
            List<Binding> bindings = target.getComponent().getBindings();
            for (Binding b : created) {
                // Removing before adding replaces any binding of the same target, even one created
                // earlier in this loop: if two references both bind target x, the second one
                // stays.
                bindings.removeIf(old -> old.getTarget().equals(b.getTarget()));
                bindings.add(b);
            }
            return MessageFormat.format(Pres.get().getString("gbBindComponent"), target.getName()) + ": " + guiBuilder.printBindingsAsList(created, ", ");
        });
    }

    /**
     * A drop copies in clone mode and moves otherwise.
     */
    public static void changeDropAction(TransferHandler.TransferSupport support, GUIBuilder guiBuilder) {
        // Acts only on real drops whose source offers the wanted action; with clone mode off and a
        // source offering copy or move, the action becomes MOVE. Otherwise the user's action
        // stands.
        if (support.isDrop() && (support.getSourceDropActions() & (guiBuilder.isCloneMode() ? TransferHandler.COPY : TransferHandler.MOVE)) != 0) {
            support.setDropAction(guiBuilder.isCloneMode() ? TransferHandler.COPY : TransferHandler.MOVE);
        }
    }
}
