package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Picks the converter of a java class: field value classes (String, int/Integer, long/Long,
 * boolean/Boolean, Date, DataTable, Color, Data, and byte[] as text) get one field; enums one
 * string field ({@link EnumerationTableConverter}); arrays a table ({@link ArrayFieldConverter});
 * {@link AggreGateBean}s their own format ({@link PredefinedFieldConverter}); any other class its
 * bean properties ({@link BeanPropertiesFieldConverter}).
 */
public class GenericTableConverter {

    public static AggreGateFieldConverter getFieldConverter(Class type, String field, Object sample, boolean includeReadOnlyProperties, Class stopClass)
            throws AggreGateConversionException {
        char valueType = type == byte[].class ? 'S' : FieldFormat.typeOf(type);
        if (valueType != 0)
            return new PrimitiveClassFieldConverter(new PrimitiveClassConverterParameters(field, valueType));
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
