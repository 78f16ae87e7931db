package com.dorbevex.android.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for attributes, crash reports and logs. A new format is made per call, since
 * SimpleDateFormat is not thread-safe.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * For example 2026-12-17 15:04:05.
     */
    public static String convertDateTimeToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * For example 2026-12-17.
     */
    public static String convertDateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * A log's date with its time zone, as the backend gets it: 2026-12-17T15:04:05.123+0100.
     */
    public static final class DateFormatter {

        private DateFormatter() {
        }

        public static String format(Date date) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
        }
    }
}
