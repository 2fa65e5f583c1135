/*
 * Formats counts by dividing into thousands or millions and truncating to one decimal.
 */
package com.welsazo.android.common.util;

import java.util.Locale;

/**
 * Short display form of a count: 999 stays "999", 1234 gives "1.2K", 2500000 gives "2.5M".
 */
public final class CountFormatter {

    private CountFormatter() {
    }

    public static String format(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return shorten(count / 1000.0) + "K";
        }
        return shorten(count / 1000000.0) + "M";
    }

    private static String shorten(double value) {
        // Truncates instead of rounding, with a point decimal separator: 1999 gives 1.999, floored
        // to 1.9. A trailing ".0" is dropped, so 2000 gives "2K".
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
