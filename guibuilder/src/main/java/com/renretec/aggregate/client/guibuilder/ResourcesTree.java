/*
 * A Swing tree that shows the template resources model with its root hidden, so the root's
 * children appear as the top rows. Nodes can be dragged and dropped onto other nodes.
 * getSelectedResourceNodes hands the current selection back as model nodes rather than as tree
 * paths.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.util.LinkedHashSet;

import javax.swing.DropMode;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The tree of the template's components in the resources frame, all rows expanded at first.
 */
public class ResourcesTree extends JTree {

    public ResourcesTree(TemplateResourcesTreeModel model) {
        super(model);
        setRootVisible(false);
        setShowsRootHandles(true);
        setDragEnabled(true);
        setDropMode(DropMode.ON);
        // getRowCount is read again on each pass, and expanding row i inserts that row's children
        // right after it. The loop therefore reaches and expands nested nodes at every depth.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    public TemplateResourcesTreeModel getTreeModel() {
        return (TemplateResourcesTreeModel) getModel();
    }

    /**
     * The selected nodes, in selection order.
     */
    public LinkedHashSet<TemplateResourceNode> getSelectedResourceNodes() {
        LinkedHashSet<TemplateResourceNode> nodes = new LinkedHashSet<>();
        // JTree gives null rather than an empty array when nothing is selected, so the method then
        // returns an empty set.
        TreePath[] paths = getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // The cast relies on every node of the model being a TemplateResourceNode.
                nodes.add((TemplateResourceNode) path.getLastPathComponent());
            }
        }
        return nodes;
    }
}
