package com.renretec.aggregate.common.datatable.validator;

import java.util.regex.Pattern;

/**
 * Accepts a value whose text form matches the whole regular expression; otherwise fails with the
 * given message.
 */
public class RegexValidator implements FieldValidator
{
    private final Pattern pattern;
    private final String message;

    public RegexValidator(String regex, String message)
    {
        this.pattern = Pattern.compile(regex);
        this.message = message;
    }

    @Override
    public void validate(Object value) throws ValidationException
    {
        if (!pattern.matcher(value.toString()).matches())
        {
            throw new ValidationException(message + ": " + value);
        }
    }
}
