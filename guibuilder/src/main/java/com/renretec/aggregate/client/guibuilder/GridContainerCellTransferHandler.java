/*
 * Decides and performs drops onto components of the builder's work form. One method, handle,
 * serves both phases: canImport calls it with doImport false to paint a suggestion on the work
 * pane, importData with true to change the template. Entity references are tried first and become
 * bindings; otherwise the transfer must carry a palette template component or a component context
 * from a builder. The drop position then picks the case: several selected components, a free cell
 * of a grid container, the edge band of a control, or its middle.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.util.ArrayList;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * The drop target of every component of the work form. A grid container takes a component into the
 * free cell under the pointer; a control takes it into a new column or row beside it near its
 * edges, or into a new panel shared with it in its middle; several selected components go into the
 * container, each keeping its cell if free. Entities bind the component.
 */
public class GridContainerCellTransferHandler extends TransferHandler {

    private final GUIBuilder guiBuilder;

    public GridContainerCellTransferHandler(GUIBuilder guiBuilder) {
        this.guiBuilder = guiBuilder;
    }

    /**
     * A component cannot be dropped onto itself or into one of its own descendants.
     */
    public static boolean canImportElement(WComponentContext imported, WComponentContext target, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder) {
        // Components from another builder's template cannot be an ancestor of the target, so the
        // check passes.
        if (sourceGuiBuilder != targetGuiBuilder) {
            return true;
        }
        // Walks up from target through the viewer's parent contexts until null, comparing by
        // identity: dropping panel P onto its child B visits B, then P, which matches, so false.
        for (WComponentContext c = target; c != null; c = getParentContext(c, targetGuiBuilder)) {
            if (c == imported) {
                return false;
            }
        }
        return true;
    }

    public static WGridConstraints getGridConstraintsForContext(WComponentContext ctx, WComponentContext parent, GUIBuilder guiBuilder) {
        // parent's component must be a WContainer whose child constraints are WGridConstraints, or
        // the casts throw.
        return (WGridConstraints) ((WContainer) parent.getComponent()).getChildConstraints(ctx.getComponent());
    }

    public static WContainerContext getParentContext(WComponentContext ctx, GUIBuilder guiBuilder) {
        return guiBuilder.getViewer().getParentContext(ctx);
    }

    @Override
    public boolean canImport(TransferSupport info) {
        try {
            // A check that throws counts as a refusal, like one that returns false; either clears
            // the suggestion shown.
            if (handle(info, false)) {
                return true;
            }
        } catch (Exception ex) {
        }
        guiBuilder.getWorkPane().removeSuggestion();
        return false;
    }

    @Override
    public boolean importData(TransferSupport info) {
        // The suggestion from dragging is cleared before any change is made.
        guiBuilder.getWorkPane().removeSuggestion();
        try {
            return handle(info, true);
        } catch (Exception ex) {
            // Failures reach the user as an error dialog, and the drop reports false.
            guiBuilder.showError(Pres.get().getString("gbChangeError"), ex);
            return false;
        }
    }

