package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.util.LinkedHashSet;

/**
 * Stands for a property that is not converted (here: its type is unknown): it adds no field, writes
 * nothing and reads null. The owner neither reads nor sets such a property.
 */
public class UndefinedPropertyConverter implements AggreGateFieldConverter {

    /**
     * @param name the property's name (kept by no one: the placeholder's class is what counts)
     */
    public UndefinedPropertyConverter(String name) {
    }

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) {
        return null;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object) {
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) {
    }

    @Override
    public Object instantiateFrom(DataRecord source) {
        return null;
    }
}
