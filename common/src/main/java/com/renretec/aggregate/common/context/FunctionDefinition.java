package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A function of a context: its name, input format (null: no input) and the code that runs it. The
 * output format describes the result for the caller; nothing here reads it.
 */
public class FunctionDefinition
{
    /**
     * The body of a function, e.g. {@code (context, caller, parameters) -> result}.
     */
    public interface Implementation
    {
        DataTable execute(Context context, CallerController caller, DataTable parameters) throws ContextException;
    }

    private final String name;
    private final TableFormat inputFormat;
    private final Implementation implementation;

    public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, Implementation implementation)
    {
        this.name = name;
        this.inputFormat = inputFormat;
        this.implementation = implementation;
    }

    public String getName()
    {
        return name;
    }

    public TableFormat getInputFormat()
    {
        return inputFormat;
    }

    public Implementation getImplementation()
    {
        return implementation;
    }
}
