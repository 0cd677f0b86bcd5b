/*
 * Builds the widget's Swing tree on each show. First it makes one ButtonGroup per declared group,
 * then it walks the component tree depth-first from the root panel, and then it attaches the root
 * Swing component to the engine's main container. The engine reads getRenderers after show to
 * evaluate bindings. It calls dispose on stop, or when show throws.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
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
 * next layer), and buttons joined to the button group their "buttonGroup" names. The renderers
 * are kept by component, in the order they are made.
 */
public abstract class AbstractSwingViewer {
  private final DefaultSwingWidgetEngine engine;
  /**
   * Filled before rendering starts, because render looks up each button's group here by its
   * "buttonGroup" name.
   */
  private final Map<String, ButtonGroup> buttonGroups = new HashMap<>();
  private final Map<WComponent, WidgetComponentRenderer> renderers = new LinkedHashMap<>();
  /**
   * Stays null until the whole tree is rendered, so a show that throws while rendering leaves
   * nothing for dispose to remove.
   */
  private JComponent rootProduction;

  protected AbstractSwingViewer(DefaultSwingWidgetEngine engine) {
    this.engine = engine;
  }

  protected abstract WidgetComponentRenderer createRenderer(WComponent component);

  protected void show() {
    WidgetTemplate widget = engine.getWidget();
    for (WComponent group : widget.getButtonGroups()) {
      buttonGroups.put(group.getName(), new ButtonGroup());
    }
    rootProduction = render(widget.getRootPanel());
    Container main = engine.getMainContainer();
    main.add(rootProduction);
    main.revalidate();
    main.repaint();
  }

  private JComponent render(WComponent component) {
    WidgetComponentRenderer renderer = createRenderer(component);
    // Stored before the children are rendered, so the map lists each parent ahead of its children.
    renderers.put(component, renderer);
    JComponent production = renderer.getProduction();
    ButtonGroup group = buttonGroups.get(component.getProperties().get("buttonGroup"));
    // A headless component has a null production, so it is never added to a group.
    if (group != null && production instanceof AbstractButton) {
      group.add((AbstractButton) production);
    }
    if (component instanceof WContainer) {
      WContainer container = (WContainer) component;
      // Counts only the children without grid constraints. For children with grid, plain and plain
      // constraints, the first gets GridBagConstraints and the other two get layers 0 and 1.
      int layer = 0;
      for (WComponent child : container.getChildren()) {
        WConstraints cs = container.getChildConstraints(child);
        production.add(render(child), cs instanceof WGridConstraints
            ? WidgetComponentRendererUtilities.convertConstraintsToGridBag((WGridConstraints) cs) : Integer.valueOf(layer++));
      }
    }
    return production;
  }

  public Map<WComponent, WidgetComponentRenderer> getRenderers() {
    return renderers;
  }

  protected void dispose() {
    if (rootProduction != null) {
      Container main = engine.getMainContainer();
      main.remove(rootProduction);
      main.revalidate();
      main.repaint();
    }
  }
}
