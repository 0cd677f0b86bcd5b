/*
 * Maps an array-valued property to a single table-typed field and back. addFieldFormatTo builds
 * the element format with the converter chosen for the component type and stores it as the default
 * table of the field. setFieldInFrom later reads that default's format, so the record format must
 * come from addFieldFormatTo first. Each source element becomes one record of a nested table, and
 * instantiateFrom turns each record of that table back into one array slot.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ArrayFieldConverter extends BasicFieldConverter {

    public ArrayFieldConverter(ConverterParameters converterParameters) {
        super(converterParameters);
    }

    /**
     * The cast assumes the converter was constructed with FullParameters; any other
     * ConverterParameters subtype fails here with a ClassCastException.
     */
    @Override
    protected FullParameters getParameters() {
        return (FullParameters) super.getParameters();
    }

    /**
     * Adds array property as a table field of type 'T'. The default table of the field holds the format built by the
     * field converter of the array component type.
     */
    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        // The element converter gets the array's own name, so the inner format holds a field named
        // like the outer one. This lets each record in setFieldInFrom and instantiateFrom be
        // handled under that same name.
        AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getComponentType(), getName(),
                getParameters().getValue(), getParameters().isIncludeReadOnlyProperties(), getParameters().getStopType());
        TableFormat innerTableFormat = new TableFormat();
        converter.addFieldFormatTo(innerTableFormat, ownerClasses);
        FieldFormat wrappedField = FieldFormat.create(getName(), 'T');
        // The empty default table carries the element format, and it is the only place where
        // setFieldInFrom later finds that format.
        wrappedField.setDefault(new SimpleDataTable(innerTableFormat));
        resultTableFormat.addField(wrappedField);
        return wrappedField;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException {
        setFieldInFrom(resultRecord, object, null);
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        if (object == null) {
            Log.CONVERTER.debug("ArrayPropertyConverter >> setFieldInFrom called with null as source object");
            return;
        }
        if (!object.getClass().isArray())
            Log.CONVERTER.info("ArrayPropertyConverter >> setFieldInFrom unable to convert: object (" + object + ") is not an array");
        if (!resultRecord.hasField(getName()))
            return;

        // Lists and primitive arrays are accepted as well as object arrays; see
        // convertToObjectArray.
        Object[] array = convertToObjectArray(object);

        // Every record added below uses this format, read back from the default that
        // addFieldFormatTo set.
        TableFormat format = ((DataTable) resultRecord.getFormat(getName()).getDefaultValue()).getFormat();
        DataTable table = new SimpleDataTable(format);

        for (Object each : array) {
            DataRecord rec = table.addRecord();

            // The converter is picked per element from its runtime class, so elements of a
            // subclass are converted with their own properties; a null element takes the
            // component type's.
            AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(each == null ? getComponentType() : each.getClass(), getName(),
                    getParameters().getValue(), getParameters().isIncludeReadOnlyProperties(), getParameters().getStopType());
            if (rec.hasField(getName())) {
                converter.setFieldInFrom(rec, each, beanInfo);
                // The same table is stored again after each element, so the field ends up holding
                // all records. An empty array never reaches this line and leaves the field unset.
                resultRecord.setValue(getName(), table);
            }
        }
    }

    /**
     * For int[]{1, 2} the primitive branch reads each slot through Array.get, which boxes it,
     * giving Object[]{Integer 1, Integer 2}. A List yields its toArray result, and an object array
     * is returned as is.
     */
    private static Object[] convertToObjectArray(Object array) {
        if (List.class.isAssignableFrom(array.getClass())) {
            return ((List) array).toArray();

        }
        Class ofArray = array.getClass().getComponentType();
        if (ofArray.isPrimitive()) {
            List ar = new ArrayList();
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++)
                ar.add(Array.get(array, i));

            return ar.toArray();
        } else {
            return (Object[]) array;
        }
    }

    /**
     * Returns the field name taken from the converter parameters
     * 
     * @return property name
     */
    private String getName() {
        return getParameters().getName();
    }

    /**
     * Instantiate the array and fill it according to the input data
     */
    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        if (source == null)
            return null;
        if (!source.hasField(getName()))
            return null;
        DataTable unwrappedTable = (DataTable) source.getValue(getName());
        // The array is typed by the component class and sized by the record count, so two records
        // produce an array of length two, filled in record order.
        Object result = Array.newInstance(getComponentType(), unwrappedTable.getRecordCount());
        for (int i = 0; i < unwrappedTable.getRecordCount(); i++) {
            // Reading back always includes read-only properties and stops at Object, whatever
            // flags the parameters carry for writing.
            AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getComponentType(), getName(),
                    getParameters().getValue(), true, Object.class);
            Array.set(result, i, converter.instantiateFrom(unwrappedTable.getRecord(i)));
        }
        return result;
    }

    private Class getComponentType() {
        return getParameters().getType().getComponentType();
    }
}
