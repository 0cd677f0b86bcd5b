/*
 * Puts a DataTableEditor's component in a dialog with a right-aligned OK button and, unless
 * showOnly, a Cancel button. run shows the dialog and reports how it was closed.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A dialog around a data table editor, with OK and (unless showOnly) Cancel.
 */
public class DataTableEditorDialog extends JDialog
{
  private final DataTableEditor dataTableEditor;
  /**
   * Starts at 1, so closing by Cancel or by the window's own close button reports 1; only OK sets
   * 0.
   */
  private int result = 1;

  public DataTableEditorDialog(Window owner, String title, boolean modal, boolean showOnly, DataTableEditor editor)
  {
    super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    dataTableEditor = editor;
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    ok.addActionListener(e -> close(0));
    buttons.add(ok);
    // Pressing Enter in the dialog presses OK.
    getRootPane().setDefaultButton(ok);
    if (!showOnly)
    {
      JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
      cancel.addActionListener(e -> close(1));
      buttons.add(cancel);
    }
    getContentPane().add(editor.getComponent(), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    // pack comes first so the size is known when the dialog is centred over its owner.
    setLocationRelativeTo(owner);
  }

  private void close(int result)
  {
    this.result = result;
    dispose();
  }

  public DataTableEditor getDataTableEditor()
  {
    return dataTableEditor;
  }

  /**
   * Shows the dialog; 0 when it was closed with OK.
   */
  public int run()
  {
    // For a modal dialog this blocks until the dialog closes; a modeless one returns at once with
    // the current result, which is 1 unless OK was already pressed.
    setVisible(true);
    return result;
  }

  /**
   * Shows the table read-only until closed.
   */
  public static void showData(Window owner, String title, DataTable table)
  {
    new DataTableEditorDialog(owner, title, true, true, new DataTableEditor(owner, table, true)).run();
  }
}
