package com.renretec.aggregate.client.guibuilder;

import java.awt.dnd.DragSourceDropEvent;

/**
 * Told when a component of a container with this helper's layout is dragged and dropped.
 */
public interface LayoutHelper {

    void beforeDrag();

    void dragDropEnd(DragSourceDropEvent dsde);
}
