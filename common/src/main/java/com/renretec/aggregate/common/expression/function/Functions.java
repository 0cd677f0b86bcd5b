/*
 * Holds the group names passed as the first argument of AbstractFunction's constructor.
 */
package com.renretec.aggregate.common.expression.function;

/**
 * Groups of expression functions.
 */
public class Functions
{
    public static final String GROUP_CONTEXT_RELATED = "contextRelated";
    public static final String GROUP_SYSTEM = "system";
}
