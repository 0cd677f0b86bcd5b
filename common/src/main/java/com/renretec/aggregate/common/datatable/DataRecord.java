package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.validator.ValidationException;

import java.awt.Color;
import java.util.Date;

/**
 * One record of a table: a value per field of its format, starting with the fields' defaults.
 * <p>
 * The add* methods set the fields one after another from the first (the record keeps a position),
 * overwriting the defaults. Values are converted as {@link #setValue(String, Object)} describes.
 * <p>
 * A record is equal only to itself (it is mutable and used as a WeakHashMap key); tables compare
 * their records by value.
 */
public class DataRecord
{
    private TableFormat format;
    private Object[] values;
    private int position;

    public DataRecord(TableFormat format)
    {
        this.format = format;
        values = new Object[format.getFieldCount()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = format.getField(i).createDefault();
        }
    }

    /**
     * A record whose first fields take the given values, in order.
     */
    public DataRecord(TableFormat format, Object... values)
    {
        this(format);
        for (Object value : values)
        {
            addValue(value);
        }
    }

    public TableFormat getFormat()
    {
        return format;
    }

    void setFormat(TableFormat format)
    {
        this.format = format;
    }

    /**
     * @return the field's format or null if absent
     */
    public FieldFormat getFormat(String name)
    {
        return format.getField(name);
    }

    public FieldFormat getFormat(int index)
    {
        return format.getField(index);
    }

    public boolean hasField(String name)
    {
        return format.hasField(name);
    }

    private int index(String name)
    {
        int i = format.getFieldIndex(name);
        if (i == -1)
        {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i;
    }

    /**
     * @throws IllegalArgumentException if the field is absent (so do all getters but
     *             {@link #getDataTable(String)})
     */
    public Object getValue(String name)
    {
        return values[index(name)];
    }

    Object getValue(int index)
    {
        return values[index];
    }

    /**
     * Sets a value as it is, without conversion or checks (for decoding).
     */
    void putValue(int index, Object value)
    {
        values[index] = value;
    }

    /**
     * The value of a string field, or the text form of any other value.
     */
    public String getString(String name)
    {
        return getValueAsString(name);
    }

    public String getValueAsString(String name)
    {
        int i = index(name);
        return format.getField(i).valueToString(values[i]);
    }

    public Integer getInt(String name)
    {
        Number n = (Number) getValue(name);
        return n == null ? null : n.intValue();
    }

    public Long getLong(String name)
    {
        Number n = (Number) getValue(name);
        return n == null ? null : n.longValue();
    }

    public Boolean getBoolean(String name)
    {
        return (Boolean) getValue(name);
    }

    public Color getColor(String name)
    {
        return (Color) getValue(name);
    }

    /**
     * @return the nested table, or null if the field is absent or null
     */
    public DataTable getDataTable(String name)
    {
        return hasField(name) ? (DataTable) getValue(name) : null;
    }

    /**
     * Converts the value to the field's type (text is parsed, numbers are narrowed or widened) and
     * checks it against the field's rules.
     *
     * @throws IllegalArgumentException if the field is absent, the value does not fit the type, is
     *             null in a non-nullable field, is not one of fixed selection values or breaks a
     *             validator
     */
    public DataRecord setValue(String name, Object value)
    {
        return setValue(index(name), value);
    }

    DataRecord setValue(int index, Object value)
    {
        FieldFormat ff = format.getField(index);
        Object converted = ff.convert(value);
        try
        {
            ff.checkValue(converted);
        }
        catch (ValidationException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        values[index] = converted;
        return this;
    }

    /**
     * Sets the next field (the first on the first call).
     *
     * @throws IllegalStateException if every field has been set
     */
    public DataRecord addValue(Object value)
    {
        if (position >= values.length)
        {
            throw new IllegalStateException("Record has only " + values.length + " fields");
        }
        return setValue(position++, value);
    }

    public DataRecord addString(String value)
    {
        return addValue(value);
    }

    public DataRecord addInt(Integer value)
    {
        return addValue(value);
    }

    public DataRecord addLong(Long value)
    {
        return addValue(value);
    }

    public DataRecord addBoolean(Boolean value)
    {
        return addValue(value);
    }

    public DataRecord addDate(Date value)
    {
        return addValue(value);
    }

    public DataRecord addDataTable(DataTable value)
    {
        return addValue(value);
    }

    /**
     * A one-record table of this record's format holding this record.
     */
    public DataTable wrap()
    {
        DataTable table = new DataTable(format);
        table.addRecord(this);
        return table;
    }

    /**
     * A copy with copied values (nested tables and dates copied too) under the given format.
     */
    DataRecord copy(TableFormat newFormat)
    {
        DataRecord c = new DataRecord(new TableFormat());
        c.format = newFormat;
        c.values = new Object[values.length];
        for (int i = 0; i < values.length; i++)
        {
            c.values[i] = FieldFormat.copy(values[i]);
        }
        c.position = position;
        return c;
    }

    /**
     * "name=value, ..." as {@link DataTable#dataAsString(boolean, boolean, boolean)} prints one
     * record.
     */
    String dataAsString(boolean showFieldNames, boolean showHiddenFields, boolean multiline)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            FieldFormat ff = format.getField(i);
            if (ff.isHidden() && !showHiddenFields)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            if (showFieldNames)
                sb.append(ff.getName()).append('=');
            Object v = values[i];
            if (ff.getSelectionValues().containsKey(v))
                sb.append(ff.getSelectionValues().get(v));
            else if (v instanceof DataTable)
                sb.append('[').append(((DataTable) v).dataAsString(showFieldNames, showHiddenFields, multiline)).append(']');
            else if (ff.getType() == 'A' || ff.getType() == 'C')
                sb.append(v);
            else if (v != null)
                sb.append(ff.valueToString(v));
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return dataAsString(true, true, false);
    }
}
