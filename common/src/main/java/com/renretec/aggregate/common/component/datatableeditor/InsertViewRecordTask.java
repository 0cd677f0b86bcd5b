package com.renretec.aggregate.common.component.datatableeditor;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.concurrent.Callable;

/**
 * Inserts records into the model's storage table through the storage function "storageInsert"
 * (see StorageHelper). Its answer, one row with the new "instanceId" per inserted record, is kept
 * as the result record.
 */
public class InsertViewRecordTask implements Callable<Boolean>
{
    private final DataTableEditorModel model;
    private final CallerController caller;
    private final DataTable records;
    private DataTable resultRecord;

    public InsertViewRecordTask(DataTableEditorModel model, CallerController caller, DataTable records)
    {
        this.model = model;
        this.caller = caller;
        this.records = records;
    }

    /**
     * True when the storage reported a new instance for every record.
     */
    @Override
    public Boolean call() throws Exception
    {
        resultRecord = model.getStorageContext().callFunction("storageInsert", caller, model.getStorageTable(), records);
        return resultRecord != null && resultRecord.getRecordCount() == records.getRecordCount();
    }

    public DataTable getResultRecord()
    {
        return resultRecord;
    }
}
