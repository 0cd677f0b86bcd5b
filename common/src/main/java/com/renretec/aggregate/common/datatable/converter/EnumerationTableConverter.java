package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EnumerationTableConverter extends OneFieldTableConverter {

    private final String name;
    private final Class type;

    public EnumerationTableConverter(String fieldName, Class typeClass) {
        name = fieldName;
        type = typeClass;
    }

    @Override
    public FieldFormat createFieldFormat() {
        // Enum properties become string fields restricted to the constants' string forms, each
        // used as both key and label.
        FieldFormat ff = FieldFormat.create(getName(), 'S');
        Map<String, String> selectionValues = new HashMap<>();
        Object[] enumConstants = getType().getEnumConstants();
        for (Object each : enumConstants) {
            String enumString;
            try {
                // Constants of an enum with a value() method use its result; all others fall
                // back to toString().
                enumString = (String) ((Enum) each).getDeclaringClass().getDeclaredMethod("value").invoke(each);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
                enumString = each.toString();
            }
            selectionValues.put(enumString, enumString);
        }
        ff.setSelectionValues(selectionValues);
        return ff;
    }

    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        if (isValueMissingIn(source))
            return null;
        Class type = getType();
        Method creationMethod = null;
        try {
            // The enum must declare a static fromValue(String); the receiver passed to invoke is
            // ignored for a static method.
            creationMethod = type.getDeclaredMethod("fromValue", String.class);
            return creationMethod.invoke(type, getValueFrom(source));
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new AggreGateConversionException(ex);
        }
    }

    @Override
    public DataTable convertToDataTable(Object object, TableFormat resultTableFormat) throws AggreGateConversionException {
        // Returns null when the target format has no field with this name.
        if (!resultTableFormat.hasField(getName()))
            return null;
        DataRecord resultRecord = new DataRecord(resultTableFormat);
        setFieldInFrom(resultRecord, object);
        return resultRecord.wrap();
    }

    public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException {
        if (object == null)
            return;

        if (!resultRecord.hasField(getName()))
            return;

        // The stored value is the constant's text, which fromValue reads back.
        Object value = EnumerationPropertyConverter.toText(object);
        try {
            resultRecord.setValue(getName(), value);
        } catch (IllegalArgumentException ex) {
            // A value rejected by the record is logged and the field keeps its previous value.
            Log.CONVERTER.error(ex, ex);
        }
    }

    /**
     * Retrieves the field value from the input record. This method must be overridden in case if the name of this field
     * may differ from whole entry name {@link #getName()}
     */
    protected Object getValueFrom(DataRecord source) {
        return source.getValue(getName());
    }

    /**
     * Check if source record is missing this field.
     * 
     * @param source
     * @return {@code false} if source record has a field with this name. Otherwise returns {@code true}
     */
    private boolean isValueMissingIn(DataRecord source) {
        return !source.hasField(getName());
    }

    private Class getType() {
        return type;
    }

    @Override
    protected String getName() {
        return name;
    }
}
