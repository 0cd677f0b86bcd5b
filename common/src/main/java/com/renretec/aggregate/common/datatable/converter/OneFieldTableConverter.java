package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.util.LinkedHashSet;

/**
 * Base of converters whose value is one field named {@link #getName()}.
 */
public abstract class OneFieldTableConverter implements AggreGateFieldConverter {

    public abstract FieldFormat createFieldFormat();

    /**
     * A one-record table in the given format holding the value, or null if the format lacks the
     * field.
     */
    public abstract DataTable convertToDataTable(Object object, TableFormat resultTableFormat) throws AggreGateConversionException;

    protected abstract String getName();

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) {
        FieldFormat ff = createFieldFormat();
        resultTableFormat.addField(ff);
        return ff;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        setFieldInFrom(resultRecord, object);
    }
}
