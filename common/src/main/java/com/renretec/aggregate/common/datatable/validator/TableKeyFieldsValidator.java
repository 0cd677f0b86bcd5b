package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Requires the combination of key field values (FieldFormat.setKeyField) to be unique across the
 * records of a table. A table whose format has no key fields always passes.
 */
public class TableKeyFieldsValidator implements TableValidator
{
    @Override
    public void validate(DataTable table) throws ValidationException
    {
        List<String> keys = new ArrayList<>();
        for (FieldFormat ff : table.getFormat())
        {
            if (ff.isKeyField())
            {
                keys.add(ff.getName());
            }
        }
        if (keys.isEmpty())
        {
            return;
        }
        Set<List<Object>> seen = new HashSet<>();
        for (DataRecord rec : table)
        {
            List<Object> combination = new ArrayList<>();
            for (String key : keys)
            {
                combination.add(rec.getValue(key));
            }
            if (!seen.add(combination))
            {
                throw new ValidationException("Duplicate key " + keys + " = " + combination);
            }
        }
    }
}
