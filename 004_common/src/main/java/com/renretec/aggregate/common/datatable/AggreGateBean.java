package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;

/**
 * A bean bound to a table format: its properties carry the values of the format's fields of the
 * same names. {@link DataTableConversion} converts such beans to and from tables.
 * <p>
 * The (format, record) constructor fills the properties from the record's fields of the same names
 * (as {@link DataTableConversion#beansFromTable(DataTable, Class, TableFormat)} does); fields with
 * no property and properties with no field are left out, and a null value leaves the property as
 * it is. It runs before the subclass's own field initializers, so properties that a subclass
 * initializes in their declaration are overwritten by those initializers.
 */
public abstract class AggreGateBean
{
    private final TableFormat format;

    public AggreGateBean(TableFormat format)
    {
        this.format = format;
    }

    /**
     * @throws IllegalArgumentException if a value does not fit its property
     */
    public AggreGateBean(TableFormat format, DataRecord data)
    {
        this(format);
        try
        {
            DataTableConversion.converter(getClass(), false).setPropertiesFrom(data, this);
        }
        catch (AggreGateConversionException | DataTableException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public TableFormat getFormat()
    {
        return format;
    }
}
