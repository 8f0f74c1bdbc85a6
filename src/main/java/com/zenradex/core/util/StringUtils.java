/*
 * Small string helpers for blank checks, space padding and number display.
 */
package com.zenradex.core.util;

import java.text.NumberFormat;
import java.util.Arrays;

public class StringUtils {

    public static boolean isNullOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** A string of exactly count spaces. */
    public static String makeSpaces(int count) {
        // Zero or a negative count gives "" instead of failing on a negative array size.
        if (count <= 0)
            return "";
        char[] spaces = new char[count];
        Arrays.fill(spaces, ' ');
        return new String(spaces);
    }

    public static String toBoldNumberString(int number) {
        return toBoldNumberString(number, true);
    }

    /**
     * A number for prominent display in a plain-text line: grouped digits ("12,345"), or with
     * shorten, large values abbreviated ("12.3K", "1.2M").
     */
    public static String toBoldNumberString(int number, boolean shorten) {
        int abs = Math.abs(number);
        // Below 10,000 the value is shown in full with grouping, for example 9999 gives "9,999" in
        // an English locale.
        if (!shorten || abs < 10000)
            return NumberFormat.getIntegerInstance().format(number);
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        // The 999950 cut keeps rounding from giving "1,000K": 999,949 gives "999.9K", while
        // 999,950 rounds to "1M". The sign is kept because number, not abs, is formatted.
        if (abs < 999950)
            return format.format(number / 1000.0) + "K";
        return format.format(number / 1000000.0) + "M";
    }
}
