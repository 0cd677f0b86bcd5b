package com.renretec.aggregate.common.component.datatableeditor;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.DefaultBindingProcessor;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a binding processor of a table editor reads from and writes to: the bindings of the
 * model's table and that table's field formats. A target {@code field#enabled} makes the field of
 * the row read-only unless the value is true; {@code field#choices} takes a table whose rows give
 * a value (first field) and its label (second field, else the value) and makes them the field's
 * selection values. The formats written are the row's own (see DataTable.splitFormat).
 * <p>
 * The editor component subclasses this: it calls {@link #tableChanged()} after the user changed the
 * table, and may override {@link #writeReference} to refresh its view after calling super.
 */
public abstract class AbstractDataTableEditorBindingProvider implements ReferenceWriter
{
    public static final String PROPERTY_ENABLED = "enabled";
    public static final String PROPERTY_CHOICES = "choices";

    private final DataTableEditorModel model;
    private volatile DefaultBindingProcessor processor;

    protected AbstractDataTableEditorBindingProvider(DataTableEditorModel model)
    {
        this.model = model;
    }

    public DataTableEditorModel getModel()
    {
        return model;
    }

    public DataTable getTable()
    {
        return model.getDataTable();
    }

    public List<Binding> getBindings()
    {
        return getTable().getFormat().getBindings();
    }

    /**
     * Set by a processor when it starts, cleared when it stops.
     */
    public void setProcessor(DefaultBindingProcessor processor)
    {
        this.processor = processor;
    }

    /**
     * Tells the running processor (if any) to evaluate the bindings again.
     */
    public void tableChanged()
    {
        DefaultBindingProcessor current = processor;
        if (current != null)
        {
            current.process();
        }
    }

    /**
     * @throws IllegalArgumentException for a target that is not {@code field#enabled} or
     *             {@code field#choices} of a field of the table
     */
    @Override
    public void writeReference(String target, int row, Object value)
    {
        int hash = target.indexOf('#');
        String field = hash > 0 ? target.substring(0, hash) : target;
        String property = hash > 0 ? target.substring(hash + 1) : "";
        model.getTableLock().lock();
        try
        {
            FieldFormat ff = getTable().getRecord(row).getFormat(field);
            if (ff == null)
            {
                throw new IllegalArgumentException("Unknown field in binding target: " + target);
            }
            if (PROPERTY_ENABLED.equals(property))
            {
                ff.setReadonly(!Boolean.TRUE.equals(value));
            }
            else if (PROPERTY_CHOICES.equals(property))
            {
                Map<Object, String> choices = new LinkedHashMap<>();
                if (value != null)
                {
                    DataTable table = (DataTable) value;
                    for (DataRecord rec : table)
                    {
                        Object choice = rec.getValue(table.getFormat().getField(0).getName());
                        String label = table.getFieldCount() > 1 ? rec.getValueAsString(table.getFormat().getField(1).getName()) : String.valueOf(choice);
                        choices.put(choice, label);
                    }
                }
                ff.setSelectionValues(choices);
            }
            else
            {
                throw new IllegalArgumentException("Unknown property in binding target: " + target);
            }
        }
        finally
        {
            model.getTableLock().unlock();
        }
    }
}
