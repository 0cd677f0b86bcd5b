package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;

import javax.swing.TransferHandler;

/**
 * Helpers of the builder's drag and drop.
 */
public class GUIEngineUtilities {

    /**
     * Binds the component to the dropped entities. The builder runs without a server, so there is
     * nothing to bind to yet.
     */
    public static void importEntityReference(WComponentContext target, Reference[] refs, GUIBuilder guiBuilder, EntityNode[] nodes) {
    }

    /**
     * A drop copies in clone mode and moves otherwise.
     */
    public static void changeDropAction(TransferHandler.TransferSupport support, GUIBuilder guiBuilder) {
        if (support.isDrop() && (support.getSourceDropActions() & (guiBuilder.isCloneMode() ? TransferHandler.COPY : TransferHandler.MOVE)) != 0) {
            support.setDropAction(guiBuilder.isCloneMode() ? TransferHandler.COPY : TransferHandler.MOVE);
        }
    }
}
