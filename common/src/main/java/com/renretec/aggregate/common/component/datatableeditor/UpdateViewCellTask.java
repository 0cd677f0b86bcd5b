package com.renretec.aggregate.common.component.datatableeditor;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.concurrent.Callable;

/**
 * Sets one cell of a row of the model's open storage session through the storage function
 * "storageUpdate" (see StorageHelper). The value travels in a one-record table whose only field
 * has the cell's field name and type, so the storage receives it typed.
 */
public class UpdateViewCellTask implements Callable<DataTable>
{
    private final DataTableEditorModel model;
    private final CallerController caller;
    private final Integer row;
    private final String field;
    private final char type;
    private final Object value;

    /**
     * @param row 1-based row of the storage session
     */
    public UpdateViewCellTask(DataTableEditorModel model, CallerController caller, Integer row, String field, char type, Object value)
    {
        this.model = model;
        this.caller = caller;
        this.row = row;
        this.field = field;
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the storage function's answer.
     */
    @Override
    public DataTable call() throws Exception
    {
        FieldFormat ff = FieldFormat.create(field, type);
        ff.setNullable(true);
        TableFormat format = new TableFormat();
        format.addField(ff);
        DataTable cell = new SimpleDataTable(format);
        cell.addRecord().setValue(field, value);
        return model.getStorageContext().callFunction("storageUpdate", caller, model.getStorageSessionId(), row, field, cell);
    }
}
