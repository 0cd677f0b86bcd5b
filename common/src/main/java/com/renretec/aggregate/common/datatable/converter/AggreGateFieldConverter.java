package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.util.LinkedHashSet;

/**
 * Converts one java value to and from the field (or fields) of a record that carry it.
 */
public interface AggreGateFieldConverter {

    /**
     * Adds the field(s) for the value to the format.
     * 
     * @param ownerClasses the bean classes being converted around this value, outermost first;
     *            empty at the top of a format. A class met again there is a cycle.
     * @return the added field, or null if none was added
     */
    FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException;

    /**
     * Writes the value into the record; does nothing if the record lacks the field.
     */
    void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException;

    /**
     * As {@link #setFieldInFrom(DataRecord, Object)}; a bean converter takes its properties from
     * the given BeanInfo if it is not null.
     */
    void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException;

    /**
     * Reads the value back from the record: null if the record lacks the field.
     */
    Object instantiateFrom(DataRecord source) throws AggreGateConversionException;
}
