package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataTable;

import java.awt.Color;
import java.util.Date;

/**
 * Picks the converter of a java class: field value classes (String, int/Integer, long/Long,
 * boolean/Boolean, Date, DataTable, Color, Data, and byte[] as text) get one field; enums one
 * string field ({@link EnumerationTableConverter}); arrays a table ({@link ArrayFieldConverter});
 * {@link AggreGateBean}s their own format ({@link PredefinedFieldConverter}); any other class its
 * bean properties ({@link BeanPropertiesFieldConverter}).
 */
public class GenericTableConverter {

    private static final Class[] VALUE_CLASSES = { String.class, Integer.class, int.class, Long.class, long.class, Boolean.class, boolean.class,
            Date.class, DataTable.class, Color.class, Data.class, byte[].class };

    private static final String VALUE_TYPES = "SIILLBBDTCAS";

    public static AggreGateFieldConverter getFieldConverter(Class type, String field, Object sample, boolean includeReadOnlyProperties, Class stopClass)
            throws AggreGateConversionException {
        if (type == null)
            throw new AggreGateConversionException("No class given for field " + field);
        for (int i = 0; i < VALUE_CLASSES.length; i++) {
            if (VALUE_CLASSES[i].isAssignableFrom(type))
                return new PrimitiveClassFieldConverter(new PrimitiveClassConverterParameters(field, VALUE_TYPES.charAt(i)));
        }
        if (type.isPrimitive())
            throw new AggreGateConversionException("No field type for " + type + " (field " + field + ")");
        if (type.isEnum())
            return new EnumerationTableConverter(field, type);
        FullParameters parameters = new FullParameters(field, type, sample, includeReadOnlyProperties, stopClass);
        if (type.isArray())
            return new ArrayFieldConverter(parameters);
        if (AggreGateBean.class.isAssignableFrom(type))
            return new PredefinedFieldConverter(parameters);
        return new BeanPropertiesFieldConverter(parameters);
    }
}
