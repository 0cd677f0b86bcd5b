package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRendererUtilities;

import java.awt.Container;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;

/**
 * Shows an engine's widget in the engine's main container: one renderer per component (made by the
 * subclass), each child's Swing component added to its container's, in its grid cell (or as the
 * next layer), and buttons joined to the button group their "buttonGroup" names. It also builds
 * the widget's context tree: the root panel's context, holding its children's contexts (and so on
 * down) and the button groups' contexts.
 */
public abstract class AbstractSwingViewer {
  private final DefaultSwingWidgetEngine engine;
  private final Map<String, WidgetComponentRenderer> renderers = new LinkedHashMap<>();
  private final Map<String, ButtonGroup> buttonGroups = new HashMap<>();
  private final Map<String, WComponentContext> contexts = new HashMap<>();
  private JComponent rootProduction;

  protected AbstractSwingViewer(DefaultSwingWidgetEngine engine) {
    this.engine = engine;
  }

  protected abstract WidgetComponentRenderer createRenderer(WComponent component);

  /**
   * Null if the widget has no component of that name.
   */
  public WidgetComponentRenderer getComponentRenderer(String name) {
    return renderers.get(name);
  }

  /**
   * Null if the widget has no component of that name.
   */
  public WComponentContext getComponentContextByName(String name) {
    return contexts.get(name);
  }

  protected void show() {
    WidgetTemplate widget = engine.getWidget();
    for (WComponent group : widget.getButtonGroups()) {
      renderers.put(group.getName(), createRenderer(group));
      buttonGroups.put(group.getName(), new ButtonGroup());
    }
    rootProduction = render(widget.getRootPanel(), null).getProduction();
    for (WComponent group : widget.getButtonGroups()) {
      context(group, contexts.get(widget.getRootPanel().getName()));
    }
    Container main = engine.getMainContainer();
    main.add(rootProduction);
    main.revalidate();
    main.repaint();
  }

  private WComponentContext context(WComponent component, WComponentContext parent) {
    WComponentContext context = WComponentContext.create(component, engine.getWidget());
    contexts.put(component.getName(), context);
    if (parent != null) {
      parent.addChild(context);
    }
    return context;
  }

  private WidgetComponentRenderer render(WComponent component, WComponentContext parentContext) {
    WComponentContext context = context(component, parentContext);
    WidgetComponentRenderer renderer = createRenderer(component);
    renderers.put(component.getName(), renderer);
    JComponent production = renderer.getProduction();
    ButtonGroup group = buttonGroups.get(component.getProperties().get("buttonGroup"));
    if (group != null && production instanceof AbstractButton) {
      group.add((AbstractButton) production);
    }
    if (component instanceof WContainer) {
      WContainer container = (WContainer) component;
      int layer = 0;
      for (WComponent child : container.getChildren()) {
        WConstraints cs = container.getChildConstraints(child);
        production.add(render(child, context).getProduction(), cs instanceof WGridConstraints
            ? WidgetComponentRendererUtilities.convertConstraintsToGridBag((WGridConstraints) cs) : Integer.valueOf(layer++));
      }
    }
    return renderer;
  }

  protected void dispose() {
    if (rootProduction != null) {
      Container main = engine.getMainContainer();
      main.remove(rootProduction);
      main.revalidate();
      main.repaint();
    }
    renderers.clear();
    buttonGroups.clear();
    contexts.clear();
  }
}
