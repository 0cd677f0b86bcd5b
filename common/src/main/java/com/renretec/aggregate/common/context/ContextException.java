package com.renretec.aggregate.common.context;

/**
 * Checked exception of context operations, base of the data table errors.
 */
public class ContextException extends Exception
{
    public ContextException(String message)
    {
        super(message);
    }

    public ContextException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
