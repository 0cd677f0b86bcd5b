package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

/**
 * Converts an {@link AggreGateBean}, whose format is predefined: the format of a new instance of
 * the class instead of one built from its properties. Always a 'T' field whose default is an empty
 * table of that format, even at the top of a format (FormatConstructor unwraps it there). Values
 * travel through the bean properties as in {@link BeanPropertiesFieldConverter}.
 */
public class PredefinedFieldConverter extends BeanPropertiesFieldConverter {

    public PredefinedFieldConverter(ConverterParameters converterParameters) {
        super(converterParameters);
    }

    @Override
    public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        FieldFormat ff = FieldFormat.create(getParameters().getName(), 'T');
        ff.setDefault(new SimpleDataTable(createTableFormat(ownerClasses)));
        resultTableFormat.addField(ff);
        return ff;
    }

    @Override
    protected TableFormat createTableFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        return ((AggreGateBean) instantiateDestinationObject()).getFormat();
    }
}
