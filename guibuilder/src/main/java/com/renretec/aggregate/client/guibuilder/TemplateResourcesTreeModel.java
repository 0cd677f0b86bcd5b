package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The template's components as a tree: under a hidden root (id ""), the root panel with its
 * children, then the "buttonGroups" node with the button groups. A node's id is its component's
 * name.
 */
public class TemplateResourcesTreeModel extends DefaultTreeModel {

    public static final String BUTTON_GROUPS = "buttonGroups";

    private final GUIBuilder guiBuilder;

    public TemplateResourcesTreeModel(GUIBuilder guiBuilder) {
        super(new TemplateResourceNode("", ""));
        this.guiBuilder = guiBuilder;
        TemplateResourceNode root = (TemplateResourceNode) getRoot();
        root.add(createNode(guiBuilder.getWidget().getRootPanel()));
        TemplateResourceNode groups = new TemplateResourceNode(BUTTON_GROUPS, BUTTON_GROUPS);
        for (WComponent group : guiBuilder.getWidget().getButtonGroups()) {
            groups.add(createNode(group));
        }
        root.add(groups);
    }

    /**
     * A node for the component, with nodes for its children.
     */
    TemplateResourceNode createNode(WComponent c) {
        TemplateResourceNode node = new TemplateResourceNode(c.getName(), c.getKey());
        if (c instanceof WContainer) {
            for (WComponent child : ((WContainer) c).getChildren()) {
                node.add(createNode(child));
            }
        }
        return node;
    }

    /**
     * A name no component of the template has: the key and the first free number.
     */
    String createName(String key) {
        int i = 1;
        while (WidgetUtils.getComponentByName(guiBuilder.getWidget(), key + i) != null) {
            i++;
        }
        return key + i;
    }

    /**
     * Adds a new component of kind key, named by createName, to the container parentId with the
     * constraints cs, shows it, and adds its node; select also selects it.
     */
    public TemplateResourceNode addNode(String parentId, String key, WConstraints cs, boolean select) {
        WComponent c = WidgetComponentFactory.get(key);
        c.setName(createName(key));
        ((WContainer) WidgetUtils.getComponentByName(guiBuilder.getWidget(), parentId)).add(c, cs);
        guiBuilder.getViewer().refresh();
        TemplateResourceNode node = createNode(c);
        TemplateResourceNode parent = searchNodeByResource(null, parentId);
        insertNodeInto(node, parent, parent.getChildCount());
        if (select) {
            guiBuilder.setSelectedResourceID(c.getName(), false, true, true);
        }
        return node;
    }

    /**
     * Moves the node childId of source under newParentId of this model; the components are moved
     * by the caller.
     */
    public void moveChildResource(String childId, String newParentId, TemplateResourcesTreeModel source) {
        TemplateResourceNode node = source.searchNodeByResource(null, childId);
        source.removeNodeFromParent(node);
        TemplateResourceNode parent = searchNodeByResource(null, newParentId);
        insertNodeInto(node, parent, parent.getChildCount());
    }

    /**
     * The first node, breadth first from start (null: the root), whose id is id; null if none.
     */
    public TemplateResourceNode searchNodeByResource(TemplateResourceNode start, String id) {
        Enumeration<TreeNode> e = (start != null ? start : (TemplateResourceNode) getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            TemplateResourceNode node = (TemplateResourceNode) e.nextElement();
            if (node.getID().equals(id)) {
                return node;
            }
        }
        return null;
    }

    public TemplateResourceNode getResourceByID(String id) {
        return searchNodeByResource(null, id);
    }

    /**
     * A node of the tree; it is its own resource.
     */
    public static class TemplateResourceNode extends DefaultMutableTreeNode {

        private final String id;
        private final String key;

        public TemplateResourceNode(String id, String key) {
            this.id = id;
            this.key = key;
        }

        public TemplateResourceNode getResource() {
            return this;
        }

        public String getID() {
            return id;
        }

        /**
         * The component's kind, or "buttonGroups".
         */
        public String getKey() {
            return key;
        }

        @Override
        public TemplateResourceNode getParent() {
            return (TemplateResourceNode) super.getParent();
        }

        @Override
        public String toString() {
            return BUTTON_GROUPS.equals(key) ? Pres.get().getString("gbButtonGroups") : id;
        }
    }
}
