package com.renretec.aggregate.common.datatable.validator;

/**
 * Checks one non-null value of a field.
 */
public interface FieldValidator
{
    void validate(Object value) throws ValidationException;
}
