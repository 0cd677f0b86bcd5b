package com.renretec.aggregate.common.context;

/**
 * Who makes a call (passed along to contexts; null means an internal caller).
 */
public interface CallerController
{
    /** Kind of caller, e.g. "web". */
    String getType();
}
