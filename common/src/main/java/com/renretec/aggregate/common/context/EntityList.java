package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A list of entity references as a table: one record per (context, entity).
 */
public class EntityList
{
    public static final TableFormat FORMAT = new TableFormat();

    static
    {
        FORMAT.addField(FieldFormat.create("<context><S>"));
        FORMAT.addField(FieldFormat.create("<entity><S><F=N>"));
    }
}
