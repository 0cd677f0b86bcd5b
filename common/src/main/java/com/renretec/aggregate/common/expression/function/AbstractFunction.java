package com.renretec.aggregate.common.expression.function;

import com.renretec.aggregate.common.expression.Function;

/**
 * A function described by its group (see Functions), a parameters footprint such as "String path"
 * and a return type name; the description is for display, which nothing here shows.
 */
public abstract class AbstractFunction implements Function
{
    public AbstractFunction(String group, String parametersFootprint, String returnValue)
    {
    }
}
