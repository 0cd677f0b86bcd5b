/*
 * Renders one container of the template and picks both of its halves from the container's layout.
 * The editable component and the production each read getComponent().getLayout(), so both follow
 * the same layout value. update in the base class creates the production only when none exists yet
 * or the properties changed; for a container it otherwise only empties it, so the border and
 * layout set here stay.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.OverlayLayout;

/**
 * The renderer of a container: a grid container is a PanelWithPaintHelper with a GridBagLayout, a
 * layered one a JLayeredPane whose layers cover it. Both have a thin border in the work form.
 */
public class ContainerEditorRenderer extends AbstractEditorRenderer<WContainer, JComponent, AbstractContainerEditableComponent, EditorRendererSupport> {

    public ContainerEditorRenderer(GUIBuilder guiBuilder, WContainer component, WComponentContext componentContext) {
        // The support is built on this same container, so an entity dropped onto it can bind only
        // this container's own "text" property, and only if the container has one.
        super(guiBuilder, component, componentContext, new EditorRendererSupport(component));
    }

    @Override
    protected AbstractContainerEditableComponent createEditableComponent() {
        // This runs inside the base constructor, after the component field is stored, so
        // getComponent() already works here. Any other field a subclass adds would not be set yet.
        return getComponent().getLayout() == WContainer.LAYOUT_GRID ? new ContainerGridEditableComponent(this) : new ContainerEditableComponent(this);
    }

    @Override
    protected JComponent createProduction() {
        JComponent p;
        if (getComponent().getLayout() == WContainer.LAYOUT_GRID) {
            p = new PanelWithPaintHelper();
        } else {
            p = new JLayeredPane();
            // OverlayLayout is tied to the container it lays out, so it can only be made once p
            // exists. It stacks the layers over one another at the panel's size.
            p.setLayout(new OverlayLayout(p));
        }
        p.setName(getComponent().getName());
        p.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        return p;
    }
}
