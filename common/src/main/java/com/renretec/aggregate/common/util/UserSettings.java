package com.renretec.aggregate.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Display preferences of the user.
 */
public class UserSettings
{
    public String getDateTimePattern()
    {
        return "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * A formatter for the pattern in the time zone, or in the default zone when it is null.
     */
    public SimpleDateFormat createDateFormatter(String pattern, TimeZone timeZone)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZone != null)
        {
            format.setTimeZone(timeZone);
        }
        return format;
    }
}
