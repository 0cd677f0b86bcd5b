package com.renretec.aggregate.common.expression.function;

import com.renretec.aggregate.common.expression.Function;

/**
 * A function with its group (see Functions), a parameters footprint such as "String path" and a
 * return type name, all for display.
 */
public abstract class AbstractFunction implements Function
{
    protected final String group;
    protected final String parametersFootprint;
    protected final String returnValue;

    public AbstractFunction(String group, String parametersFootprint, String returnValue)
    {
        this.group = group;
        this.parametersFootprint = parametersFootprint;
        this.returnValue = returnValue;
    }
}
