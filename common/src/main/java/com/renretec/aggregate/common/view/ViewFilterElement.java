/*
 * Holds a filter as a tree of elements in memory and converts it to and from its table form. The
 * DataRecord constructor reads one record and recurses into its nested table. toDataTable writes
 * the tree back through addTo, one record per element. equals and hashCode cover the whole tree,
 * so an element decoded from a table can be compared with one built by the setters.
 */
package com.renretec.aggregate.common.view;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One element of a storage view filter: a condition ({@code column operation value}, e.g.
 * "EQUALS") or, with type {@link #TYPE_GROUP}, a group of nested elements. The logical value tells
 * how an element joins the elements before it in its group: {@link #LOGICAL_AND} or
 * {@link #LOGICAL_OR}. As a table, an element is one record of
 * {@code <type><I><column><S><operation><S><value><S><logical><I><nested><T>}, nested holding one
 * such record per nested element (null when there is none).
 */
public class ViewFilterElement
{
    public static final int TYPE_CONDITION = 0;
    public static final int TYPE_GROUP = 1;

    public static final int LOGICAL_AND = 1;
    public static final int LOGICAL_OR = 2;

    /**
     * The same format is used for the top-level table and for every nested table, which is what
     * lets the reader and writer recurse.
     */
    private static final TableFormat FORMAT = new TableFormat();

    static
    {
        FORMAT.addField(FieldFormat.create("<type><I>"));
        FORMAT.addField(FieldFormat.create("<column><S><F=N>"));
        FORMAT.addField(FieldFormat.create("<operation><S><F=N>"));
        FORMAT.addField(FieldFormat.create("<value><S><F=N>"));
        FORMAT.addField(FieldFormat.create("<logical><I>"));
        FORMAT.addField(FieldFormat.create("<nested><T><F=N>"));
    }

    /**
     * A new element is a condition joined with AND until the setters change it.
     */
    private int type = TYPE_CONDITION;
    private String column;
    private String operation;
    private String value;
    private int logical = LOGICAL_AND;
    private final List<ViewFilterElement> nested = new ArrayList<>();

    public ViewFilterElement()
    {
    }

    /**
     * Reads one record and, if its nested table is present, one child per nested record, recursing
     * to any depth; a null nested table leaves the child list empty.
     */
    public ViewFilterElement(DataRecord rec)
    {
        type = rec.getInt("type");
        column = rec.getString("column");
        operation = rec.getString("operation");
        value = rec.getString("value");
        logical = rec.getInt("logical");
        DataTable children = rec.getDataTable("nested");
        if (children != null)
        {
            for (DataRecord child : children)
            {
                nested.add(new ViewFilterElement(child));
            }
        }
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setColumn(String column)
    {
        this.column = column;
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setLogical(int logical)
    {
        this.logical = logical;
    }

    public void addNested(ViewFilterElement element)
    {
        nested.add(element);
    }

    /**
     * The result holds exactly one record, this element; its children sit in that record's nested
     * field.
     */
    public DataTable toDataTable()
    {
        DataTable table = new SimpleDataTable(FORMAT);
        addTo(table);
        return table;
    }

    private void addTo(DataTable table)
    {
        // An empty child list is written as null, not as an empty table; the reader treats null as
        // no children, so a round trip still compares equal.
        DataTable children = null;
        if (!nested.isEmpty())
        {
            children = new SimpleDataTable(FORMAT);
            for (ViewFilterElement child : nested)
            {
                child.addTo(children);
            }
        }
        table.addRecord().setValue("type", type).setValue("column", column).setValue("operation", operation).setValue("value", value).setValue("logical", logical).setValue("nested", children);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test lets a subclass compare equal to a plain element with the same
        // values.
        if (!(obj instanceof ViewFilterElement))
        {
            return false;
        }
        ViewFilterElement other = (ViewFilterElement) obj;
        // Children are compared with List.equals, which is order-sensitive and recursive: the same
        // conditions in another order are not equal.
        return type == other.type && logical == other.logical && Objects.equals(column, other.column) && Objects.equals(operation, other.operation) && Objects.equals(value, other.value) && nested.equals(other.nested);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields as equals, including the child list, so equal trees hash alike.
        return Objects.hash(type, column, operation, value, logical, nested);
    }
}
