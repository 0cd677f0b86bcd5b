/*
 * Converts one bean property into one field by delegating to the converter picked for the
 * property's declared type. createFieldFormat builds the field from the property's current value
 * in the parent bean and fills in a default when the delegate sets none. instantiateFrom and
 * setFieldInFrom pass the record straight to a fresh delegate for the same type.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;

/**
 * <p>
 * Converts the property into the field.
 * </p>
 */
public class BeanPropertyConverter extends EssentialBeanPropertyFieldConverter {

    public BeanPropertyConverter(PropertyDescriptor propertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter) {
        super(propertyDescriptor, ownerCompoundConverter);
    }

    @Override
    public FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        // Any failure while reading, including a missing getter or parent, leaves the value null
        // instead of stopping format building.
        Object propertyValue;
        try {
            propertyValue = propertyDescriptor.getReadMethod().invoke(getParentValue());
        } catch (Exception ex) {
            propertyValue = null;
        }
        FieldFormat ff;
        try {
            ff = constructFieldFormat(propertyValue, ownerClasses);
        } catch (Exception ex) {
            // If we can not construct field in the generic way
            ff = FieldFormat.create(getName(), 'T');
        }
        // A default is only derived when the delegate left none: the current value is converted to
        // the field's type. If there is no parent or the conversion gives null, the field becomes
        // nullable with a null default. Conversion errors are logged and leave the field without a
        // default.
        if (ff.getDefaultValue() == null) {
            try {
                Object converted = null;

                if (getParentValue() != null) {
                    converted = DataTableConversion.convertValueToField(ff, propertyValue, getType());
                }
                if (converted == null) {
                    ff.setNullable(true);
                }

                ff.setDefault(converted);
            } catch (Exception ex) {
                Log.CONVERTER.debug("Error processing default value for property: " + getName(), ex);
            }
        }
        return ff;
    }

    private FieldFormat constructFieldFormat(Object propertyValue, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(),
                propertyValue, getIncludeReadOnlyProperties(), getStopClass());
        TableFormat tableFormat = new TableFormat();
        converter.addFieldFormatTo(tableFormat, ownerClasses);
        // The temporary table is limited to exactly one record through getMinRecords and
        // getMaxRecords, which subclasses can override.
        tableFormat.setMinRecords(getMinRecords());
        tableFormat.setMaxRecords(getMaxRecords());
        // The delegate's field is first looked up by the property name; failing that, a format
        // with a single field yields that field whatever its name.
        FieldFormat resultFieldFormat = tableFormat.getField(getName());
        if (resultFieldFormat == null && tableFormat.getFieldCount() == 1)
            resultFieldFormat = tableFormat.getField(0);
        return resultFieldFormat;
    }

    /**
     * Instantiate the property value and set it according to the input data
     */
    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        if (!source.hasField(getName()))
            return null;

        // The delegate is created without a sample value, so only the declared type, the read-only
        // flag and the stop class choose it.
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(), null,
                getIncludeReadOnlyProperties(), getStopClass());
        return converter.instantiateFrom(source);
    }

    /**
     * Adds the field corresponding to the property. Property might be combined of several simpler properties and
     * therefore results in the compound field.
     */
    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException {
        setFieldInFrom(resultRecord, object, null);
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        if (!resultRecord.hasField(getName()))
            return;
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(), null,
                getIncludeReadOnlyProperties(), getStopClass());
        converter.setFieldInFrom(resultRecord, object, beanInfo);
    }

    /**
     * Both limits are 1, so the property maps to a single record.
     */
    protected int getMaxRecords() {
        return 1;
    }

    protected int getMinRecords() {
        return 1;
    }

}
