package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;

/**
 * Base of the converters of one bean property, created by the converter of the bean that owns it
 * and sharing its settings; the owner's sample value (the parent value) supplies field defaults.
 */
public abstract class EssentialBeanPropertyFieldConverter implements AggreGateFieldConverter {

    protected final PropertyDescriptor propertyDescriptor;

    private final BeanPropertiesFieldConverter owner;

    public EssentialBeanPropertyFieldConverter(PropertyDescriptor propertyDescriptor, BeanPropertiesFieldConverter owner) {
        this.propertyDescriptor = propertyDescriptor;
        this.owner = owner;
    }

    /**
     * The field of the property, or null for none.
     */
    public abstract FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException;

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        FieldFormat ff = createFieldFormat(ownerClasses);
        if (ff != null)
            resultTableFormat.addField(ff);
        return ff;
    }

    public Object getParentValue() {
        return owner.getParameters().getValue();
    }

    public String getName() {
        return propertyDescriptor.getName();
    }

    public Class getType() {
        return propertyDescriptor.getPropertyType();
    }

    public boolean getIncludeReadOnlyProperties() {
        return owner.getIncludeReadOnlyProperties();
    }

    public Class getStopClass() {
        return owner.getStopClass();
    }
}
