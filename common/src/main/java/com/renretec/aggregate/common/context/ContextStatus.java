package com.renretec.aggregate.common.context;

/**
 * Status a context reports; codes 1 and 2 get their own model icons in the event log.
 */
public class ContextStatus
{
    private final int status;

    public ContextStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
