package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Converts an enum property into the 'S' field of {@link EnumerationTableConverter}, whose
 * selection values are the constants' texts. A constant's text is the result of the enum's
 * value() method where it declares one, else its name(); a text is turned back through the
 * enum's static fromValue(String) where declared, else valueOf.
 */
public class EnumerationPropertyConverter extends BeanPropertyConverter {

    public EnumerationPropertyConverter(PropertyDescriptor propertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter) {
        super(propertyDescriptor, ownerCompoundConverter);
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) {
        if (object != null && resultRecord.hasField(getName()))
            resultRecord.setValue(getName(), toText(object));
    }

    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        Object text = source.hasField(getName()) ? source.getValue(getName()) : null;
        return text == null ? null : fromText(getType(), text.toString());
    }

    public static String toText(Object constant) {
        try {
            return (String) ((Enum) constant).getDeclaringClass().getDeclaredMethod("value").invoke(constant);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return ((Enum) constant).name();
        }
    }

    private static Object fromText(Class type, String text) throws AggreGateConversionException {
        try {
            return type.getDeclaredMethod("fromValue", String.class).invoke(null, text);
        } catch (NoSuchMethodException ex) {
            try {
                return Enum.valueOf(type, text);
            } catch (IllegalArgumentException e) {
                throw new AggreGateConversionException(e);
            }
        } catch (ReflectiveOperationException ex) {
            throw new AggreGateConversionException(ex);
        }
    }
}
