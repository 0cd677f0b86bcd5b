package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

/**
 * Rules for dropping a component into a cell of a grid container.
 */
public class GridContainerCellTransferHandler {

    /**
     * A component cannot be dropped onto itself or into one of its own descendants.
     */
    public static boolean canImportElement(WComponentContext imported, WComponentContext target, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder) {
        if (sourceGuiBuilder != targetGuiBuilder) {
            return true;
        }
        for (WComponentContext c = target; c != null; c = getParentContext(c, targetGuiBuilder)) {
            if (c == imported) {
                return false;
            }
        }
        return true;
    }

    public static WGridConstraints getGridConstraintsForContext(WComponentContext ctx, WComponentContext parent, GUIBuilder guiBuilder) {
        return (WGridConstraints) ((WContainer) parent.getComponent()).getChildConstraints(ctx.getComponent());
    }

    public static WContainerContext getParentContext(WComponentContext ctx, GUIBuilder guiBuilder) {
        return guiBuilder.getViewer().getParentContext(ctx);
    }
}
