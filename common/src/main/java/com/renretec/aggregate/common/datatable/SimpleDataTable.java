package com.renretec.aggregate.common.datatable;

/**
 * The same table as {@link DataTable}, under the name most callers construct.
 */
public class SimpleDataTable extends DataTable
{
    public SimpleDataTable()
    {
        super();
    }

    public SimpleDataTable(TableFormat format)
    {
        super(format);
    }

    public SimpleDataTable(String encoded) throws DataTableException
    {
        super(encoded);
    }
}
