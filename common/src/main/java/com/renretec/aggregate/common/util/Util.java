/*
 * Version parsing into a comparable number, and null-safe equality.
 */
package com.renretec.aggregate.common.util;

public class Util
{
    /**
     * Parses a version of the form "major.minor.release" ("5.61.21") into one number, MMmmrr (56121).
     */
    public static int parseVersion(String version)
    {
        String[] parts = version.trim().split("\\.");
        int result = 0;
        // Missing parts count as 0, so "5.61" gives 56100; a part of 100 or more spills into the
        // pair above, and a non-numeric part throws NumberFormatException.
        for (int i = 0; i < 3; i++)
        {
            result = result * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return result;
    }

    public static boolean equals(Object first, Object second)
    {
        return first == null ? second == null : first.equals(second);
    }
}
