package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.datatable.validator.ValidationException;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A table: a format and records in that format, plus an optional quality and timestamp.
 * <p>
 * Rules: adding past the format's maximum record count throws IllegalStateException; a new table
 * has no records (an editor pads up to the minimum); {@link #validate()} checks the record count
 * against min and max, every value against its field's rules and the table validators.
 * <p>
 * Text encoding ({@link #encode()}, {@link #DataTable(String)}), built from elements. An element
 * is {@code <content>}: nested elements as they are, or a text with {@code \ < >} written as
 * {@code \\ \l \g}; {@code <\N>} is a null.
 *
 * <pre>
 * table   = "&lt;F=" format "&gt;" { "&lt;R=" record "&gt;" } [ "&lt;Q=" quality "&gt;" ] [ "&lt;T=" timestamp "&gt;" ]
 * format  = see TableFormat.encode (fields as in FieldFormat.encode)
 * record  = { "&lt;" value "&gt;" }     one element per field, in field order
 * value   = the field's valueToString text, escaped ('T' and 'A' values are nested elements)
 * quality = decimal integer;  timestamp = milliseconds since 1970
 * </pre>
 *
 * Decoding errors throw {@link DataTableException}.
 */
public class DataTable implements Iterable<DataRecord>, Cloneable
{
    static final String NULL = "\\N";

    private TableFormat format;
    private List<DataRecord> records = new ArrayList<>();
    private Integer quality;
    private Date timestamp;

    public DataTable()
    {
        this(new TableFormat());
    }

    public DataTable(TableFormat format)
    {
        this.format = format;
    }

    /**
     * Decodes the text {@link #encode()} writes.
     */
    public DataTable(String encoded) throws DataTableException
    {
        try
        {
            for (String el : elements(encoded))
            {
                if (el.length() < 2 || el.charAt(1) != '=')
                {
                    throw new DataTableException("Bad table element: " + el);
                }
                String v = el.substring(2);
                switch (el.charAt(0))
                {
                    case 'F':
                        format = TableFormat.decode(v);
                        break;
                    case 'R':
                        List<String> texts = elements(v);
                        if (format == null || texts.size() != format.getFieldCount())
                        {
                            throw new DataTableException("Record does not fit the format: " + v);
                        }
                        DataRecord rec = new DataRecord(format);
                        for (int i = 0; i < texts.size(); i++)
                        {
                            rec.putValue(i, format.getField(i).decodeValue(texts.get(i)));
                        }
                        addRecord(rec);
                        break;
                    case 'Q':
                        quality = Integer.valueOf(v);
                        break;
                    case 'T':
                        timestamp = new Date(Long.parseLong(v));
                        break;
                    default:
                        throw new DataTableException("Unknown table tag: " + el);
                }
            }
        }
        catch (IllegalArgumentException | IllegalStateException ex)
        {
            throw new DataTableException("Bad table: " + ex.getMessage(), ex);
        }
        if (format == null)
        {
            throw new DataTableException("No table format: " + encoded);
        }
    }

    /**
     * The text form described in the class comment.
     */
    public String encode()
    {
        StringBuilder sb = new StringBuilder(wrap("F=" + format.encode()));
        for (DataRecord rec : records)
        {
            StringBuilder r = new StringBuilder();
            for (int i = 0; i < format.getFieldCount(); i++)
            {
                r.append(wrap(format.getField(i).encodeValue(rec.getValue(i))));
            }
            sb.append(wrap("R=" + r));
        }
        if (quality != null)
            sb.append(wrap("Q=" + quality));
        if (timestamp != null)
            sb.append(wrap("T=" + timestamp.getTime()));
        return sb.toString();
    }

    static String wrap(String content)
    {
        return "<" + content + ">";
    }

    /**
     * A text as element content (null allowed).
     */
    static String escape(String text)
    {
        return text == null ? NULL : text.replace("\\", "\\\\").replace("<", "\\l").replace(">", "\\g");
    }

    /**
     * The text of an escaped element content (null for \N).
     */
    static String text(String content)
    {
        if (content.equals(NULL))
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.length(); i++)
        {
            char c = content.charAt(i);
            if (c == '\\' && i + 1 < content.length())
            {
                c = content.charAt(++i);
                c = c == 'l' ? '<' : c == 'g' ? '>' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits a sequence of elements into their contents as written (escaped, nested elements kept).
     */
    static List<String> elements(String text) throws DataTableException
    {
        List<String> result = new ArrayList<>();
        int start = 0;
        int depth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (depth == 0 && c != '<')
            {
                throw new DataTableException("'<' expected at position " + i);
            }
            if (c == '<' && depth++ == 0)
                start = i + 1;
            else if (c == '>' && --depth == 0)
                result.add(text.substring(start, i));
        }
        if (depth != 0)
        {
            throw new DataTableException("Unclosed element at end of text");
        }
        return result;
    }

    public TableFormat getFormat()
    {
        return format;
    }

    /**
     * @return the field's format or null if absent
     */
    public FieldFormat getFormat(String field)
    {
        return format.getField(field);
    }

    public int getFieldCount()
    {
        return format.getFieldCount();
    }

    public int getRecordCount()
    {
        return records.size();
    }

    public List<DataRecord> getRecords()
    {
        return Collections.unmodifiableList(records);
    }

    @Override
    public Iterator<DataRecord> iterator()
    {
        return getRecords().iterator();
    }

    public DataRecord getRecord(int index)
    {
        return records.get(index);
    }

    /**
     * @return the first record, or null if there is none
     */
    public DataRecord rec()
    {
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * @return the index of this very record (not of an equal one), or -1
     */
    public int findIndex(DataRecord record)
    {
        for (int i = 0; i < records.size(); i++)
        {
            if (records.get(i) == record)
                return i;
        }
        return -1;
    }

    /**
     * Adds a record of the fields' defaults.
     *
     * @throws IllegalStateException if the table holds the maximum number of records
     */
    public DataRecord addRecord()
    {
        return addRecord(new DataRecord(format));
    }

    /**
     * Adds a record whose first fields take the given values, in order.
     */
    public DataRecord addRecord(Object... values)
    {
        return addRecord(new DataRecord(format, values));
    }

    /**
     * Adds a record whose format has the same field names and types as the table's.
     *
     * @throws IllegalArgumentException if the record's fields differ
     * @throws IllegalStateException if the table holds the maximum number of records
     */
    public DataRecord addRecord(DataRecord record)
    {
        TableFormat rf = record.getFormat();
        boolean fits = rf.getFieldCount() == format.getFieldCount();
        for (int i = 0; fits && i < rf.getFieldCount(); i++)
        {
            fits = rf.getField(i).getName().equals(format.getField(i).getName()) && rf.getField(i).getType() == format.getField(i).getType();
        }
        if (!fits)
        {
            throw new IllegalArgumentException("Record format " + rf + " does not fit table format " + format);
        }
        if (records.size() >= format.getMaxRecords())
        {
            throw new IllegalStateException("Table cannot hold more than " + format.getMaxRecords() + " records");
        }
        records.add(record);
        return record;
    }

    /**
     * @return the removed record, or null if the index is out of range
     */
    public DataRecord removeRecord(int index)
    {
        return index >= 0 && index < records.size() ? records.remove(index) : null;
    }

    /**
     * @return the first record whose field holds the value (converted to the field's type), or null
     */
    public DataRecord select(String field, Object value)
    {
        FieldFormat ff = format.getField(field);
        if (ff == null)
            return null;
        Object converted;
        try
        {
            converted = ff.convert(value);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
        for (DataRecord rec : records)
        {
            if (Util.equals(rec.getValue(field), converted))
                return rec;
        }
        return null;
    }

    /**
     * Gives every record its own copy of the format, so that a record's field flags can change
     * alone.
     */
    public void splitFormat()
    {
        for (DataRecord rec : records)
        {
            rec.setFormat(format.clone());
        }
    }

    /**
     * Checks the record count against the format's bounds, each value against its field's rules
     * (nullable, fixed selection values, validators) and the table validators.
     */
    public void validate() throws ValidationException
    {
        if (records.size() < format.getMinRecords() || records.size() > format.getMaxRecords())
        {
            throw new ValidationException("Record count " + records.size() + " is outside " + format.getMinRecords() + ".." + format.getMaxRecords());
        }
        for (DataRecord rec : records)
        {
            for (int i = 0; i < format.getFieldCount(); i++)
            {
                format.getField(i).checkValue(rec.getValue(i));
            }
        }
        for (TableValidator v : format.getTableValidators())
        {
            v.validate(this);
        }
    }

    public Integer getQuality()
    {
        return quality;
    }

    public void setQuality(Integer quality)
    {
        this.quality = quality;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Same as dataAsString(true, true, false).
     */
    public String dataAsString()
    {
        return dataAsString(true, true, false);
    }

    /**
     * Records as "name=value, name=value" (selection labels instead of values, nested tables in
     * brackets), joined by "; " or, if multiline, by line breaks.
     *
     * @param showFieldNames prefix each value with "name="
     * @param showHiddenFields include hidden fields
     * @param multiline one line per record
     */
    public String dataAsString(boolean showFieldNames, boolean showHiddenFields, boolean multiline)
    {
        StringBuilder sb = new StringBuilder();
        for (DataRecord rec : records)
        {
            if (sb.length() > 0)
                sb.append(multiline ? "\n" : "; ");
            sb.append(rec.dataAsString(showFieldNames, showHiddenFields, multiline));
        }
        return sb.toString();
    }

    /**
     * A deep copy: format, records and nested tables are copied; records with a split format get
     * a copy of theirs.
     */
    @Override
    public DataTable clone()
    {
        try
        {
            DataTable c = (DataTable) super.clone();
            c.format = format.clone();
            c.records = new ArrayList<>();
            for (DataRecord rec : records)
            {
                c.records.add(rec.copy(rec.getFormat() == format ? c.format : rec.getFormat().clone()));
            }
            c.timestamp = (Date) FieldFormat.copy(timestamp);
            return c;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Equal formats and equal values record by record.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof DataTable))
            return false;
        DataTable t = (DataTable) o;
        if (!format.equals(t.format) || records.size() != t.records.size())
            return false;
        for (int i = 0; i < records.size(); i++)
        {
            for (int j = 0; j < format.getFieldCount(); j++)
            {
                if (!Objects.equals(records.get(i).getValue(j), t.records.get(i).getValue(j)))
                    return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int h = format.hashCode();
        for (DataRecord rec : records)
        {
            for (int j = 0; j < format.getFieldCount(); j++)
                h = h * 31 + Objects.hashCode(rec.getValue(j));
        }
        return h;
    }

    @Override
    public String toString()
    {
        return dataAsString();
    }
}
