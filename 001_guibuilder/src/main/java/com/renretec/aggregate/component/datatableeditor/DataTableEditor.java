package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.component.datatableeditor.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTable;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Shows a data table, one row per record and one column per field, and edits its values in place
 * unless read-only.
 */
public class DataTableEditor extends JPanel
{
  private final DataTableEditorModel model = new DataTableEditorModel();

  public DataTableEditor(Window owner, final DataTable table, boolean readOnly)
  {
    super(new BorderLayout());
    model.setDataTable(table);
    model.setReadOnly(readOnly);
    add(new JScrollPane(new JTable(new AbstractTableModel()
    {
      @Override
      public int getRowCount()
      {
        return table.getRecordCount();
      }

      @Override
      public int getColumnCount()
      {
        return table.getFieldCount();
      }

      @Override
      public String getColumnName(int column)
      {
        return table.getFormat().getField(column).getName();
      }

      @Override
      public Object getValueAt(int row, int column)
      {
        return table.getRecord(row).getValue(getColumnName(column));
      }

      @Override
      public boolean isCellEditable(int row, int column)
      {
        return !model.isReadOnly();
      }

      @Override
      public void setValueAt(Object value, int row, int column)
      {
        table.getRecord(row).setValue(getColumnName(column), value);
      }
    })));
  }

  public DataTableEditorModel getModel()
  {
    return model;
  }

  public DataTable getDataTable()
  {
    return model.getDataTable();
  }
}
