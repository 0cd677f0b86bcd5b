package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

/**
 * Converts a value that one field holds as it is (strings, numbers, booleans, dates, colours,
 * Data, DataTable). A byte[] is written as its UTF-8 text into an 'S' field. A null value is
 * written into a nullable field only; any other field keeps its default.
 */
public class PrimitiveClassFieldConverter extends BasicFieldConverter {

    public PrimitiveClassFieldConverter(PrimitiveClassConverterParameters parameters) {
        super(parameters);
    }

    @Override
    protected PrimitiveClassConverterParameters getParameters() {
        return (PrimitiveClassConverterParameters) super.getParameters();
    }

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) {
        FieldFormat ff = FieldFormat.create(getParameters().getName(), getParameters().getType());
        resultTableFormat.addField(ff);
        return ff;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) {
        String name = getParameters().getName();
        if (!resultRecord.hasField(name) || (object == null && !resultRecord.getFormat(name).isNullable()))
            return;
        if (object instanceof byte[])
            object = new String((byte[]) object, StandardCharsets.UTF_8);
        resultRecord.setValue(name, object);
    }

    @Override
    public Object instantiateFrom(DataRecord source) {
        return source.hasField(getParameters().getName()) ? source.getValue(getParameters().getName()) : null;
    }
}
