package com.renretec.aggregate.common.datatable.converter;

/**
 * Stands for a read-only property when read-only properties are not included: not converted.
 */
public class UnwriteableProperty extends UndefinedPropertyConverter {

    public UnwriteableProperty(String name) {
        super(name);
    }
}
