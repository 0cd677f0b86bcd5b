package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataTableException;

/**
 * A value or a table breaks a rule of its format (nullable, selection values, validators, record
 * count).
 */
public class ValidationException extends DataTableException
{
    public ValidationException(String message)
    {
        super(message);
    }
}
