package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Evaluator;

public class DataTableUtils
{
    /**
     * An evaluator whose default table is the table (its first record for {@code {field}}), with no
     * caller until one is set on its default resolver.
     */
    public static Evaluator createEvaluator(DataTable table, ContextManager contextManager, Context defaultContext)
    {
        return new Evaluator(contextManager, defaultContext, table, null);
    }
}
