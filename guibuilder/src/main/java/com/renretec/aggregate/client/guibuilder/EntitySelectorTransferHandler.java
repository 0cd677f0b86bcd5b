/*
 * Handles drag and drop for an entity selector tree inside a GUIBuilder. When dragging out, it
 * wraps the selected tree nodes and their references in a TransferableReference, offered only as a
 * move. When dropping in, it accepts a form component dragged from the same GUIBuilder onto a tree
 * node, builds a reference to that node and passes it to GUIEngineUtilities to bind the component.
 * canImport accepts a drop only when the component's renderer would create at least one binding
 * for that reference.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class EntitySelectorTransferHandler extends TransferHandler {

    private final GUIBuilder guiBuilder;
    private final EntitySelector entitySelector;

    public EntitySelectorTransferHandler(GUIBuilder guiBuilder, final EntitySelector es) {
        this.guiBuilder = guiBuilder;
        entitySelector = es;
    }

    /**
     * Perform the actual data export.
     */
    @Override
    protected Transferable createTransferable(final JComponent c) {
        // With nothing selected, no transferable is made, so no drag starts.
        if (entitySelector.getTree().getSelectionCount() == 0) {
            return null;
        }

        final EntityNode[] nodes = new EntityNode[entitySelector.getTree().getSelectionCount()];
        final Reference[] refs = new Reference[entitySelector.getTree().getSelectionCount()];
        int i = 0;

        for (TreePath path : entitySelector.getTree().getSelectionPaths()) {
            // Assumes every tree node is an EntityNode, and the index i keeps nodes and refs
            // paired position by position.
            final EntityNode node = (EntityNode) path.getLastPathComponent();
            nodes[i] = node;
            refs[i] = node.getReference();

            i++;
        }

        return new TransferableReference(refs, nodes);
    }

    @Override
    public int getSourceActions(final JComponent c) {
        return MOVE;
    }

    @Override
    public boolean importData(TransferSupport info) {
        // canImport runs again here, so the binding check is repeated at drop time.
        if (!canImport(info))
            return false;
        importElement(info);
        // True is returned even if importElement fails, because it catches and logs its own
        // errors.
        return true;
    }

    private void importElement(TransferSupport info) {
        try {
            TransferableComponentContext.ComponentAndGUIBuilder transferData =  (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
            // The comparison is by identity, so components dragged from another GUIBuilder are
            // ignored.
            if (transferData == null || transferData.getGuiBuilder() != guiBuilder)
                return;
            final EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
            final Reference ref = node.createReference();
            Reference[] refs = new Reference[] {ref};

            EntityNode[] nodes = new EntityNode[] {node};

            // The single dropped node is passed as one-element arrays, the same array form that a
            // multi-node import uses.
            GUIEngineUtilities.importEntityReference(transferData.getCompContext(), refs, guiBuilder, nodes);
        } catch (Exception ex) {
            Log.BINDINGS.debug("Error while creating binding", ex);
        }
    }

    @Override
    public boolean canImport(TransferSupport info) {
        try {
            TransferableComponentContext.ComponentAndGUIBuilder transferData =  (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
            WComponentContext compContext = transferData.getCompContext();
            // A null transfer object makes the line above throw, and the catch turns that into
            // false.
            if (compContext == null || transferData.getGuiBuilder() != guiBuilder)
                return false;
            final EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
            final Reference ref = node.createReference();

            AbstractEditorRenderer<?, ?, ?, ?> editorRenderer = guiBuilder.getViewer().getComponentRenderer(compContext);
            // An empty list means the renderer would create no binding for this node, so the drop
            // is refused.
            String bindingsList = guiBuilder.printBindingsAsList(((EditorRendererSupport) editorRenderer.getRendererSupport()).getCreatedBindings(ref, node),"<br>");
            return bindingsList.length() != 0;
        } catch (Exception ex) {
            // Any failure means the data cannot be imported
        }
        return false;
    }
}