    private boolean handle(TransferSupport info, boolean doImport) throws Exception {
        Component comp = info.getComponent();
        // The renderer of the Swing component under the pointer; its context is the drop target.
        AbstractEditorRenderer rend = guiBuilder.getViewer().getCorrespondingRenderer(comp);
        WComponentContext target = rend.getComponentContext();
        Point p = info.getDropLocation().getDropPoint();
        Transferable t = info.getTransferable();
        GBWorkPane pane = guiBuilder.getWorkPane();
        // Entity references are tried before components, so a transfer carrying both is treated as
        // a binding.
        Reference[] refs = (Reference[]) t.getTransferData(TransferableReference.getReferenceFlavor());
        if (refs != null) {
            EntityNode[] nodes = (EntityNode[]) t.getTransferData(TransferableReference.getEntityNodeFlavor());
            // The preview lists only the bindings the first reference would create, one per HTML
            // line.
            String list = guiBuilder.printBindingsAsList(((EditorRendererSupport) rend.getRendererSupport()).getCreatedBindings(refs[0], nodes[0]), "<br>");
            // No bindings means this component cannot take the entity, so the drop is refused.
            if (list.isEmpty()) {
                return false;
            }
            if (doImport) {
                GUIEngineUtilities.importEntityReference(target, refs, guiBuilder, nodes);
            } else {
                pane.shouldShowComment("<html>" + list, p, comp);
                pane.repaint();
            }
            return true;
        }
        final TemplateComponent tc = (TemplateComponent) t.getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
        TransferableComponentContext.ComponentAndGUIBuilder cag = (TransferableComponentContext.ComponentAndGUIBuilder) t.getTransferData(TransferableComponentContext.getFormComponentFlavor());
        // Accepted only with a palette component, or with a component context that is neither the
        // target nor one of its ancestors.
        if (tc == null && (cag == null || !canImportElement(cag.getCompContext(), target, cag.getGuiBuilder(), guiBuilder))) {
            return false;
        }
        // Sets copy or move from the clone mode before the drop is carried out.
        GUIEngineUtilities.changeDropAction(info, guiBuilder);
        final WComponentContext dragged = cag == null ? null : cag.getCompContext();
        // For a palette component the source is this builder.
        final GUIBuilder src = cag == null ? guiBuilder : cag.getGuiBuilder();
        List<WComponentContext> els = new ArrayList<>();
        if (dragged != null) {
            // The source work pane's selection is taken along only if it contains the dragged
            // component: with A and B selected, dragging A moves A and B, dragging C moves only C.
            for (TemplateResourcesTreeModel.TemplateResourceNode node : src.getWorkPane().getSelectedNodes()) {
                els.add(src.getViewer().getComponentContextByName(node.getID()));
            }
            if (!els.contains(dragged)) {
                els.clear();
                els.add(dragged);
            }
        }
        boolean container = rend.getEditableComponent() instanceof ContainerGridEditableComponent;
        // A grid container takes the drop itself; any other component hands it to its parent,
        // which must be a grid container.
        final WComponentContext parentCtx = container ? target : getParentContext(target, guiBuilder);
        AbstractEditorRenderer parRend = guiBuilder.getComponentRenderer(parentCtx);
        if (!(parRend.getEditableComponent() instanceof ContainerGridEditableComponent)) {
            return false;
        }
        final ContainerGridEditableComponent pe = (ContainerGridEditableComponent) parRend.getEditableComponent();
        PanelWithPaintHelper canvas = (PanelWithPaintHelper) parRend.getProduction();
        // With several elements each must pass the ancestor check against the container, and the
        // preview marks the whole canvas.
        if (els.size() > 1) {
            for (WComponentContext el : els) {
                if (!canImportElement(el, parentCtx, src, guiBuilder)) {
                    return false;
                }
            }
            if (doImport) {
                pe.importElements(els, dragged, src, guiBuilder);
            } else {
                suggest(GBWorkPane.ABSOLUTE_LAYOUT_SUGGESTOR, canvas, dragged, src, new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()));
            }
            return true;
        }
        if (container) {
            // GridBagLayout.location gives the column and row under the drop point.
            Point cell = ((GridBagLayout) canvas.getLayout()).location(p.x, p.y);
            if (!doImport) {
                suggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, canvas, dragged, src, null);
                return true;
            }
            // The drop cell is set only during the import and cleared in finally, even on failure,
            // so later calls see no stale cell.
            pe.setDropCell(cell);
            try {
                if (dragged != null) {
                    ComponentTransferHelper.importElement(pe, null, dragged, src, guiBuilder, false, false, false, false);
                } else {
                    guiBuilder.getTemplateChangesManager().doSingleChange(() -> {
                        // The new node goes under the container, with the constraints of a free
                        // cell for this component kind, as one change.
                        String id = guiBuilder.getDataModel().addNode(parentCtx.getName(), tc.getKey(), pe.getFreeCellConstraints(tc.getKey()), true).getID();
                        return Pres.get().getString("gbInsertNewComponent") + ": '" + id + "'";
                    });
                }
            } finally {
                pe.setDropCell(null);
            }
            return true;
        }
        Rectangle b = rend.getEditableComponent().getBounds();
        int w = comp.getWidth();
        int h = comp.getHeight();
        // dx and dy are the distances to the nearest vertical and horizontal edge as fractions of
        // the size: for w 100, h 40 and a point at (10, 20), dx is 0.1 and dy 0.5.
        double dx = Math.min(p.x, w - p.x) / (double) w;
        double dy = Math.min(p.y, h - p.y) / (double) h;
        // Within a quarter of an edge a column or row is added; in the example dx is smaller, so a
        // column, and since 10 < 50 it goes before.
        if (Math.min(dx, dy) < 0.25) {
            final boolean cols = dx <= dy;
            final boolean before = cols ? p.x < w / 2 : p.y < h / 2;
            if (!doImport) {
                // The marker is a 4 pixel band centred on the chosen edge of the control.
                int edge = before ? (cols ? b.x : b.y) - 2 : (cols ? b.x + b.width : b.y + b.height) - 2;
                suggest(GBWorkPane.COLS_ROWS_ADDITION_SUGGESTOR, canvas, dragged, src, cols ? new Rectangle(edge, b.y, 4, b.height) : new Rectangle(b.x, edge, b.width, 4));
            } else if (dragged != null) {
                // importElement and importComponentIntoGrid take the four side flags in different
                // orders; each call keeps the order of its own helper.
                ComponentTransferHelper.importElement(pe, target, dragged, src, guiBuilder, cols && before, !cols && before, cols && !before, !cols && !before);
            } else {
                guiBuilder.getTemplateChangesManager().doSingleChange(() -> Pres.get().getString("gbInsertNewComponent") + ": '" + ComponentTransferHelper.importComponentIntoGrid(pe, tc,
                        guiBuilder.getDataModel(), guiBuilder, target, cols && !before, cols && before, !cols && !before, !cols && before).getID() + "'");
            }
            return true;
        }
        // In the middle zone a new panel is shared with the target; xPos is 1 when the pointer is
        // in the left half, else 2, and is passed with 0 to the panel helpers.
        final int xPos = p.x < w / 2 ? 1 : 2;
        if (!doImport) {
            suggest(GBWorkPane.CELL_EXTENSION_SUGGESTOR, canvas, dragged, src, b);
        } else if (dragged != null) {
            guiBuilder.getTemplateChangesManager().doSingleChange(() -> ComponentTransferHelper.importElementWithPanelAddition(src, guiBuilder, pe, dragged, target, xPos, 0));
        } else {
            guiBuilder.getTemplateChangesManager().doSingleChange(() -> Pres.get().getString("gbInsertNewComponent") + ": '"
                    + ComponentTransferHelper.importWithInternalPanelAddition(pe, info, tc, guiBuilder, xPos, 0).getName() + "'");
        }
        return true;
    }

    private void suggest(int type, PanelWithPaintHelper canvas, WComponentContext dragged, GUIBuilder src, Rectangle area) {
        // The cursor follows the clone mode: copy drop or move drop.
        guiBuilder.getWorkPane().showSuggest(type, new Suggestion(canvas, dragged, guiBuilder.isCloneMode() ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop, src, area));
    }

    /**
     * A suggestion with the area (in the canvas) that it marks.
     */
    public static class Suggestion extends SuggestParameters {
        /**
         * Null for cell occupation suggestions, which pass no area.
         */
        private final Rectangle area;

        public Suggestion(PanelWithPaintHelper canvas, WComponentContext child, Cursor cursor, GUIBuilder sourceGuiBuilder, Rectangle area) {
            super(canvas, child, cursor, sourceGuiBuilder);
            this.area = area;
        }

        public Rectangle getArea() {
            return area;
        }
    }
}
