package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Converts an object of a java class through its properties, each with its own converter (see
 * {@link #getConverters(BeanInfo)}): the object is one record whose fields carry the properties.
 * <p>
 * At the top of a format (no owner classes) the object's fields are added to the format itself.
 * Anywhere else (a property, an array element) the object is a 'T' field named after the converter
 * whose default is an empty table of the object's fields, and whose value holds one record. A class
 * met again among its owner classes (a cycle) fails with {@link AggreGateConversionException}.
 * <p>
 * Placeholder properties ({@link UndefinedPropertyConverter}) are neither read nor written, and a
 * null value read from a field leaves the property as the new object has it.
 */
public abstract class JavaClassFieldConverter extends BasicFieldConverter {

    public JavaClassFieldConverter(ConverterParameters converterParameters) {
        super(converterParameters);
    }

    @Override
    protected FullParameters getParameters() {
        return (FullParameters) super.getParameters();
    }

    public Class getType() {
        return getParameters().getType();
    }

    public Class getStopClass() {
        return getParameters().getStopType();
    }

    public boolean getIncludeReadOnlyProperties() {
        return getParameters().isIncludeReadOnlyProperties();
    }

    /**
     * Converters of the properties, by property index.
     */
    protected abstract List<AggreGateFieldConverter> getConverters(BeanInfo beanInfo) throws AggreGateConversionException;

    protected abstract Object getPropertyAtIn(int i, Object object) throws AggreGateConversionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    protected abstract void setPropertyAtInTo(int i, Object result, Object value) throws AggreGateConversionException;

    protected abstract Object instantiateDestinationObject() throws AggreGateConversionException;

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        TableFormat own = createTableFormat(ownerClasses);
        if (ownerClasses.isEmpty()) {
            for (FieldFormat ff : own)
                resultTableFormat.addField(ff);
            return null;
        }
        FieldFormat ff = FieldFormat.create(getParameters().getName(), 'T');
        ff.setDefault(new SimpleDataTable(own));
        resultTableFormat.addField(ff);
        return ff;
    }

    /**
     * The format of the object's record: one field (or none) per property.
     */
    protected TableFormat createTableFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        if (ownerClasses.contains(getType()))
            throw new AggreGateConversionException("Cyclic reference to " + getType().getName());
        LinkedHashSet<Class> owners = new LinkedHashSet<Class>(ownerClasses);
        owners.add(getType());
        TableFormat format = new TableFormat();
        for (AggreGateFieldConverter converter : getConverters(null))
            converter.addFieldFormatTo(format, owners);
        return format;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        String name = getParameters().getName();
        if (object == null || !resultRecord.hasField(name))
            return;
        DataTable table = new SimpleDataTable(((DataTable) resultRecord.getFormat(name).getDefaultValue()).getFormat());
        setFieldsInFrom(table.addRecord(), object, beanInfo);
        resultRecord.setValue(name, table);
    }

    /**
     * Writes the object's properties into the fields of the same names of the record.
     */
    public void setFieldsInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        List<AggreGateFieldConverter> converters = getConverters(beanInfo);
        for (int i = 0; i < converters.size(); i++) {
            if (converters.get(i) instanceof UndefinedPropertyConverter)
                continue;
            try {
                converters.get(i).setFieldInFrom(resultRecord, getPropertyAtIn(i, object));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                throw new AggreGateConversionException(ex);
            }
        }
    }

    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        DataTable table = source.getDataTable(getParameters().getName());
        return (table == null || table.getRecordCount() == 0) ? null : setPropertiesFrom(table.rec(), null);
    }

    /**
     * Sets the properties of the result (a new object if it is null) from the fields of the same
     * names of the record.
     * 
     * @return the result
     */
    public Object setPropertiesFrom(DataRecord source, Object result) throws AggreGateConversionException {
        if (result == null)
            result = instantiateDestinationObject();
        List<AggreGateFieldConverter> converters = getConverters(null);
        for (int i = 0; i < converters.size(); i++) {
            if (converters.get(i) instanceof UndefinedPropertyConverter)
                continue;
            Object value = converters.get(i).instantiateFrom(source);
            if (value != null)
                setPropertyAtInTo(i, result, value);
        }
        return result;
    }
}
