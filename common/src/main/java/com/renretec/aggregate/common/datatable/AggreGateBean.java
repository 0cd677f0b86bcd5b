package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;

/**
 * A bean bound to a table format: its properties carry the values of the format's fields of the
 * same names. The (format, record) constructor fills them as {@link DataTableConversion} reads
 * beans; it runs before a subclass's field initializers, which therefore win.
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
