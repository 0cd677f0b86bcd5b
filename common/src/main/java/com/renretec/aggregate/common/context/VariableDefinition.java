package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A variable of a context: its name, value format (null: any) and whether it may be read and
 * written.
 */
public class VariableDefinition
{
    private final String name;
    private final TableFormat format;
    private final boolean readable;
    private final boolean writable;

    public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable)
    {
        this.name = name;
        this.format = format;
        this.readable = readable;
        this.writable = writable;
    }

    public String getName()
    {
        return name;
    }

    public TableFormat getFormat()
    {
        return format;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public boolean isWritable()
    {
        return writable;
    }
}
