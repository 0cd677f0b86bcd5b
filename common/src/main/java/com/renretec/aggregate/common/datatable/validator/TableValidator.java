package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Checks a whole table (rules that span records).
 */
public interface TableValidator
{
    void validate(DataTable table) throws ValidationException;
}
