package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * The context of a container. Its child contexts are those of its children; each child added
 * gets the variables this container defines for its children (editAcceptedChildVariables).
 */
public class WContainerContext<P extends Context, C extends WContainer> extends WComponentContext<P, C> {

  public WContainerContext(C component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  public void addChild(AbstractContext child) {
    super.addChild(child);
    if (child instanceof WComponentContext) {
      editAcceptedChildVariables((WComponentContext) child);
    }
  }

  /**
   * Gives child the variable "constraints" when it sits in a grid cell of this container.
   */
  public void editAcceptedChildVariables(WComponentContext child) {
    if (getComponent().getChildConstraints(child.getComponent()) instanceof WGridConstraints) {
      child.addVariableDefinition(new VariableDefinition(V_CONSTRAINTS, CONSTRAINTS_FORMAT, true, true), null);
    }
  }
}
