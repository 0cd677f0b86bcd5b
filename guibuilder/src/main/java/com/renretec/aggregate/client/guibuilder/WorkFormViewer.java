/*
 * refresh walks the template from the root panel and then its button groups, and show handles each
 * component in turn. For each one, show reuses or recreates the context and renderer, updates the
 * renderer, and re-adds the child editable components into the parent's production. Afterwards,
 * every entry whose name was not reached is pruned. The name lookups below reflect the template
 * only as of the last refresh.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.awt.dnd.DragSourceDropEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Shows the builder's template in the work form for editing, and keeps, by component name, the
 * component contexts (a tree like the template's, the button groups under the root panel) and the
 * editor renderers. Each renderer's editable component holds its production and sits in its
 * parent's production, in its grid cell (or as the next layer). Productions and editable
 * components hear the work pane's mouse listener.
 */
public class WorkFormViewer {

    /**
     * Both callbacks do nothing, and getLayoutHelper returns this one helper for every container.
     */
    private static final LayoutHelper GRID_LAYOUT_HELPER = new LayoutHelper() {
        @Override
        public void beforeDrag() {
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }
    };

    private final GUIBuilder guiBuilder;
    private final Map<String, WComponentContext> contexts = new HashMap<>();
    private final Map<String, AbstractEditorRenderer> renderers = new HashMap<>();
    /**
     * Keys are both the production and the editable component of each renderer, so a hit on either
     * one leads back to the same renderer.
     */
    private final Map<Component, AbstractEditorRenderer> corresponding = new HashMap<>();

    public WorkFormViewer(GUIBuilder guiBuilder) {
        this.guiBuilder = guiBuilder;
    }

    /**
     * Brings contexts, renderers and the form up to date with the template.
     */
    public void refresh() {
        WidgetTemplate widget = guiBuilder.getWidget();
        // Gathers the name of every component reached in this walk; anything left out is treated
        // as removed from the template.
        Set<String> shown = new HashSet<>();
        AbstractEditorRenderer root = show(widget.getRootPanel(), null, shown);
        for (WComponent group : widget.getButtonGroups()) {
            show(group, (WContainerContext) root.getComponentContext(), shown);
        }
        // An explicit iterator is used so entries can be removed while the map is being walked.
        for (Iterator<WComponentContext> it = contexts.values().iterator(); it.hasNext();) {
            WComponentContext ctx = it.next();
            if (!shown.contains(ctx.getName())) {
                // The stale context is detached from its parent context so the parent stops
                // listing it as a child.
                if (ctx.getParent() != null) {
                    ((AbstractContext) ctx.getParent()).removeChild(ctx.getName());
                }
                it.remove();
            }
        }
        // Removing keys through keySet drops the renderers of components that are gone, and
        // corresponding is then cut down to mappings whose renderer is still kept.
        renderers.keySet().retainAll(shown);
        corresponding.values().retainAll(renderers.values());
        root.getEditableComponent().revalidate();
        root.getEditableComponent().repaint();
    }

    private AbstractEditorRenderer show(WComponent c, WContainerContext parentCtx, Set<String> shown) {
        shown.add(c.getName());
        WComponentContext ctx = contexts.get(c.getName());
        // A context is reused only while it wraps the very same component object; a different
        // component now carrying the name gets a fresh context.
        if (ctx == null || ctx.getComponent() != c) {
            ctx = WComponentContext.create(c, guiBuilder.getWidget());
            contexts.put(c.getName(), ctx);
        }
        // The root panel is shown with a null parent, so its context is never attached here. A
        // component that moved to another container is detached from its old parent context and
        // added to the new one.
        if (parentCtx != null && ctx.getParent() != parentCtx) {
            if (ctx.getParent() != null) {
                ((AbstractContext) ctx.getParent()).removeChild(ctx.getName());
            }
            parentCtx.addChild(ctx);
        }
        AbstractEditorRenderer r = renderers.get(c.getName());
        // A new context always forces a new renderer, and the new renderer's editable component is
        // registered at once.
        if (r == null || r.getComponentContext() != ctx) {
            r = createRenderer(c, ctx);
            renderers.put(c.getName(), r);
            register(r.getEditableComponent(), r);
        }
        // update may build a new production. When it does, the old one's mapping is dropped and
        // the new one is registered.
        JComponent old = r.getProduction();
        r.update();
        if (r.getProduction() != old) {
            corresponding.remove(old);
            register(r.getProduction(), r);
        }
        if (c instanceof WContainer) {
            WContainer container = (WContainer) c;
            // Only children without grid constraints use up a layer number. For example, with
            // children grid, other, other, the two others get layers 0 and 1.
            int layer = 0;
            for (WComponent child : container.getChildren()) {
                // The child is shown first, so its renderer exists and is up to date before its
                // editable component is placed.
                AbstractEditorRenderer cr = show(child, (WContainerContext) ctx, shown);
                WConstraints cs = container.getChildConstraints(child);
                // Swing's add takes a component out of any previous parent first, so adding again
                // on every refresh moves the editable component instead of duplicating it.
                r.getProduction().add(cr.getEditableComponent(), cs instanceof WGridConstraints
                        ? WidgetComponentRendererUtilities.convertConstraintsToGridBag((WGridConstraints) cs) : Integer.valueOf(layer++));
            }
        }
        return r;
    }

