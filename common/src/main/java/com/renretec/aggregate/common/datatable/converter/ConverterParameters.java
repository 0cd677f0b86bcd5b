package com.renretec.aggregate.common.datatable.converter;

/**
 * Settings of a converter: the name of the field it converts.
 */
public class ConverterParameters {

    private final String name;

    public ConverterParameters(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
