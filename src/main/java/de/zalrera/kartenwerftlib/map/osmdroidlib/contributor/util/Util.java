/*
 * Builds SimpleDateFormat objects for GPX times, with or without milliseconds, using the US locale
 * and the UTC zone. Each call returns a new formatter, so callers never share one between threads.
 */
package de.zalrera.kartenwerftlib.map.osmdroidlib.contributor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPX time stamps: ISO 8601 in UTC.
 */
public class Util {

    public static SimpleDateFormat UTCSimpleDateFormat() {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public static SimpleDateFormat UTCSimpleDateFormat_WithSecondDigits() {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public static String convertTimestampToUTCString(final long timestamp) {
        return UTCSimpleDateFormat().format(new Date(timestamp));
    }

    private static SimpleDateFormat utc(final String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
