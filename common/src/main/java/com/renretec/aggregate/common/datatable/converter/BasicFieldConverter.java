/*
 * Keeps a converter's parameters for its subclasses and sends the two-argument setFieldInFrom to
 * the three-argument form with a null BeanInfo, so subclasses implement only that one.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * Base of the converters built from {@link ConverterParameters}.
 */
public abstract class BasicFieldConverter implements AggreGateFieldConverter {

    private final ConverterParameters parameters;

    public BasicFieldConverter(ConverterParameters parameters) {
        this.parameters = parameters;
    }

    protected ConverterParameters getParameters() {
        return parameters;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException {
        // A null BeanInfo means no properties are supplied by the caller.
        setFieldInFrom(resultRecord, object, null);
    }
}
