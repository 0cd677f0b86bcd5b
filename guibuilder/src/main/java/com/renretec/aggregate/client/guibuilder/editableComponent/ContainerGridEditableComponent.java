/*
 * Handles drops and edits for a grid container. Imports are handed to ComponentTransferHelper
 * inside one change of the target builder. Placement tries the remembered drop cell first, then
 * scans the cells row by row, then falls back to a new row. addColsRows and cleanContainer change
 * the children's constraint objects in place, shifting positions and spans.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Point;
import java.util.List;

/**
 * The editable component of a grid container: it finds free cells, inserts columns and rows, and
 * drops the empty ones.
 */
public class ContainerGridEditableComponent extends ContainerEditableComponent {

    /**
     * Stays set until setDropCell is called again, so it affects every later call to
     * getFreeCellConstraints.
     */
    private Point dropCell;

    public ContainerGridEditableComponent(AbstractEditorRenderer renderer) {
        super(renderer);
    }

    @Override
    public void importElements(final List<WComponentContext> els, final WComponentContext dragged, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder) {
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
            @Override
            public String invoke() {
                ComponentTransferHelper.importElementWithoutStep(ContainerGridEditableComponent.this, els, sourceGuiBuilder, targetGuiBuilder);
                return Pres.get().getString(targetGuiBuilder.isCloneMode() ? "gbCloneComponents" : "gbMoveComponent") + ": '" + dragged + "'";
            }
        });
    }

    /**
     * The default constraints of kind key on the first free cell, row by row; when every cell is
     * taken, on a new row below the others.
     */
    public WGridConstraints getFreeCellConstraints(String key) {
        // Fresh default constraints are made on each call, and only their position is then
        // changed.
        WGridConstraints cs = (WGridConstraints) WidgetUtils.getComponentDefaultConstraints(key, WContainer.LAYOUT_GRID);
        // The drop cell is used only when the container reports no child at that position.
        if (dropCell != null && getContainer().getChildWithGridPosition(dropCell.x, dropCell.y) == null) {
            cs.setGridx(dropCell.x);
            cs.setGridy(dropCell.y);
            return cs;
        }
        // For example, with children at (0,0), (1,0) and (0,1), each one cell in size, the grid is
        // 2 by 2 and the scan returns (1,1).
        Point size = gridSize();
        for (int y = 0; y < size.y; y++) {
            for (int x = 0; x < size.x; x++) {
                if (getContainer().getChildWithGridPosition(x, y) == null) {
                    cs.setGridx(x);
                    cs.setGridy(y);
                    return cs;
                }
            }
        }
        // Reached when every cell is taken, for example at (0,2) if all four cells of a 2 by 2
        // grid are filled. An empty container has size 0 and gets (0,0).
        cs.setGridx(0);
        cs.setGridy(size.y);
        return cs;
    }

    /**
     * The columns (x) and rows (y) the children cover.
     */
    private Point gridSize() {
        Point size = new Point();
        for (WComponent child : getContainer().getChildren()) {
            WGridConstraints c = (WGridConstraints) getContainer().getChildConstraints(child);
            // A child at gridx 2 with gridwidth 3 covers columns 2 to 4, which makes the size at
            // least 5.
            size.x = Math.max(size.x, c.getGridx() + c.getGridwidth());
            size.y = Math.max(size.y, c.getGridy() + c.getGridheight());
        }
        return size;
    }

    /**
     * The cell under a drop, which getFreeCellConstraints gives while it is free; null for none.
     */
    public void setDropCell(Point dropCell) {
        this.dropCell = dropCell;
    }

    /**
     * Inserts colsCount columns at sCol and rowsCount rows at sRow: children at or after them move
     * on, children spanning them widen.
     */
    public void addColsRows(int colsCount, int sCol, int rowsCount, int sRow) {
        for (WComponent child : getContainer().getChildren()) {
            WGridConstraints c = (WGridConstraints) getContainer().getChildConstraints(child);
            // Example with sCol 2 and colsCount 1: a child at x 2 moves to 3, and a child at x 1
            // with width 2 widens to 3. A child at x 0 with width 1 is left alone.
            if (c.getGridx() >= sCol) {
                c.setGridx(c.getGridx() + colsCount);
            } else if (c.getGridx() + c.getGridwidth() > sCol) {
                c.setGridwidth(c.getGridwidth() + colsCount);
            }
            if (c.getGridy() >= sRow) {
                c.setGridy(c.getGridy() + rowsCount);
            } else if (c.getGridy() + c.getGridheight() > sRow) {
                c.setGridheight(c.getGridheight() + rowsCount);
            }
        }
    }

    /**
     * Drops the columns and rows that no child covers.
     */
    @Override
    public void cleanContainer() {
        List<WComponent> children = getContainer().getChildren();
        Point size = gridSize();
        // Columns are checked from the highest down, so removing one only moves columns that were
        // already checked. For example, children in columns 0 and 2 leave column 1 empty, and the
        // child in column 2 moves to 1.
        for (int x = size.x - 1; x >= 0; x--) {
            if (!covered(children, x, true)) {
                shift(children, x, true);
            }
        }
        // Rows are handled the same way, after the columns, using the size taken before any shift.
        for (int y = size.y - 1; y >= 0; y--) {
            if (!covered(children, y, false)) {
                shift(children, y, false);
            }
        }
    }

    private boolean covered(List<WComponent> children, int index, boolean column) {
        for (WComponent child : children) {
            WGridConstraints c = (WGridConstraints) getContainer().getChildConstraints(child);
            int start = column ? c.getGridx() : c.getGridy();
            int span = column ? c.getGridwidth() : c.getGridheight();
            // The covered range is start up to but not including start plus span.
            if (index >= start && index < start + span) {
                return true;
            }
        }
        return false;
    }

    private void shift(List<WComponent> children, int index, boolean column) {
        for (WComponent child : children) {
            WGridConstraints c = (WGridConstraints) getContainer().getChildConstraints(child);
            // No child spans the uncovered index, so moving the start of every child after it
            // closes the gap without changing any span.
            if (column && c.getGridx() > index) {
                c.setGridx(c.getGridx() - 1);
            } else if (!column && c.getGridy() > index) {
                c.setGridy(c.getGridy() - 1);
            }
        }
    }

    @Override
    public WConstraints getChildDefaultConstraints(String key, Object hint) {
        // The hint is ignored; only the kind and the free-cell search decide the result.
        return getFreeCellConstraints(key);
    }
}
