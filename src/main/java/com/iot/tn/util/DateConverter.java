/*
 * Formats the moment a Calendar holds, using the given pattern in the default locale.
 */
package com.iot.tn.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateConverter {

    public static String calToText(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Without this the formatter would use the device's time zone instead of the calendar's.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
