/*
 * Maps a List-typed bean property to a nested table field and back, handing each element to a
 * converter obtained from GenericTableConverter. createFieldFormat works out the element table
 * format and stores an empty table of it as the field's default. setFieldInFrom later takes its
 * record layout from that default, so it relies on the field having been built this way.
 * instantiateFrom walks the stored table in record order to rebuild the elements.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Converts a List property into a 'T' field with one record per element. The element class is the
 * list's type argument (Object if there is none). A bean element fills the record's fields itself
 * (see {@link JavaClassFieldConverter}); any other element is one field named after the property.
 * A read-only list is read back as an array, which the owner adds to the list its getter returns.
 */
public class ListPropertyConverter extends BeanPropertyConverter {

    public ListPropertyConverter(PropertyDescriptor propertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter) {
        super(propertyDescriptor, ownerCompoundConverter);
    }

    /**
     * Takes the first type argument of the getter's generic return type. List<String> yields
     * String.class, while a raw List, a wildcard or type-variable argument, or a missing getter
     * yields Object.class.
     */
    private Class getElementType() {
        Type type = propertyDescriptor.getReadMethod() != null ? propertyDescriptor.getReadMethod().getGenericReturnType() : null;
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class)
            return (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        return Object.class;
    }

    /**
     * Passes the property's own name, so a non-bean element's single field carries that name, and
     * reuses this property's read-only and stop-class settings.
     */
    private AggreGateFieldConverter getElementConverter(Class type) throws AggreGateConversionException {
        return GenericTableConverter.getFieldConverter(type, getName(), null, getIncludeReadOnlyProperties(), getStopClass());
    }

    @Override
    public FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        AggreGateFieldConverter converter = getElementConverter(getElementType());
        TableFormat elementFormat;
        // A bean element contributes its whole table format; any other element adds its one field
        // to a fresh format.
        if (converter instanceof JavaClassFieldConverter) {
            elementFormat = ((JavaClassFieldConverter) converter).createTableFormat(ownerClasses);
        } else {
            elementFormat = new TableFormat();
            converter.addFieldFormatTo(elementFormat, ownerClasses);
        }
        FieldFormat ff = FieldFormat.create(getName(), 'T');
        ff.setDefault(new SimpleDataTable(elementFormat));
        return ff;
    }

    @Override
    public void setFieldInFrom(DataRecord resultRecord, Object object, BeanInfo beanInfo) throws AggreGateConversionException {
        if (object == null || !resultRecord.hasField(getName()))
            return;
        // Builds the table from the format held in the field's default, so records match the
        // layout createFieldFormat produced; an empty list still stores an empty table.
        DataTable table = new SimpleDataTable(((DataTable) resultRecord.getFormat(getName()).getDefaultValue()).getFormat());
        for (Object each : (List) object) {
            DataRecord rec = table.addRecord();
            // Picks the converter by each element's runtime class, so elements of different
            // classes each convert their own way; a null element falls back to the declared
            // element type.
            AggreGateFieldConverter converter = getElementConverter(each == null ? getElementType() : each.getClass());
            if (converter instanceof JavaClassFieldConverter)
                ((JavaClassFieldConverter) converter).setFieldsInFrom(rec, each, null);
            else
                converter.setFieldInFrom(rec, each);
        }
        resultRecord.setValue(getName(), table);
    }

    @Override
    public Object instantiateFrom(DataRecord source) throws AggreGateConversionException {
        // If the record gives no table for this field, the property reads back as null rather than
        // as an empty list.
        DataTable table = source.getDataTable(getName());
        if (table == null)
            return null;
        // Reading uses only the declared element type, unlike writing, so elements come back as
        // that type whatever class wrote them.
        AggreGateFieldConverter converter = getElementConverter(getElementType());
        List<Object> result = new ArrayList<Object>();
        for (DataRecord rec : table) {
            if (converter instanceof JavaClassFieldConverter)
                result.add(((JavaClassFieldConverter) converter).setPropertiesFrom(rec, null));
            else
                result.add(converter.instantiateFrom(rec));
        }
        // Without a setter the elements are returned as an Object[] in record order; with one, the
        // ArrayList itself is returned.
        return propertyDescriptor.getWriteMethod() == null ? result.toArray() : result;
    }
}
