/*
 * Moves or clones widget components into grid containers of one GUI builder or between two,
 * keeping the widget tree, the resources tree model and the grid layout in step. Each import reads
 * the component's constraints in its source parent first, moves its resource node unless cloning,
 * removes it from the old container unless cloning, and adds it or a clone to the target with
 * derived grid constraints. The target builder's clone mode decides throughout whether the source
 * is detached and whether cloneWithChildren replaces add. Other methods insert new template
 * components at or beside a grid cell, wrap a cell occupant in a new panel, replicate properties
 * through context functions, and find the builder a drag came from. Entry points wrapped in
 * doSingleChange record one undoable step whose description is the string the Change returns.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.TransferHandler;

/**
 * Used to do transfer (DnD) of components. Methods might be also used to copy components as they are almost the same in GUI.
 */
public class ComponentTransferHelper {

    /**
     * Wraps the single-component import in one template change, so the move or clone with any
     * inserted row or column becomes one step; the returned text labels the step as a move or a
     * clone according to the target builder's clone mode.
     */
    public static void importElement(final ContainerGridEditableComponent parRenderer, final WComponentContext targetCtx,
            final WComponentContext importedCtx, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder,
            final boolean colsBefore, final boolean rowsBefore, final boolean colsAfter, final boolean rowsAfter) {
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
            @Override
            public String invoke() {
                importElementWithoutStep(parRenderer, targetCtx, importedCtx, sourceGuiBuilder, targetGuiBuilder, colsBefore, rowsBefore, colsAfter, rowsAfter);

                return !targetGuiBuilder.isCloneMode() ?
                        Pres.get().getString("gbMoveComponent") + ": '" + importedCtx.toString() + "'"
                        : Pres.get().getString("gbCloneComponents") + ": '" + importedCtx.toString() + "'";
            }
        });
    }

    /**
     * Imports several components into parentRenderer's grid as one batch. Constraints are captured
     * from every source parent before any component is moved or removed. Contexts are then placed
     * in column-then-row order, so each can keep its old cell when that cell is still free in the
     * target. Cleaning of source parents and of the target is left until every component is
     * placed.
     */
    public static void importElementWithoutStep(ContainerGridEditableComponent parentRenderer,
                                         List<WComponentContext> importedContexts,
                                         GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder){
        // Keyed by context, so contexts that are equal collapse to one entry and are imported
        // once.
        HashMap<WComponentContext, WConstraints> contextsWithConstraints = new HashMap<>();

        for (WComponentContext importedCtx : importedContexts) {
            final WComponentContext<WComponentContext,WContainer> parentCtx = sourceGuiBuilder.getViewer().getParentContext(importedCtx);
            WComponent importedComponent = importedCtx.getComponent();
            WConstraints constraints = parentCtx.getComponent().getChildConstraints(importedComponent);
            // A clone is stored rather than the constraints object the source container holds.
            contextsWithConstraints.put(importedCtx, constraints.clone());
        }

        Set<WComponentContext> componentContexts = contextsWithConstraints.keySet();

        ArrayList<WComponentContext> contextsSortedByConstraints = new ArrayList<>(componentContexts);

        // Example: captured cells (1,0), (0,2) and (0,1) are placed in the order (0,1), (0,2),
        // (1,0); contexts without grid constraints come first.
        Collections.sort(contextsSortedByConstraints, new ComponentContextGridConstraintsComparator(contextsWithConstraints));

        ArrayList<ContainerEditableComponent> sourceParents = new ArrayList<>();
        for (WComponentContext contextToImport : contextsSortedByConstraints) {
            WConstraints oldConstraints = contextsWithConstraints.get(contextToImport);

            // The target container is the same on every pass; it is the grid that parentRenderer
            // edits.
            WContainer targetContainer = (WContainer) parentRenderer.getComponentContext().getComponent();

            // The resource node is moved before the widget component is detached;
            // moveComponentInTree does nothing in clone mode or when the component already sits in
            // this grid.
            moveComponentInTree(parentRenderer, contextToImport, sourceGuiBuilder, targetGuiBuilder);

            // The parent looked up here is the container the component is removed from on a move
            // and whose editor is cleaned afterwards.
            WContainer cont = WidgetUtils.getComponentParent(contextToImport.getComponent(), sourceGuiBuilder.getWidget());

            // Captured before removal so the old grid can still be cleaned once all components are
            // placed.
            final ContainerEditableComponent firstParent = getEditableComponentIfParentIsContainer(sourceGuiBuilder, cont);

            // In clone mode the original stays in its source container.
            if (!targetGuiBuilder.isCloneMode()) {
                cont.remove(contextToImport.getComponent());
            }

            // Keeps the captured cell when free, otherwise takes a free cell; see
            // constraintsForContext.
            addOrCloneComponentToTarget(contextToImport, parentRenderer, oldConstraints, sourceGuiBuilder, targetGuiBuilder, targetContainer);

            // Size revalidation is handed to the change manager instead of being done here.
            targetGuiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(contextToImport.getComponent());

            if (!targetGuiBuilder.isCloneMode()) {
                // Only done for a move: the new parent context edits the accepted child variables
                // of the moved context.
                targetGuiBuilder.getViewer().getParentContext(contextToImport).editAcceptedChildVariables(contextToImport); // Copy variables
            }

            // The old parent is cleaned as well as the target, since both grids changed, once every
            // component is placed. It is null when the source parent is not a ContainerEditableComponent.
            if(firstParent != null){
                sourceParents.add(firstParent);
            }
        }

        // A parent that held several imported components is listed once per component, so it can
        // be cleaned more than once.
        for (ContainerEditableComponent firstParent : sourceParents) {
            firstParent.cleanContainer();
        }
        // The target grid is cleaned last, after every component has been added.
        parentRenderer.cleanContainer();
    }

    /**
     * Adds the moved component itself, or in clone mode a clone with its children, to
     * targetContainer using the constraints chosen for it.
     */
    private static void addOrCloneComponentToTarget(WComponentContext contextToImport,
                                                    ContainerGridEditableComponent parentRenderer,
                                                    WConstraints oldConstraints, GUIBuilder sourceGuiBuilder,
                                                    GUIBuilder targetGuiBuilder, WContainer targetContainer) {
        WConstraints constraints = constraintsForContext(contextToImport, targetContainer, parentRenderer, oldConstraints);
        if (!targetGuiBuilder.isCloneMode()) {
            targetContainer.add(contextToImport.getComponent(), constraints);
        } else {
            targetGuiBuilder.cloneWithChildren(contextToImport, sourceGuiBuilder, targetContainer, constraints, true);
        }
    }

    /**
     * Returns the captured grid constraints unchanged when the target grid has no child at their
     * gridx and gridy; only that top-left cell is checked, not the span. Otherwise, and for
     * non-grid constraints, it takes a free cell from the renderer for the component's key and
     * copies the old non-coordinate properties onto it. Example: captured cell (2,1) with nothing
     * at (2,1) in the target keeps (2,1); if a child occupies (2,1), the free cell's position is
     * used.
     */
    private static WConstraints constraintsForContext(WComponentContext contextToImport,
                                                      WContainer targetContainer,
                                                      ContainerGridEditableComponent parentRenderer,
                                                      WConstraints oldConstraints) {
        if(oldConstraints instanceof WGridConstraints){
            WGridConstraints gridConstraints = (WGridConstraints) oldConstraints;
            boolean desiredCellIsNotOccupied = targetContainer.getChildWithGridPosition(gridConstraints.getGridx(),
                    gridConstraints.getGridy()) == null;

            if(desiredCellIsNotOccupied){
                // This is the captured snapshot object itself, not a copy.
                return oldConstraints;
            }
        }

        // Free cell requested by the component key; only the position is taken from it, the rest
        // comes from the old constraints.
        WGridConstraints freeCellConstraints = parentRenderer.getFreeCellConstraints(contextToImport.getComponent().getKey());
        freeCellConstraints.copyNoneCoordinateProperties(oldConstraints);
        return freeCellConstraints;
    }


    /**
     * Imports one component without wrapping it in a change. Old constraints and a free cell are
     * read before anything moves. With a targetCtx the component is placed at or next to that
     * component's cell, possibly after inserting a row or column; without one it goes to the free
     * cell. Afterwards variables are copied on a move and both the source parent and the target
     * grid are cleaned.
     */
    public static void importElementWithoutStep(final ContainerGridEditableComponent parRenderer, WComponentContext targetCtx,
            WComponentContext importedCtx, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, final boolean colsBefore,
            final boolean rowsBefore, final boolean colsAfter, final boolean rowsAfter) {
        
        final WComponentContext<WComponentContext,WContainer> parentCtx = sourceGuiBuilder.getViewer().getParentContext(importedCtx);
        WComponent importedComponent = importedCtx.getComponent();
        WConstraints imOldCs = parentCtx.getComponent().getChildConstraints(importedComponent);
        // Read before the move so it reflects the target grid as it stands; used only when
        // targetCtx is null.
        WGridConstraints newCs = parRenderer.getFreeCellConstraints(importedCtx.getComponent().getKey());

        WContainer targetContainer = (WContainer) parRenderer.getComponentContext().getComponent();

        moveComponentInTree(parRenderer, importedCtx, sourceGuiBuilder, targetGuiBuilder);

        WContainer cont = WidgetUtils.getComponentParent(importedCtx.getComponent(), sourceGuiBuilder.getWidget());

        final ContainerEditableComponent firstParent = getEditableComponentIfParentIsContainer(sourceGuiBuilder, cont);

        if (!targetGuiBuilder.isCloneMode()) {
            cont.remove(importedCtx.getComponent());
        }

        // evaluate the target cell relative to the target component, otherwise use a free cell
        if (targetCtx != null) {
            evaluateConstraintsAndAddComponentToTargetContainer(parRenderer, targetCtx, importedCtx, sourceGuiBuilder,
                    targetGuiBuilder, colsBefore, rowsBefore, colsAfter, rowsAfter, imOldCs);
        } else {
            // Only the position comes from the free cell; the other properties keep their values
            // from the source parent.
            newCs.copyNoneCoordinateProperties(imOldCs);
            if (!targetGuiBuilder.isCloneMode()) {
                targetContainer.add(importedComponent, newCs);
            } else {
                targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
            }
            targetGuiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedComponent);
        }

        if (!targetGuiBuilder.isCloneMode()) {
            targetGuiBuilder.getViewer().getParentContext(importedCtx).editAcceptedChildVariables(importedCtx); // Copy variables
        }

        if(firstParent != null){
            firstParent.cleanContainer();
        }

        parRenderer.cleanContainer();
    }

    /**
     * Places the imported component relative to targetCtx's cell, first inserting one column
     * and/or one row when requested. The start column is the target's gridx, or gridx plus
     * gridwidth when colsAfter is set; the row is derived the same way. Example: target at gridx 2
     * with gridwidth 3 and colsAfter set gives sCol 5, one column inserted at 5, and the component
     * placed at (5, gridy) with a 1×1 span.
     */
    private static void evaluateConstraintsAndAddComponentToTargetContainer(
            final ContainerGridEditableComponent parRenderer, WComponentContext targetCtx, WComponentContext importedCtx,
            GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, final boolean colsBefore, final boolean rowsBefore,
            final boolean colsAfter, final boolean rowsAfter, WConstraints imOldCs) {

        WComponent importedComponent = importedCtx.getComponent();

        WContainer targetContainer = (WContainer) parRenderer.getComponentContext().getComponent();

        // Cell occupied by targetCtx inside parRenderer's grid, as computed by the cell transfer
        // handler.
        WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetCtx, parRenderer.getComponentContext(), targetGuiBuilder);

        int sCol = cs.getGridx();

        if (colsAfter) {
            sCol += cs.getGridwidth();
        }

        int sRow = cs.getGridy();

        if (rowsAfter) {
            sRow += cs.getGridheight();
        }

        int rowsCount = 0;

        // Before and after both insert exactly one row; they differ only in sRow. Setting both
        // flags still inserts one row.
        if (rowsAfter || rowsBefore) // row is inserted or added
        {
            rowsCount = 1;
        }

        int colsCount = 0;

        if (colsAfter || colsBefore)
        {
            colsCount = 1;
        }

        // With both counts zero no row or column is requested, and the component is placed at the
        // target component's own top-left cell.
        parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);
        WGridConstraints newCs ;
        // A move starts from default grid constraints for the component key; a clone starts from a
        // clone of the target cell's constraints. In both cases the old non-coordinate properties
        // are then copied over and the position and span are set below.
        if (!targetGuiBuilder.isCloneMode()) {
            newCs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedCtx.getComponent().getKey(), WContainer.LAYOUT_GRID);
        } else {
            newCs = cs.clone();
        }
        newCs.copyNoneCoordinateProperties(imOldCs);

        // The span is always 1×1, whatever span the target component has.
        newCs.setGridx(sCol);
        newCs.setGridy(sRow);
        newCs.setGridwidth(1);
        newCs.setGridheight(1);

        if (!targetGuiBuilder.isCloneMode()) {
            targetContainer.add(importedComponent, newCs);
        } else {
            targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
        }
    }

    /**
     * Looks up the container's renderer in the source builder by the container's name and returns
     * its editable component when it is a ContainerEditableComponent, otherwise null.
     */
    private static ContainerEditableComponent getEditableComponentIfParentIsContainer(GUIBuilder sourceGuiBuilder,
            WContainer cont) {
        AbstractEditorRenderer containerRenderer = sourceGuiBuilder.getComponentRenderer(cont.getName());

        final ContainerEditableComponent firstParent;

        if (containerRenderer.getEditableComponent() instanceof ContainerEditableComponent) {
            firstParent = (ContainerEditableComponent) containerRenderer.getEditableComponent();
        } else {
            firstParent = null;
        }

        return firstParent;
    }

    /**
     * Moves the imported context's resource node under the target container in the target
     * builder's tree model, taking it from the source builder's model. Skipped in clone mode and
     * when the source parent's editable component already is parRenderer, i.e. when the component
     * stays in the same grid.
     */
    private static void moveComponentInTree(final ContainerGridEditableComponent parRenderer,
                                            WComponentContext importedCtx, GUIBuilder sourceGuiBuilder,
                                            GUIBuilder targetGuiBuilder) {
        WidgetComponentRenderer aer = sourceGuiBuilder.getViewer().getComponentRenderer(sourceGuiBuilder.getViewer().getParentContext(importedCtx));

        if (!targetGuiBuilder.isCloneMode() && ((AbstractEditorRenderer) aer).getEditableComponent() != parRenderer) {
            TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
            TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
            WContainer targetContainer = (WContainer) parRenderer.getComponentContext().getComponent();
            model.moveChildResource(importedCtx.getName(), targetContainer.getName(), sourceModel);
        }
    }

    /**
     * Creates a new component from a template at a cell relative to targetComponentContext and
     * returns its tree node. When no row is inserted the new component takes the target's full
     * height, and when no column is inserted its full width; an inserted row or column gives span
     * 1. Example: target at (1,2) spanning 2×3 with only rowsAfter set gives sRow 5, one row
     * inserted at 5, and constraints (1,5) with width 2 and height 1.
     */
    public static TemplateResourcesTreeModel.TemplateResourceNode importComponentIntoGrid(
            final ContainerGridEditableComponent parRenderer, 
            final TemplateComponent importedComp, 
            final TemplateResourcesTreeModel model, 
            final GUIBuilder guiBuilder, 
            final WComponentContext targetComponentContext,
            final boolean colsAfter,
            final boolean colsBefore,
            final boolean rowsAfter,
            final boolean rowsBefore) {
        // The grid is derived from the target component's own parent context, while rows and
        // columns are inserted through parRenderer.
        WContainerContext parentCtx = GridContainerCellTransferHandler.getParentContext(targetComponentContext, guiBuilder);
        
        WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetComponentContext, parentCtx, guiBuilder);

        int sCol = cs.getGridx();

        if (colsAfter) {
            sCol += cs.getGridwidth();
        }

        int sRow = cs.getGridy();

        if (rowsAfter) {
            sRow += cs.getGridheight();
        }

        int rowsCount = 0;

        if (rowsAfter || rowsBefore) {
            rowsCount = 1;
        }

        int colsCount = 0;

        if (colsAfter || colsBefore) {
            colsCount = 1;
        }

        int nHeight = 1;

        if (rowsCount == 0) {
            nHeight = cs.getGridheight();
        }

        int nWidth = 1;

        if (colsCount == 0) {
            nWidth = cs.getGridwidth();
        }

        parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);
        WGridConstraints ncs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID);
        ncs.setGridx(sCol);
        ncs.setGridwidth(nWidth);
        ncs.setGridheight(nHeight);
        ncs.setGridy(sRow);

        // The node is created under parRenderer's container, so the new component appears in that
        // grid with the constraints built above.
        TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(parRenderer.getComponentContext().getName(),
                importedComp.getKey(), ncs, true);
        // Cleaning runs after the node is added, so it sees the new component.
        parRenderer.cleanContainer();
        
        return newNode;
    }

    /**
     * Replaces the component under the drop point with a new panel on the same cell, moves that
     * component into the panel, and adds a new instance of importedComp beside it. xPos and yPos
     * choose the layout: 0 keeps both in column or row 0, 1 puts the existing component at index 1
     * and the new one at 0, any other positive value puts the new one at 1. Example: xPos 2 and
     * yPos 0 place the existing component at (0,0) and the new one at (1,0). Returns the new
     * component's context.
     */
    public static WComponentContext importWithInternalPanelAddition(final ContainerGridEditableComponent parRenderer, final TransferHandler.TransferSupport info, final TemplateComponent importedComp, final GUIBuilder guiBuilder, int xPos, int yPos) {
        TemplateResourcesTreeModel model = guiBuilder.getResourcesFrame().getResTree().getTreeModel();

        WComponentContext thisElement = guiBuilder.getViewer().getCorrespondingRenderer(info.getComponent()).getComponentContext();

        WContainer parContainer = (WContainer) parRenderer.getComponentContext().getComponent();
        WGridConstraints cs = (WGridConstraints) parContainer.getChildConstraints(thisElement.getComponent());

        // The panel takes over the position and span of the replaced component's cell.
        WGridConstraints panelcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);
        panelcs.setGridx(cs.getGridx());
        panelcs.setGridy(cs.getGridy());
        panelcs.setGridwidth(cs.getGridwidth());
        panelcs.setGridheight(cs.getGridheight());

        // The existing component leaves the parent grid before the panel is added at the same
        // position.
        parContainer.remove(thisElement.getComponent());

        TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);
        WComponentContext panelEl = guiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());
        ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(panelEl).getEditableComponent();

        // The existing component's resource node moves under the panel within the same tree model.
        model.moveChildResource(thisElement.getName(), newPanNode.getResource().getID(), model);

        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;

        // When xPos and yPos are both zero or negative, both components get column 0 and row 0.
        if (xPos > 0) {
            if (xPos == 1) {
                x1 = 1;
            } else {
                x2 = 1;
            }
        }

        if (yPos > 0) {
            if (yPos == 1) {
                y1 = 1;
            } else {
                y2 = 1;
            }
        }

        WContainer parc = (WContainer) panelEl.getComponent();

        WGridConstraints dcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(thisElement.getComponent().getKey(), WContainer.LAYOUT_GRID);

        dcs.setGridx(x1);
        dcs.setGridy(y1);

        // The existing component is added to the panel's container directly, with default grid
        // constraints for its key.
        parc.add(thisElement.getComponent(), dcs);

        WGridConstraints importedcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID);

        importedcs.setGridx(x2);
        importedcs.setGridy(y2);
        // The new component is created through the tree model under the panel's resource ID.
        TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(newPanNode.getResource().getID(),
                importedComp.getKey(), importedcs, true);

        WComponentContext importedEl = guiBuilder.getViewer().getComponentContextByName(newNode.getResource().getID());

        // Both the outer grid and the new panel are cleaned before size revalidation is deferred
        // for both components.
        parRenderer.cleanContainer();
        newPanRenderer.cleanContainer();

        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(thisElement.getComponent());
        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedEl.getComponent());

        return importedEl;
    }

    /**
     * Runs as one change. It asks the source element for copy data with the target's path as the
     * only recipient, shows the returned table in a modal editor, and when run returns 0 passes
     * the edited table to the target's copy function and shows its result. Any other result from
     * run skips the copy. A ContextException from either call is rethrown as IllegalStateException
     * out of invoke.
     */
    public static void replicateProperties(final WComponentContext targetElement, final WComponentContext sourceElement, final GUIBuilder targetGuiBuilder) {
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
            @Override
            public String invoke() {
                // The recipients record is wrapped into a table and nested as a field of the
                // getCopyData input.
                DataRecord recipients = new DataRecord(AbstractContext.FIFT_GET_COPY_DATA_RECIPIENTS);
                recipients.addString(targetElement.getPath());

                DataRecord getCopyDataInput = new DataRecord(AbstractContext.FIFT_GET_COPY_DATA);
                getCopyDataInput.addString(null);
                getCopyDataInput.addDataTable(recipients.wrap());

                try {
                    DataTable replicationProperties = sourceElement.callFunction("getCopyData", getCopyDataInput.wrap());

                    Window owner = targetGuiBuilder.getMainFrame();

                    // The editor edits replicationProperties, and its table, as left by the
                    // dialog, is what copy receives.
                    DataTableEditor editor = new DataTableEditor(owner, replicationProperties, false);
                    DataTableEditorDialog dialog = new DataTableEditorDialog(owner, Cres.get().getString("replicate"), true, false, editor);
                    dialog.getDataTableEditor().getModel().setHelpText(Cres.get().getString("replicateSettingsHelp"));

                    if (dialog.run() == 0) {
                        DataTable replicationResult = targetElement.callFunction("copy", editor.getDataTable());
                        DataTableEditorDialog.showData(targetGuiBuilder.getMainFrame(), Cres.get().getString("replicate"), replicationResult);
                    }
                } catch (ContextException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                
                return MessageFormat.format(Pres.get().getString("gbReplicate"), sourceElement.toString(), targetElement.toString());
            }
        });

    }

    /**
     * Like importWithInternalPanelAddition, but the component placed beside targetElement is an
     * existing one, possibly from another builder, which is moved or cloned into the new panel.
     * The new panel takes targetElement's cell, and xPos and yPos place the two components the
     * same way. The source parent, target grid and new panel are all cleaned, and the change
     * description is returned.
     */
    public static String importElementWithPanelAddition(GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder,
                                                        final ContainerGridEditableComponent parRenderer,
                                                        final WComponentContext importedEl, final WComponentContext targetElement,
                                                        int xPos, int yPos) {
        // targetElement's constraints come from its parent in the target widget; the panel copies
        // their position and span.
        WGridConstraints thiscs = (WGridConstraints) WidgetUtils.getComponentParent(targetElement.getComponent(), targetGuiBuilder.getWidget()).getChildConstraints(targetElement.getComponent());

        WGridConstraints panelcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);
        panelcs.setGridx(thiscs.getGridx());
        panelcs.setGridy(thiscs.getGridy());
        panelcs.setGridwidth(thiscs.getGridwidth());
        panelcs.setGridheight(thiscs.getGridheight());

        WContainer tP = (WContainer) parRenderer.getComponentContext().getComponent();
        // Read before removal so targetElement's non-coordinate properties can be restored inside
        // the panel.
        WConstraints thisOldCs = tP.getChildConstraints(targetElement.getComponent());

        tP.remove(targetElement.getComponent());

        TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();

        TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);

        WComponentContext panelEl = targetGuiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());

        ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent) targetGuiBuilder.getComponentRenderer(panelEl).getEditableComponent();

        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;

        if (xPos > 0) {
            if (xPos == 1) {
                x1 = 1;
            } else {
                x2 = 1;
            }
        }

        if (yPos > 0) {
            if (yPos == 1) {
                y1 = 1;
            } else {
                y2 = 1;
            }
        }

        // The imported component's parent is found in its own widget; its constraints and its
        // editable component are captured here, before the component is detached, and the editable
        // component is cleaned at the end.
        WContainer imP = WidgetUtils.getComponentParent(importedEl.getComponent(), importedEl.getWidget());
        WConstraints imOldCs = imP.getChildConstraints(importedEl.getComponent());
        final AbstractContainerEditableComponent cec1 = (AbstractContainerEditableComponent) sourceGuiBuilder.getComponentRenderer(imP.getName()).getEditableComponent();

        // targetElement's resource node moves under the new panel within the target model.
        model.moveChildResource(targetElement.getName(), newPanNode.getResource().getID(), model);

        WContainer npc = (WContainer) panelEl.getComponent();

        //adding this component in 1 pos
        WGridConstraints tcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(targetElement.getComponent().getKey(), npc.getLayout());
        // Placed in the new panel using defaults for the panel's layout, then given its old
        // non-coordinate properties.
        tcs.setGridx(x1);
        tcs.setGridy(y1);
        tcs.copyNoneCoordinateProperties(thisOldCs);

        npc.add(targetElement.getComponent(), tcs);

        //adding imported component in 2 pos
        WGridConstraints ics = ((WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedEl.getComponent().getKey(), npc.getLayout())).clone();
        // Position of the imported component inside the panel; its other properties come from its
        // old parent's constraints.
        ics.setGridx(x2);
        ics.setGridy(y2);
        ics.copyNoneCoordinateProperties(imOldCs);

        // A move transfers the resource node from the source builder's model, detaches the
        // component from its old parent and adds it to the panel; a clone adds a copy with
        // children to the panel instead.
        if (!targetGuiBuilder.isCloneMode()) {
            TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
            model.moveChildResource(importedEl.getName(), newPanNode.getResource().getID(), sourceModel);

            imP.remove(importedEl.getComponent());

            npc.add(importedEl.getComponent(), ics);
        } else {
            targetGuiBuilder.cloneWithChildren(importedEl, sourceGuiBuilder, npc, ics, true);
        }

        // clean the target parent container
        parRenderer.cleanContainer();

        // clean the source parent container
        cec1.cleanContainer();

        // The new panel is cleaned last, once both components sit in it.
        newPanRenderer.cleanContainer();

        return Pres.get().getString("gbMoveComponent") + ": '" + importedEl.toString() + "'";
    }

    /**
     * Inserts a dragged template component under the tree node it was dropped on. If that node's
     * renderer is a ContainerEditorRenderer, a child node with the container's default constraints
     * is added as one change. Otherwise the transferable goes to the renderer's custom handler for
     * the template flavor, if it has one. Nothing happens when node or the transfer data is null.
     */
    protected static void importTemplateComponent(final GUIBuilder guiBuilder, final TransferHandler.TransferSupport info, final TemplateResourcesTreeModel.TemplateResourceNode node) throws IOException, UnsupportedFlavorException {
        TemplateComponent tcomp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());

        if (tcomp == null) {
            tcomp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
        }

        if (node != null && tcomp != null) {

            AbstractEditorRenderer renderer = guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());

            if (renderer instanceof ContainerEditorRenderer) {
                final TemplateComponent finalTcomp = tcomp;
                guiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
                    @Override
                    public String invoke() {
                        ContainerEditorRenderer containerRenderer = ((ContainerEditorRenderer)renderer);
                        // Default constraints the container offers for a child of this key.
                        WConstraints cs = containerRenderer.getEditableComponent().getChildDefaultConstraints(finalTcomp.getKey(), null);

                        // The drop component is cast to ResourcesTree, so this path requires the
                        // drop to land on the resources tree; the child is added through that
                        // tree's model.
                        TemplateResourcesTreeModel.TemplateResourceNode child = ((ResourcesTree)info.getComponent()).getTreeModel().addNode(node.getResource().getID(), finalTcomp.getKey(), cs, true);

                        // The new context is resolved by the new node's resource ID so its size
                        // revalidation can be deferred.
                        WComponentContext newCtx = guiBuilder.getViewer().getComponentContextByName(child.getResource().getID());
                        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());

                        return Pres.get().getString("gbInsertNewComponent") + ": '" + child.getResource().getID() + "'";
                    }
                });
            } else {
                // This branch is not wrapped in a change; any recording is up to the custom
                // handler.
                CustomTransferHandler cth = renderer.getCustomTransferHandler(TransferableTemplateComponent.getTemplateComponentFlavor());

                if (cth != null) {
                    cth.doImport(info.getTransferable());
                }
            }
        }
    }

    /**
     * Returns the builder the dragged component came from, read through the form-component flavor.
     * It falls back to guiBuilder when that data is null, or when reading it throws any exception,
     * for example UnsupportedFlavorException when the transferable lacks the flavor; the exception
     * case is logged as a warning.
     */
    public static GUIBuilder getSourceGuiBuilder(TransferHandler.TransferSupport support, GUIBuilder guiBuilder) {
        try {
            TransferableComponentContext.ComponentAndGUIBuilder cag = 
                    (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
            if (cag == null) {
                return guiBuilder;
            }
            return cag.getGuiBuilder();
        } catch (Exception e) {
            Log.GUIBUILDER.warn("Error during transfering: " + e.getMessage(), e);
            return guiBuilder;
        }
    }
    
    /**
     * Orders components by their captured parent constraints. Grid constraints sort by column,
     * then by row. Any context whose constraints are not grid constraints sorts before grid ones
     * and ties with another such context.
     */
    private static class ComponentContextGridConstraintsComparator implements Comparator<WComponentContext> {

        /**
         * The caller's map of captured constraints, held by reference and only read here.
         */
        private final HashMap<WComponentContext, WConstraints> contextsWithConstraints;

        public ComponentContextGridConstraintsComparator(HashMap<WComponentContext, WConstraints> contextsWithConstraints){
            this.contextsWithConstraints = contextsWithConstraints;
        }

        @Override
        public int compare(WComponentContext o1, WComponentContext o2) {
            WConstraints c1 = contextsWithConstraints.get(o1);
            WConstraints c2 = contextsWithConstraints.get(o2);

            if (c1 instanceof WGridConstraints) {
                if (c2 instanceof WGridConstraints) {
                    WGridConstraints gc1 = (WGridConstraints) c1;
                    WGridConstraints gc2 = (WGridConstraints) c2;

                    // Column decides first: (0,3) sorts before (1,0) because its gridx is smaller,
                    // and row compares only when the columns are equal.
                    int compareX = Integer.compare(gc1.getGridx(), gc2.getGridx());

                    if (compareX != 0) {
                        return compareX;
                    }

                    return Integer.compare(gc1.getGridy(), gc2.getGridy());
                } else {
                    return 1;
                }
            } else {
                return c2 instanceof WGridConstraints ? -1 : 0;
            }
        }
    }
}