    private AbstractEditorRenderer createRenderer(final WComponent c, WComponentContext ctx) {
        if (c instanceof WContainer) {
            return new ContainerEditorRenderer(guiBuilder, (WContainer) c, ctx);
        }
        // Non-containers get an editor whose production comes from the runtime Swing renderer,
        // wrapped in a plain EditableComponent.
        return new AbstractEditorRenderer<WComponent, JComponent, EditableComponent, EditorRendererSupport>(guiBuilder, c, ctx, new EditorRendererSupport(c)) {
            @Override
            protected EditableComponent createEditableComponent() {
                return new EditableComponent(this) {
                };
            }

            @Override
            protected JComponent createProduction() {
                return new SwingComponentRenderer(c).getProduction();
            }
        };
    }

    private void register(JComponent comp, AbstractEditorRenderer r) {
        // A null production is skipped: it is neither mapped nor given listeners.
        if (comp != null) {
            corresponding.put(comp, r);
            // The same listener instance receives both the plain mouse events and the motion
            // events.
            comp.addMouseListener(guiBuilder.getWorkPane().getSizesInsetsEditingListener());
            comp.addMouseMotionListener(guiBuilder.getWorkPane().getSizesInsetsEditingListener());
        }
    }

    /**
     * The root panel's editable component.
     */
    public JComponent getMainTemlateComponent() {
        // This needs a refresh to have run first; before that, there is no renderer under the root
        // panel's name.
        return renderers.get(guiBuilder.getWidget().getRootPanel().getName()).getEditableComponent();
    }

    public AbstractEditorRenderer getComponentRenderer(String name) {
        return renderers.get(name);
    }

    public AbstractEditorRenderer getComponentRenderer(WComponentContext ctx) {
        return ctx == null ? null : renderers.get(ctx.getName());
    }

    public WComponentContext getComponentContextByName(String name) {
        return contexts.get(name);
    }

    /**
     * The context of the container holding the component (for a button group: the root panel's);
     * null for the root panel.
     */
    public WContainerContext getParentContext(WComponentContext ctx) {
        WContainer parent = WidgetUtils.getComponentParent(ctx.getComponent(), guiBuilder.getWidget());
        // When the template finds no parent container, the parent in the context tree is used
        // instead.
        return parent != null ? (WContainerContext) contexts.get(parent.getName()) : (WContainerContext) ctx.getParent();
    }

    public List<WComponentContext> getChildComponentContexts(WContainerContext ctx) {
        List<WComponentContext> res = new ArrayList<>();
        for (WComponent child : ((WContainer) ctx.getComponent()).getChildren()) {
            // A child that no refresh has reached yet adds a null entry to the list.
            res.add(contexts.get(child.getName()));
        }
        return res;
    }

    /**
     * The renderer whose production or editable component c is; null if none.
     */
    public AbstractEditorRenderer getCorrespondingRenderer(Component c) {
        return corresponding.get(c);
    }

    public LayoutHelper getLayoutHelper(WContainer container) {
        // The container argument is not looked at.
        return GRID_LAYOUT_HELPER;
    }
}
