package com.renretec.aggregate.common.action;

/**
 * An action a context offers (only its name is kept).
 */
public class ActionDefinition
{
    private final String name;

    public ActionDefinition(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
