package com.renretec.aggregate.common.datatable.converter;

/**
 * Settings of a converter of a single-field value: the field name and type letter.
 */
public class PrimitiveClassConverterParameters extends ConverterParameters {

    private final char type;

    public PrimitiveClassConverterParameters(String name, char type) {
        super(name);
        this.type = type;
    }

    public char getType() {
        return type;
    }
}
