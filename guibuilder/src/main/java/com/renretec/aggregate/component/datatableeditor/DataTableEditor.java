/*
 * Shows the binding provider's current DataTable in a JTable. Every table-model call reads the
 * table anew through getTable(), so the view keeps no copy of the data. Edits go straight into the
 * record, and tableChanged is then called. The constructor sets up the model in a fixed order:
 * table, reinit, read-only flag, this object as binding support, and only then initBindings.
 * Values written by bindings through writeReference trigger a full refresh of the view on the
 * Swing event thread.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.component.datatableeditor.AbstractDataTableEditorBindingProvider;
import com.renretec.aggregate.common.component.datatableeditor.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Shows a data table, one row per record and one column per field, and edits its values in place
 * unless read-only. The table's bindings run while it is shown: a field is editable while enabled,
 * and chosen from its choices when it has some.
 */
public class DataTableEditor extends AbstractDataTableEditorBindingProvider
{
  private final AbstractTableModel tableModel = new AbstractTableModel()
  {
    @Override
    public int getRowCount()
    {
      return getTable().getRecordCount();
    }

    @Override
    public int getColumnCount()
    {
      return getTable().getFieldCount();
    }

    @Override
    public String getColumnName(int column)
    {
      // getValueAt and format look fields up by the name returned here. Column i is therefore the
      // i-th field of the table's format, found by that field's name in each record.
      return getTable().getFormat().getField(column).getName();
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      return getTable().getRecord(row).getValue(getColumnName(column));
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
      // A cell is editable only if both the whole editor and the field in that row's record are
      // writable. For example, an editor built with readOnly true refuses every cell, whatever the
      // fields say.
      return !getModel().isReadOnly() && !format(row, column).isReadonly();
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
      // A String, such as text typed into the default editor, is parsed by the field's own format.
      // Any other value, such as a key chosen in a combo box, is stored unchanged.
      getTable().getRecord(row).setValue(getColumnName(column), value instanceof String ? format(row, column).valueFromString((String) value) : value);
      tableChanged();
    }
  };

  private final JScrollPane component;

  public DataTableEditor(Window owner, DataTable table, boolean readOnly)
  {
    super(new DataTableEditorModel());
    getModel().changeTable(table);
    getModel().reinit();
    getModel().setReadOnly(readOnly);
    // This object becomes the binding support before initBindings runs, so binding writes go
    // through the writeReference override below.
    getModel().setBindingSupport(this);
    getModel().initBindings();
    component = new JScrollPane(new JTable(tableModel)
    {
      @Override
      public TableCellEditor getCellEditor(int row, int column)
      {
        FieldFormat ff = format(row, column);
        // Each call builds a new combo box listing the keys of the field's selection values. The
        // chosen key reaches setValueAt as it is; fields without choices get the table's usual
        // editor.
        return ff.hasSelectionValues() ? new DefaultCellEditor(new JComboBox<>(ff.getSelectionValues().keySet().toArray())) : super.getCellEditor(row, column);
      }
    });
  }

  private FieldFormat format(int row, int column)
  {
    return getTable().getRecord(row).getFormat(tableModel.getColumnName(column));
  }

  @Override
  public void writeReference(String target, int row, Object value)
  {
    super.writeReference(target, row, value);
    // The refresh is queued with invokeLater, so fireTableDataChanged runs on the Swing event
    // thread whichever thread the binding writes from.
    SwingUtilities.invokeLater(tableModel::fireTableDataChanged);
  }

  public JComponent getComponent()
  {
    return component;
  }

  public DataTable getDataTable()
  {
    return getTable();
  }
}
