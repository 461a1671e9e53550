package com.telvatec.common.payload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats timestamps for payloads.
 */
public class TimestampHelper {
    /**
     * @param date  the time to format
     * @param local true for the local time zone with its offset, false for UTC
     * @return the time in ISO 8601 form, e.g. 2026-12-18T12:00:00.000Z
     */
    public static String formatTimeStampISO8601(Date date, boolean local) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(local ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
