/*
 * Compares by content: equals uses Arrays.equals on the bytes, so two instances with equal names
 * and equal byte contents match even when they hold different arrays.
 */
package com.renretec.aggregate.common.data;

import java.util.Arrays;
import java.util.Objects;

/**
 * A named binary value, the value type of 'A' fields.
 */
public class Data
{
    private final String name;
    private final byte[] data;

    public Data(String name, byte[] data)
    {
        this.name = name;
        // The array is stored as given, so later changes to it by the caller show through getData
        // and alter equality.
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Data))
            return false;
        Data other = (Data) o;
        return Objects.equals(name, other.name) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode()
    {
        // Combines the name hash (0 for null) with the content hash, matching what equals
        // compares.
        return Objects.hashCode(name) * 31 + Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        // A null array prints as 0 bytes; name "img" with 12 bytes prints "img (12 bytes)".
        return name + " (" + (data != null ? data.length : 0) + " bytes)";
    }
}
