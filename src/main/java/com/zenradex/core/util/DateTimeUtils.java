/*
 * Formats dates for display relative to the device clock.
 */
package com.zenradex.core.util;

import android.text.format.DateUtils;

import java.util.Date;

public class DateTimeUtils {

    /**
     * A relative date ("5 min. ago", "yesterday") within the last week, the date itself before
     * that. A time ahead of the device clock counts as now. Null gives "".
     */
    public static String getDateString(Date date) {
        if (date == null)
            return "";
        long now = System.currentTimeMillis();
        // Clamping to now makes a server time that is ahead of the device clock show as now rather
        // than as a future time.
        long time = Math.min(date.getTime(), now);
        // MINUTE_IN_MILLIS makes the minute the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
