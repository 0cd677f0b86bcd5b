package com.renretec.aggregate.common.datatable.converter;

/**
 * Stands for a property without a getter: not converted.
 */
public class UnreadableProperty extends UndefinedPropertyConverter {

    public UnreadableProperty(String name) {
        super(name);
    }
}
