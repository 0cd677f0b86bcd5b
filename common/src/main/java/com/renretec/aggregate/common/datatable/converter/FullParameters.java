package com.renretec.aggregate.common.datatable.converter;

/**
 * Settings of a converter of a java class: the class, a sample value (whose property values become
 * field defaults; may be null), whether read-only properties are converted and the class at which
 * introspection stops (its properties and those of its superclasses are left out).
 */
public class FullParameters extends ConverterParameters {

    private final Class type;
    private final Object value;
    private final boolean includeReadOnlyProperties;
    private final Class stopType;

    public FullParameters(String name, Class type, Object value, boolean includeReadOnlyProperties, Class stopType) {
        super(name);
        this.type = type;
        this.value = value;
        this.includeReadOnlyProperties = includeReadOnlyProperties;
        this.stopType = stopType;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isIncludeReadOnlyProperties() {
        return includeReadOnlyProperties;
    }

    public Class getStopType() {
        return stopType;
    }
}
