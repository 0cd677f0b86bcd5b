/*
 * Describes a table's shape and round-trips it through a tagged text form. encode writes only the
 * settings that differ from the defaults. decode starts from a new default format and applies each
 * element in turn, so an omitted element reads back as its default. Fields keep the order they
 * were added in, and their names are unique. The list getters return read-only views, so fields,
 * bindings and validators can only be added through the add methods.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Format of a table: its fields in order, the allowed record count (min..max, max
 * Integer.MAX_VALUE meaning unlimited), bindings, table validators and a naming expression.
 * <p>
 * Encoded form ({@link #encode()}): elements {@code <M=min><X=max><P=flags><N=naming expression>},
 * each left out when it has its default (0, unlimited, none, none), then {@code <B=binding>} per
 * binding, a binding being {@code <target><expression>}, then {@code <f=field>} per field in the
 * form of {@link FieldFormat#encode()}. Flags: U unresizable, A advanced, B bindings editable.
 * Table validators are not encoded.
 */
public class TableFormat implements Iterable<FieldFormat>, Cloneable
{
    /**
     * Index order is the field order, and encode and decode keep it; getField(int) and
     * getFieldIndex refer to it.
     */
    private List<FieldFormat> fields = new ArrayList<>();
    private int minRecords;
    /**
     * Integer.MAX_VALUE stands for "no upper bound" and is the value encode leaves out.
     */
    private int maxRecords = Integer.MAX_VALUE;
    private boolean unresizable;
    private boolean advanced;
    private boolean bindingsEditable;
    private List<Binding> bindings = new ArrayList<>();
    private List<TableValidator> tableValidators = new ArrayList<>();
    /**
     * Null means no naming expression; both encode and equals treat null as a case of its own.
     */
    private Expression namingExpression;

    public TableFormat()
    {
    }

    public TableFormat(int minRecords, int maxRecords)
    {
        this.minRecords = minRecords;
        this.maxRecords = maxRecords;
    }

    /**
     * Reads the form {@link #encode()} writes.
     */
    public static TableFormat decode(String encoded) throws DataTableException
    {
        TableFormat tf = new TableFormat();
        try
        {
            // Each element is one tag letter, then '=', then the value; elements are applied in
            // the order they appear.
            for (String el : DataTable.elements(encoded))
            {
                // This rejects an element shorter than two characters before charAt(1) could
                // throw, and also any element whose second character is not '='.
                if (el.length() < 2 || el.charAt(1) != '=')
                {
                    throw new DataTableException("Bad format element: " + el);
                }
                String v = el.substring(2);
                switch (el.charAt(0))
                {
                    case 'M':
                        tf.minRecords = Integer.parseInt(v);
                        break;
                    case 'X':
                        tf.maxRecords = Integer.parseInt(v);
                        break;
                    case 'P':
                        // The flags are found with contains, so their order and any repeats make
                        // no difference: "BU" sets the same two flags as "UB".
                        tf.unresizable = v.contains("U");
                        tf.advanced = v.contains("A");
                        tf.bindingsEditable = v.contains("B");
                        break;
                    case 'N':
                        tf.namingExpression = new Expression(DataTable.text(v));
                        break;
                    case 'B':
                        // A binding value holds two nested elements, target first, then
                        // expression. With fewer than two, get(1) throws
                        // IndexOutOfBoundsException, which the catch below turns into a
                        // DataTableException.
                        List<String> b = DataTable.elements(v);
                        tf.addBinding(DataTable.text(b.get(0)), DataTable.text(b.get(1)));
                        break;
                    case 'f':
                        tf.addField(FieldFormat.create(v));
                        break;
                    default:
                        throw new DataTableException("Unknown format tag: " + el);
                }
            }
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException ex)
        {
            throw new DataTableException("Bad table format: " + ex.getMessage(), ex);
        }
        // encode never writes validators, so a decoded format has none.
        return tf;
    }

