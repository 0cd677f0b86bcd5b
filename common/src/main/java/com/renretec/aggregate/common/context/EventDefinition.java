/*
 * Immutable holder whose three values are set once by the constructor and only read back
 * afterwards; nothing is checked, so any of them may be null.
 */
package com.renretec.aggregate.common.context;

/**
 * An event a context can fire: its name, description and icon.
 */
public class EventDefinition
{
    private final String name;
    private final String description;
    private final String iconId;

    public EventDefinition(String name, String description, String iconId)
    {
        this.name = name;
        this.description = description;
        this.iconId = iconId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getIconId()
    {
        return iconId;
    }
}
