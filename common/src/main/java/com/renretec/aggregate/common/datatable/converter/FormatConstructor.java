package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import org.apache.commons.beanutils.PropertyUtils;

public class FormatConstructor {

    /**
     * Stops at Object, so every inherited property except those of Object is included.
     */
    public static TableFormat constructFormat(Class clazz, Object bean, boolean includeReadOnlyProperties) throws AggreGateConversionException {
        return constructFormat(clazz, bean, includeReadOnlyProperties, Object.class);
    }

    public static TableFormat constructFormat(Class type, Object bean, boolean includeReadOnlyProperties, Class stopClass) throws AggreGateConversionException {
        // Exactly one record holding a single field named "value".
        TableFormat format = new TableFormat(1, 1);
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(type, "value",
                bean, includeReadOnlyProperties, stopClass);
        converter.addFieldFormatTo(format, new LinkedHashSet<Class>());

        FieldFormat ff = format.getField(0);
        // Predefined converters wrap their format in a 'T' field; the inner format is returned
        // instead of the wrapper.
        if ((converter instanceof PredefinedFieldConverter) && (ff.getType() == 'T'))
            return ((DataTable) (ff.getDefaultValue())).getFormat();

        else
            return format;

    }

    public static FieldFormat constructFieldFormat(Class clazz, Object bean, boolean includeReadOnlyProperties) throws AggreGateConversionException {
        FieldFormat ff = null;
        TableFormat tf = constructFormat(clazz, bean, includeReadOnlyProperties);
        // A single field is returned as is, several are wrapped in a 'T' field named "value", and
        // zero fields give null.
        if (tf.getFieldCount() == 1)
            ff = tf.getField(0);
        else if (tf.getFieldCount() > 1) {
            ff = FieldFormat.create("value", 'T');
            ff.setDefault(new SimpleDataTable(tf));
        }

        return ff;
    }

    /**
     * Returns getter of the specified property.
     * 
     * @param bean object to operate upon
     * @param property property name
     * @return getter method for the property, or null if the bean is null or has no such property
     * @throws IntrospectionException if error occurred when introspecting bean descriptor
     * @throws IllegalAccessException if the underlying method is inaccessible.
     * @throws InvocationTargetException if the underlying method throws an exception
     * @throws NoSuchMethodException
     */
    public static Method getGetter(Object bean, String property) throws IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A null bean, an unknown property or a property without a getter all give null.
        if (bean == null)
            return null;
        PropertyDescriptor pd;
        pd = PropertyUtils.getPropertyDescriptor(bean, property);

        return (pd != null) ? pd.getReadMethod() : null;

    }

    public static Method getSetter(Object bean, String property) throws IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A null bean, an unknown property or a property without a setter all give null.
        if (bean == null)
            return null;
        PropertyDescriptor pd;
        pd = PropertyUtils.getPropertyDescriptor(bean, property);

        return (pd != null) ? pd.getWriteMethod() : null;

    }
}