    public String encode()
    {
        StringBuilder sb = new StringBuilder();
        // For example, min 0 and max 5 with no flags writes only the X element, and decode turns
        // the missing M back into 0.
        if (minRecords != 0)
            sb.append(DataTable.wrap("M=" + minRecords));
        if (maxRecords != Integer.MAX_VALUE)
            sb.append(DataTable.wrap("X=" + maxRecords));
        // The letters are always written in the order U, A, B, so an advanced, editable format
        // writes "AB".
        String flags = (unresizable ? "U" : "") + (advanced ? "A" : "") + (bindingsEditable ? "B" : "");
        if (!flags.isEmpty())
            sb.append(DataTable.wrap("P=" + flags));
        if (namingExpression != null)
            sb.append(DataTable.wrap("N=" + DataTable.escape(namingExpression.getText())));
        // Target and expression are escaped and wrapped separately, so characters that delimit
        // elements can appear inside them; decode reverses this with elements and text.
        for (Binding b : bindings)
            sb.append(DataTable.wrap("B=" + DataTable.wrap(DataTable.escape(b.getTarget())) + DataTable.wrap(DataTable.escape(b.getExpression()))));
        for (FieldFormat ff : fields)
            sb.append(DataTable.wrap("f=" + ff.encode()));
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException if a field of that name exists already
     */
    public TableFormat addField(FieldFormat ff)
    {
        // The lookup is by exact, case-sensitive name, the same rule getField(String) uses.
        if (hasField(ff.getName()))
        {
            throw new IllegalArgumentException("Duplicate field: " + ff.getName());
        }
        fields.add(ff);
        return this;
    }

    public FieldFormat getField(int index)
    {
        return fields.get(index);
    }

    /**
     * @return the field or null if absent
     */
    public FieldFormat getField(String name)
    {
        // This returns the first field with that name; addField keeps names unique, so at most one
        // can match.
        int i = getFieldIndex(name);
        return i == -1 ? null : fields.get(i);
    }

    /**
     * @return the index or -1 if absent
     */
    public int getFieldIndex(String name)
    {
        // This is a linear scan in field order, so its cost grows with the field count.
        for (int i = 0; i < fields.size(); i++)
        {
            if (fields.get(i).getName().equals(name))
                return i;
        }
        return -1;
    }

    public boolean hasField(String name)
    {
        return getFieldIndex(name) != -1;
    }

    public int getFieldCount()
    {
        return fields.size();
    }

    public List<FieldFormat> getFields()
    {
        // The view follows later addField calls, but trying to change the list through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(fields);
    }

    @Override
    public Iterator<FieldFormat> iterator()
    {
        // The iterator comes from the read-only view, so calling remove on it throws instead of
        // dropping a field.
        return getFields().iterator();
    }

    public int getMinRecords()
    {
        return minRecords;
    }

    public void setMinRecords(int minRecords)
    {
        this.minRecords = minRecords;
    }

    public int getMaxRecords()
    {
        return maxRecords;
    }

    public void setMaxRecords(int maxRecords)
    {
        this.maxRecords = maxRecords;
    }

    public boolean isUnresizable()
    {
        return unresizable;
    }

    public boolean isAdvanced()
    {
        return advanced;
    }

    public boolean isBindingsEditable()
    {
        return bindingsEditable;
    }

    public List<Binding> getBindings()
    {
        return Collections.unmodifiableList(bindings);
    }

    public void addBinding(Binding binding)
    {
        bindings.add(binding);
    }

    public void addBinding(String target, String expression)
    {
        addBinding(new Binding(target, expression));
    }

    public List<TableValidator> getTableValidators()
    {
        return Collections.unmodifiableList(tableValidators);
    }

    public void addTableValidator(TableValidator validator)
    {
        tableValidators.add(validator);
    }

    public Expression getNamingExpression()
    {
        return namingExpression;
    }

    public void setNamingExpression(Expression namingExpression)
    {
        this.namingExpression = namingExpression;
    }

    /**
     * A deep copy: the fields are copied, validators and bindings shared (they do not change).
     */
    @Override
    public TableFormat clone()
    {
        try
        {
            // super.clone copies the counts, flags and naming expression reference; the clone and
            // the original share that naming expression.
            TableFormat c = (TableFormat) super.clone();
            // The clone gets new lists, so adding a field or binding to the clone leaves the
            // original unchanged.
            c.fields = new ArrayList<>();
            for (FieldFormat ff : fields)
                c.fields.add(ff.clone());
            c.bindings = new ArrayList<>(bindings);
            c.tableValidators = new ArrayList<>(tableValidators);
            return c;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Fields, record bounds, flags, bindings and naming expression; validators do not count.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof TableFormat))
            return false;
        TableFormat t = (TableFormat) o;
        return minRecords == t.minRecords && maxRecords == t.maxRecords && unresizable == t.unresizable && advanced == t.advanced
                && bindingsEditable == t.bindingsEditable && fields.equals(t.fields) && bindings.equals(t.bindings)
                && Objects.equals(namingExpression, t.namingExpression);
    }

    @Override
    public int hashCode()
    {
        // Every input here is also compared by equals, so equal formats hash alike. Formats that
        // differ only in flags, bindings or naming expression still share a hash.
        return Objects.hash(fields, minRecords, maxRecords);
    }

    @Override
    public String toString()
    {
        return encode();
    }
}
