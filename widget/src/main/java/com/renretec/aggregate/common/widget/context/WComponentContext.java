/*
 * Exposes one widget component as a context whose variables mirror its properties and, for grid
 * children, its cell constraints. The constructor defines one single-record variable per property,
 * typed from the default value's class, and two replication functions. getVariableImpl and
 * setVariableImpl read and write the live component on every access instead of caching. The parent
 * container context defines the constraints variable when it adds this child, and that variable
 * goes through the parent component's stored WGridConstraints, so the context must be attached to
 * its container parent first.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLayer;

import java.awt.Insets;
import java.util.Map;

/**
 * The context of one widget component, named after it. Each property of the component is a
 * variable of the same name: a one-record table with one field of that name (S, I or B), read from
 * and written to the component. A child of a grid container also has the variable "constraints"
 * (see WContainerContext.editAcceptedChildVariables): one record of the integer fields of
 * CONSTRAINTS_FORMAT, its cell in the parent. Functions (replication): getCopyData gives one record
 * of the component's properties; copy sets the properties the input's fields name, and returns it.
 * P is the parent context's type, C the component's.
 */
public class WComponentContext<P extends Context, C extends WComponent> extends AbstractContext {
  public static final String V_CONSTRAINTS = "constraints";
  /**
   * Shared by every component context; its fields are added once in the static block, one integer
   * field per name in CONSTRAINT_FIELDS.
   */
  public static final TableFormat CONSTRAINTS_FORMAT = new TableFormat(1, 1);

  /**
   * This order must match the positional value order of the addRecord call in getVariableImpl;
   * insets are split into four sides because a field holds one integer.
   */
  private static final String[] CONSTRAINT_FIELDS = {"gridx", "gridy", "gridwidth", "gridheight", "anchor", "fill", "insetsTop", "insetsLeft",
      "insetsBottom", "insetsRight", "weightx", "weighty", "ipadx", "ipady"};

  static {
    for (String field : CONSTRAINT_FIELDS) {
      CONSTRAINTS_FORMAT.addField(FieldFormat.create(field, 'I'));
    }
  }

  private final C component;
  private final WidgetTemplate widget;

  public WComponentContext(C component, WidgetTemplate widget) {
    super(component.getName());
    this.component = component;
    this.widget = widget;
    for (Map.Entry<String, Object> p : component.getProperties().entrySet()) {
      TableFormat format = new TableFormat(1, 1);
      // The field type follows the default value's class, so a text field's columns (default 0, an
      // Integer) becomes an integer field.
      format.addField(FieldFormat.create(p.getKey(), p.getValue().getClass()));
      addVariableDefinition(new VariableDefinition(p.getKey(), format, true, true), null);
    }
    // The fields and the values both follow getProperties' order, the kind's definition order, so
    // addRecord's positional values line up with the fields.
    addFunctionDefinition(new FunctionDefinition("getCopyData", FIFT_GET_COPY_DATA, null, (con, caller, parameters) -> {
      TableFormat format = new TableFormat(1, 1);
      for (Map.Entry<String, Object> p : component.getProperties().entrySet()) {
        format.addField(FieldFormat.create(p.getKey(), p.getValue().getClass()));
      }
      DataTable table = new DataTable(format);
      table.addRecord(component.getProperties().values().toArray());
      return table;
    }));
    // Input fields that name no property are skipped; the rest go through setProperty, so a value
    // of another type throws. The input table is returned as given.
    addFunctionDefinition(new FunctionDefinition("copy", null, null, (con, caller, parameters) -> {
      for (FieldFormat ff : parameters.getFormat()) {
        if (component.getProperties().containsKey(ff.getName())) {
          component.setProperty(ff.getName(), parameters.rec().getValue(ff.getName()));
        }
      }
      return parameters;
    }));
  }

  /**
   * The context class for the component's kind: layers, other containers, the rest.
   */
  public static WComponentContext create(WComponent component, WidgetTemplate widget) {
    // WLayer is tested first because it is also a WContainer and would otherwise get a plain
    // container context.
    if (component instanceof WLayer) {
      return new WLayeredPanelLayerContext((WLayer) component, widget);
    }
    return component instanceof WContainer ? new WContainerContext<>((WContainer) component, widget) : new WComponentContext<>(component, widget);
  }

  public C getComponent() {
    return component;
  }

  public WidgetTemplate getWidget() {
    return widget;
  }

  @Override
  @SuppressWarnings("unchecked")
  public P getParent() {
    // The cast to P is not checked at run time; the caller gets whatever parent was attached.
    return (P) super.getParent();
  }

  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller) throws ContextException {
    String name = def.getName();
    DataTable table = new DataTable(def.getFormat());
    // Values go in CONSTRAINT_FIELDS order, for example a 1x1 cell at (0,0) starts the record 0,
    // 0, 1, 1.
    if (V_CONSTRAINTS.equals(name)) {
      WGridConstraints c = gridConstraints();
      Insets i = c.getInsets();
      table.addRecord(c.getGridx(), c.getGridy(), c.getGridwidth(), c.getGridheight(), c.getAnchor(), c.getFill(), i.top, i.left, i.bottom, i.right,
          c.getWeightx(), c.getWeighty(), c.getIpadx(), c.getIpady());
    } else {
      // Reads the current property value, so a read always reflects the latest write.
      table.addRecord().setValue(name, component.getProperty(name));
    }
    return table;
  }

  @Override
  protected void setVariableImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException {
    String name = def.getName();
    DataRecord r = value.rec();
    try {
      if (V_CONSTRAINTS.equals(name)) {
        WGridConstraints c = gridConstraints();
        // Changes the same WGridConstraints object the parent container holds, so the container
        // sees the new cell without re-adding the child.
        c.setGridx(r.getInt("gridx"));
        c.setGridy(r.getInt("gridy"));
        c.setGridwidth(r.getInt("gridwidth"));
        c.setGridheight(r.getInt("gridheight"));
        c.setAnchor(r.getInt("anchor"));
        c.setFill(r.getInt("fill"));
        c.setInsets(new Insets(r.getInt("insetsTop"), r.getInt("insetsLeft"), r.getInt("insetsBottom"), r.getInt("insetsRight")));
        c.setWeightx(r.getInt("weightx"));
        c.setWeighty(r.getInt("weighty"));
        c.setIpadx(r.getInt("ipadx"));
        c.setIpady(r.getInt("ipady"));
      } else {
        // setProperty rejects null and any value whose class differs from the current value's.
        component.setProperty(name, r.getValue(name));
      }
    } catch (RuntimeException ex) {
      // Runtime errors from the component or the record become a ContextException that carries
      // this context's path and the variable name.
      throw new ContextException(getPath() + ": " + name + ": " + ex.getMessage(), ex);
    }
  }

  private WGridConstraints gridConstraints() {
    // The casts assume the parent context's component is the container holding this component in a
    // grid cell, the case in which the constraints variable is defined.
    return (WGridConstraints) ((WContainer) ((WComponentContext) getParent()).getComponent()).getChildConstraints(component);
  }
}
