package com.renretec.aggregate.common.datatable;

public class DataTableReplication
{
    /**
     * Copies values from one table into another, record by record: each field of the target that
     * the source has under the same name and type takes the source's value. Records the target
     * lacks are added while its format allows more; extra target records keep their values.
     */
    public static void copy(DataTable from, DataTable to)
    {
        for (int i = 0; i < from.getRecordCount(); i++)
        {
            if (i >= to.getRecordCount())
            {
                if (to.getRecordCount() >= to.getFormat().getMaxRecords())
                {
                    return;
                }
                to.addRecord();
            }
            DataRecord source = from.getRecord(i);
            DataRecord target = to.getRecord(i);
            for (FieldFormat ff : to.getFormat())
            {
                if (source.hasField(ff.getName()) && source.getFormat(ff.getName()).getType() == ff.getType())
                {
                    target.setValue(ff.getName(), source.getValue(ff.getName()));
                }
            }
        }
    }
}
