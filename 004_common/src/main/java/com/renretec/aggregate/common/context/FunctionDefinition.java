package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A function of a context: its name, input and output formats (either may be null) and the code
 * that runs it.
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
    private final TableFormat outputFormat;
    private final Implementation implementation;

    public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, Implementation implementation)
    {
        this.name = name;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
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

    public TableFormat getOutputFormat()
    {
        return outputFormat;
    }

    public Implementation getImplementation()
    {
        return implementation;
    }
}
