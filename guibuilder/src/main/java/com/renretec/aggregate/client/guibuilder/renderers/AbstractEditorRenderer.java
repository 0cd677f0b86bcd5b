package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Shows one component of the template in the work form: the Swing component made for it (the
 * production) inside its editable component, which the work pane selects, resizes and drags. C is
 * the component's type, P the production's, E the editable component's, S the renderer support's.
 */
public abstract class AbstractEditorRenderer<C extends WComponent, P extends JComponent, E extends EditableComponent, S> implements WidgetComponentRenderer {

    private final GUIBuilder guiBuilder;
    private final C component;
    private final WComponentContext componentContext;
    private final S rendererSupport;
    private final E editableComponent;
    private P production;
    private Map<String, Object> shownProperties;

    protected AbstractEditorRenderer(GUIBuilder guiBuilder, C component, WComponentContext componentContext, S rendererSupport) {
        this.guiBuilder = guiBuilder;
        this.component = component;
        this.componentContext = componentContext;
        this.rendererSupport = rendererSupport;
        editableComponent = createEditableComponent();
    }

    protected abstract E createEditableComponent();

    /**
     * A new production showing the component's current properties; null for a headless component.
     */
    protected abstract P createProduction();

    /**
     * Brings the production up to date: a container's is emptied for its children to be added
     * again, any other is made anew when the component's properties changed. The editable
     * component is shown only while the component is visible.
     */
    public void update() {
        if (production != null && component.isContainer()) {
            production.removeAll();
        } else if (!component.getProperties().equals(shownProperties)) {
            shownProperties = new HashMap<>(component.getProperties());
            if (production != null) {
                editableComponent.remove(production);
            }
            production = createProduction();
            if (production != null) {
                production.setFocusable(false);
                production.setTransferHandler(guiBuilder.getWidgetComponentContextTransferHandler());
                editableComponent.add(production, BorderLayout.CENTER);
            }
        }
        editableComponent.setVisible(Boolean.TRUE.equals(component.getProperty("visible")));
    }

    public GUIBuilder getGuiBuilder() {
        return guiBuilder;
    }

    public E getEditableComponent() {
        return editableComponent;
    }

    @Override
    public P getProduction() {
        return production;
    }

    public C getComponent() {
        return component;
    }

    public WComponentContext getComponentContext() {
        return componentContext;
    }

    public S getRendererSupport() {
        return rendererSupport;
    }

    /**
     * null: drops of this flavor get the default handling.
     */
    public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor) {
        return null;
    }
}
