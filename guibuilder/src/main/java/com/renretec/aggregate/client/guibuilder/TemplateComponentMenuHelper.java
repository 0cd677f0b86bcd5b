package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.awt.Point;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup menu of the selected components: show their properties, select the first one's parent.
 */
public class TemplateComponentMenuHelper {

    /**
     * Null when nothing is selected. screen is where the menu was asked for.
     */
    public static JPopupMenu getPopupMenu(Set<TemplateResourceNode> nodes, final GUIBuilder guiBuilder, Point screen) {
        if (nodes.isEmpty()) {
            return null;
        }
        JPopupMenu menu = new JPopupMenu();
        JMenuItem properties = new JMenuItem(Pres.get().getString("gbProperties"));
        properties.addActionListener(e -> guiBuilder.getDockableHolder().getDockingManager().showFrame("properties", true));
        menu.add(properties);
        final TemplateResourceNode parent = nodes.iterator().next().getParent();
        if (parent != null && guiBuilder.getComponentRenderer(parent.getID()) != null) {
            JMenuItem selectParent = new JMenuItem(Pres.get().getString("gbSelectParent"));
            selectParent.addActionListener(e -> guiBuilder.setSelectedResourceID(parent.getID(), false, true, true));
            menu.add(selectParent);
        }
        return menu;
    }
}
