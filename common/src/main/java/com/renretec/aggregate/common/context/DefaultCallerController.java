package com.renretec.aggregate.common.context;

/**
 * A caller controller of a type, made by the host for its caller data.
 */
public class DefaultCallerController implements CallerController
{
    private String type;

    public DefaultCallerController(CallerData callerData)
    {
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
