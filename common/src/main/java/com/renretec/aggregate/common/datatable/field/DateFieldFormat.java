/*
 * Converts between Date values and fixed-pattern UTC text for a 'D' field, with one shared
 * formatter serving both directions.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Format of a 'D' (date) field. Its text form is "yyyy-MM-dd HH:mm:ss.SSS" in UTC, e.g.
 * "2011-02-11 09:30:00.000"; {@link #valueFromString(String)} also accepts the form without
 * milliseconds.
 */
public class DateFieldFormat extends FieldFormat
{
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * The UTC zone lets the formatter print an Instant and keeps the text independent of the JVM's
     * default zone.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(PATTERN).withZone(ZoneOffset.UTC);

    public DateFieldFormat(String name)
    {
        super(name, 'D');
    }

    @Override
    public String valueToString(Object value)
    {
        // Any non-null value must be a Date; null maps to null.
        return value == null ? null : FORMATTER.format(((Date) value).toInstant());
    }

    @Override
    public Object valueFromString(String text)
    {
        if (text == null)
            return null;
        try
        {
            // Nineteen trimmed characters is the form without milliseconds, so "2011-02-11
            // 09:30:00" becomes "2011-02-11 09:30:00.000"; other lengths are parsed as given.
            String full = text.trim().length() == 19 ? text.trim() + ".000" : text.trim();
            return Date.from(LocalDateTime.parse(full, FORMATTER).toInstant(ZoneOffset.UTC));
        }
        catch (DateTimeParseException ex)
        {
            // Parse failures surface as IllegalArgumentException naming the expected pattern and
            // the raw text.
            throw new IllegalArgumentException("Bad date (" + PATTERN + " expected): " + text, ex);
        }
    }
}
