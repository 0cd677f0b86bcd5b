package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Resolves references without a schema (see Reference):
 * <ul>
 * <li>{@code {field}}: the field of the default table's current row (row 0 unless set);</li>
 * <li>{@code {context:}}: the context's path;</li>
 * <li>{@code {context:variable}}: the variable's table; {@code {context:variable$field}}: the
 * field of its first record.</li>
 * </ul>
 * Contexts are found by absolute path through the context manager (with the caller); without a
 * manager, relative to the default
 * context; "." is the default context. Anything unavailable is an EvaluationException.
 */
public class DefaultReferenceResolver implements ReferenceResolver
{
    private ContextManager contextManager;
    private Context defaultContext;
    private DataTable defaultTable;
    private int defaultRow;
    private CallerController callerController;

    @Override
    public Object resolveReference(Reference reference, EvaluationEnvironment environment) throws EvaluationException
    {
        if (reference.getContext() == null)
        {
            if (defaultTable == null || defaultRow >= defaultTable.getRecordCount())
            {
                throw new EvaluationException("No current record for " + reference);
            }
            try
            {
                return defaultTable.getRecord(defaultRow).getValue(reference.getField());
            }
            catch (IllegalArgumentException ex)
            {
                throw new EvaluationException(ex.getMessage(), ex);
            }
        }
        Context con = getContext(reference.getContext());
        if (reference.getEntity() == null)
        {
            return con.getPath();
        }
        try
        {
            DataTable value = con.getVariable(reference.getEntity(), callerController);
            if (reference.getField() == null)
            {
                return value;
            }
            if (value == null || value.getRecordCount() == 0)
            {
                throw new EvaluationException("No record in " + reference);
            }
            return value.rec().getValue(reference.getField());
        }
        catch (ContextException | IllegalArgumentException ex)
        {
            throw new EvaluationException(ex.getMessage(), ex);
        }
    }

    /** The context at the path ("." is the default context). */
    public Context getContext(String path) throws EvaluationException
    {
        Context con = null;
        if (path.equals("."))
        {
            con = defaultContext;
        }
        else if (contextManager != null)
        {
            con = contextManager.get(path, callerController);
        }
        else if (defaultContext != null)
        {
            con = defaultContext.get(path);
        }
        if (con == null)
        {
            throw new EvaluationException("Context not available: " + path);
        }
        return con;
    }

    public void setContextManager(ContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    public void setDefaultContext(Context defaultContext)
    {
        this.defaultContext = defaultContext;
    }

    public void setDefaultTable(DataTable defaultTable)
    {
        this.defaultTable = defaultTable;
    }

    /** The 0-based record of the default table that {@code {field}} reads. */
    public void setDefaultRow(int defaultRow)
    {
        this.defaultRow = defaultRow;
    }

    public CallerController getCallerController()
    {
        return callerController;
    }

    public void setCallerController(CallerController callerController)
    {
        this.callerController = callerController;
    }
}
