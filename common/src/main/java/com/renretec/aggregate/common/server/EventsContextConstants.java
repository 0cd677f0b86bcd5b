package com.renretec.aggregate.common.server;

/**
 * Codes an events context puts into the errorCode field of initHistory's result.
 */
public interface EventsContextConstants
{
    Integer ERROR_LOW_MEMORY = 1;
}
