package com.renretec.aggregate.component.propertieseditor;

import com.jidesoft.docking.DockableHolder;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.UserSettings;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Level;

/**
 * Shows the properties of the model's context: one row per field of each readable variable (its
 * first record), named "variable.field". With slave contexts only the variables that every slave
 * has are shown, with the main context's values. An edit is written at once to the main context
 * and every slave, and then the change listener is told; a value the context refuses is shown as
 * an error and the old value stays.
 */
public class PropertiesEditor extends JPanel
{
  private final PropertiesEditorModel model = new PropertiesEditorModel();
  private final boolean readOnly;
  private final List<String[]> rows = new ArrayList<>();
  private final AbstractTableModel tableModel = new PropertiesTableModel();
  private final JTable table = new JTable(tableModel);
  private ChangeListener changeListener;

  /**
   * The holder, settings and the flags after readOnly are for the docking window and toolbars,
   * which this editor does not have.
   */
  public PropertiesEditor(DockableHolder holder, Context context, List<Context> slaves, UserSettings settings, boolean readOnly, boolean showToolbar,
      boolean showHelp, boolean showStatus, String name)
  {
    super(new BorderLayout());
    this.readOnly = readOnly;
    model.setContext(context);
    model.setSlaves(slaves);
    setName(name);
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  public PropertiesEditorModel getModel()
  {
    return model;
  }

  public void run()
  {
    load();
  }

  /**
   * Reads the properties of the model's context again.
   */
  public void load()
  {
    if (table.isEditing())
    {
      table.getCellEditor().cancelCellEditing();
    }
    rows.clear();
    if (model.getContext() instanceof AbstractContext)
    {
      for (VariableDefinition def : ((AbstractContext) model.getContext()).getVariableDefinitions())
      {
        if (def.isReadable() && sharedBySlaves(def.getName()))
        {
          for (FieldFormat ff : def.getFormat())
          {
            rows.add(new String[] { def.getName(), ff.getName() });
          }
        }
      }
    }
    tableModel.fireTableDataChanged();
  }

  private boolean sharedBySlaves(String variable)
  {
    for (Context slave : model.getSlaves())
    {
      if (slave.getVariableDefinition(variable) == null)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * An edit in progress is ended and kept.
   */
  public boolean canShutdown()
  {
    return !table.isEditing() || table.getCellEditor().stopCellEditing();
  }

  public void shutdown()
  {
    changeListener = null;
  }

  /**
   * Told after each edit that was written.
   */
  public void setChangeListener(ChangeListener changeListener)
  {
    this.changeListener = changeListener;
  }

  private void write(String variable, String field, Object value)
  {
    List<Context> targets = new ArrayList<>();
    targets.add(model.getContext());
    targets.addAll(model.getSlaves());
    try
    {
      for (Context ctx : targets)
      {
        DataTable t = ctx.getVariable(variable);
        t.rec().setValue(field, value);
        ctx.setVariable(variable, null, t);
      }
    }
    catch (ContextException | RuntimeException ex)
    {
      ClientUtils.showError(null, Level.WARN, variable, ex.getMessage(), ex);
    }
    if (changeListener != null)
    {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  private class PropertiesTableModel extends AbstractTableModel
  {
    @Override
    public int getRowCount()
    {
      return rows.size();
    }

    @Override
    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public String getColumnName(int column)
    {
      return Pres.get().getString(column == 0 ? "gbProperty" : "gbValue");
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      String[] r = rows.get(row);
      if (column == 0)
      {
        return r[0].equals(r[1]) ? r[0] : r[0] + "." + r[1];
      }
      try
      {
        return model.getContext().getVariable(r[0]).rec().getValue(r[1]);
      }
      catch (ContextException ex)
      {
        return null;
      }
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
      return column == 1 && !readOnly && model.getContext().getVariableDefinition(rows.get(row)[0]).isWritable();
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
      write(rows.get(row)[0], rows.get(row)[1], value);
      fireTableRowsUpdated(row, row);
    }
  }
}
