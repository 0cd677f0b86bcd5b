package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

/**
 * A boolean expression (see Evaluator) that a table passes or not. It is evaluated with each record
 * in turn as the current row of the default table ({@code {field}}); a table without records is
 * evaluated once with no current row. A null or blank expression passes every table; an expression
 * that fails to parse or evaluate passes none.
 */
public class DataTableFilter
{
    private final String expression;

    public DataTableFilter(String expression)
    {
        this.expression = expression;
    }

    /**
     * @param allRecords false: the table passes when some record passes; true: when every record does
     */
    public boolean pass(DataTable table, EvaluationEnvironment environment, CallerController caller, ContextManager contextManager, Context defaultContext, boolean allRecords)
    {
        if (expression == null || expression.trim().isEmpty())
        {
            return true;
        }
        Evaluator evaluator = new Evaluator(contextManager, defaultContext, table, caller);
        Expression exp = new Expression(expression);
        try
        {
            if (table == null || table.getRecordCount() == 0)
            {
                return evaluator.evaluateToBoolean(exp, environment);
            }
            for (int i = 0; i < table.getRecordCount(); i++)
            {
                evaluator.getDefaultResolver().setDefaultRow(i);
                if (evaluator.evaluateToBoolean(exp, environment) != allRecords)
                {
                    return !allRecords;
                }
            }
            return allRecords;
        }
        catch (Exception ex)
        {
            Log.DATATABLE.debug("Filter expression failed: " + expression, ex);
            return false;
        }
    }
}
