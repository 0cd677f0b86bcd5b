package com.renretec.aggregate.common.client;

import com.renretec.aggregate.common.datatable.DataTable;

public interface DataTableEditorHelper
{
    /**
     * A table shown in an editor, whose cells are changed through setValue (row 0-based) so the
     * editor sees each change.
     */
    interface DTEValueStorage
    {
        DataTable getDataTable();

        void setValue(int row, String field, Object value);
    }
}
