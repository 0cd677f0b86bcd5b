/*
 * String helpers: appending a line with a newline, a null-or-empty test, and joining values with a
 * separator.
 */
package com.renretec.aggregate.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class StringUtils
{
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    public static void appendLine(StringBuilder sb, String line)
    {
        sb.append(line).append('\n');
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static String print(Collection<?> col)
    {
        // Joins with ", ".
        return print(col.toArray(), ", ");
    }

    public static String print(Object[] objects, String separator)
    {
        // The separator is added only once the output is non-empty, so a first element that prints
        // as "" gets no separator after it: ["", "b"] with "," gives "b".
        StringBuilder sb = new StringBuilder();
        for (Object o : objects)
        {
            if (sb.length() > 0)
            {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
