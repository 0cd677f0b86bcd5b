package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.AggreGateFieldConverter;
import com.renretec.aggregate.common.datatable.converter.EnumerationPropertyConverter;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;
import com.renretec.aggregate.common.datatable.converter.JavaClassFieldConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts java beans to and from tables through the converters of the converter package: a bean is
 * one record whose fields carry its properties of the same names (properties of Object left out).
 * Nested tables hold List properties (a record per element) and nested beans; enum properties are
 * their text (see {@link EnumerationPropertyConverter}).
 * <p>
 * Reading goes through the given format: each record is first copied field by field (by name) into
 * a record of that format, so fields the table lacks take the format's defaults. A null value
 * leaves the new bean's property as the no-argument constructor set it; a null property is
 * written as null into a nullable field, and leaves any other field at its default.
 */
public class DataTableConversion
{
    public static <T> List<T> beansFromTable(DataTable table, Class<T> beanClass, TableFormat format) throws DataTableException
    {
        return beansFromTable(table, beanClass, format, false);
    }

    /**
     * @param includeReadOnlyProperties hands read-only properties to the converters as well (the
     *            3-argument form passes false)
     */
    public static <T> List<T> beansFromTable(DataTable table, Class<T> beanClass, TableFormat format, boolean includeReadOnlyProperties) throws DataTableException
    {
        JavaClassFieldConverter converter = converter(beanClass, includeReadOnlyProperties);
        List<T> beans = new ArrayList<T>();
        try
        {
            for (DataRecord rec : table)
            {
                beans.add(beanClass.cast(converter.setPropertiesFrom(inFormat(rec, format), null)));
            }
        }
        catch (AggreGateConversionException | IllegalArgumentException ex)
        {
            throw new DataTableException(ex.getMessage(), ex);
        }
        return beans;
    }

    /**
     * The bean of the table's first record (null if the table is empty), as
     * {@link #beansFromTable(DataTable, Class, TableFormat, boolean)} reads it.
     */
    public static <T> T beanFromTable(DataTable table, Class<T> beanClass, TableFormat format, boolean includeReadOnlyProperties) throws DataTableException
    {
        List<T> beans = beansFromTable(table, beanClass, format, includeReadOnlyProperties);
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * A table in the format with one record per bean.
     */
    public static DataTable beansToTable(List<?> beans, TableFormat format) throws DataTableException
    {
        DataTable table = new SimpleDataTable(format);
        try
        {
            for (Object bean : beans)
            {
                converter(bean.getClass(), false).setFieldsInFrom(table.addRecord(), bean, null);
            }
        }
        catch (AggreGateConversionException | RuntimeException ex)
        {
            throw new DataTableException(ex.getMessage(), ex);
        }
        return table;
    }

    /**
     * The value a field of the given format holds for a java value of the given class (a nested
     * table for a bean or list, the text for an enum or byte[]), null for null.
     */
    public static Object convertValueToField(FieldFormat ff, Object value, Class type) throws AggreGateConversionException
    {
        if (value == null)
            return null;
        if (type.isEnum())
            return EnumerationPropertyConverter.toText(value);
        TableFormat format = new TableFormat();
        format.addField(ff);
        DataRecord rec = new DataRecord(format);
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(type, ff.getName(), value, false, Object.class);
        converter.setFieldInFrom(rec, value);
        return rec.getValue(ff.getName());
    }

    static JavaClassFieldConverter converter(Class beanClass, boolean includeReadOnlyProperties) throws DataTableException
    {
        try
        {
            AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(beanClass, null, null, includeReadOnlyProperties, Object.class);
            if (converter instanceof JavaClassFieldConverter)
                return (JavaClassFieldConverter) converter;
        }
        catch (AggreGateConversionException ex)
        {
            throw new DataTableException(ex.getMessage(), ex);
        }
        throw new DataTableException(beanClass.getName() + " is not a bean class");
    }

    private static DataRecord inFormat(DataRecord rec, TableFormat format)
    {
        if (rec.getFormat() == format)
            return rec;
        DataRecord copy = new DataRecord(format);
        for (FieldFormat ff : format)
        {
            if (rec.hasField(ff.getName()))
                copy.setValue(ff.getName(), rec.getValue(ff.getName()));
        }
        return copy;
    }
}
