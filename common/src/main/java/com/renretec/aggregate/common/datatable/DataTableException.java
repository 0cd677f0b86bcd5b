package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextException;

/**
 * A data table could not be decoded, converted or validated.
 */
public class DataTableException extends ContextException
{
    public DataTableException(String message)
    {
        super(message);
    }

    public DataTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
