package com.renretec.aggregate.common.context;

/**
 * A caller controller holding the host's caller data and a type.
 */
public class DefaultCallerController implements CallerController
{
    private final CallerData callerData;
    private String type;

    public DefaultCallerController(CallerData callerData)
    {
        this.callerData = callerData;
    }

    public CallerData getCallerData()
    {
        return callerData;
    }

    @Override
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
