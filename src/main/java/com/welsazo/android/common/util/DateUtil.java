package com.welsazo.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    /**
     * Try to parse a date and returns null on error.
     */
    public static Date parseDate(String inDateStr) {
        Date aParsedDate = null;
        if(!StringUtil.isBlank(inDateStr)) {
	        // A new formatter per call keeps SimpleDateFormat instances from being shared across
	        // threads. The pattern requires a time zone, and any parse failure yields null.
	        SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	        try {
	            aParsedDate = aDateFormat.parse(inDateStr);
	        } catch (Exception pe) {
	        }
        }
        return aParsedDate;
    }
    
    /**
     * Formats the distance between a date and now as follows:
     * Less than 1 minute: seconds, at least 1s
     * Less than 1 hour: minutes, e.g. 59m
     * Less than 1 day: hours, e.g. 23h
     * Less than 30 days: days, e.g. 5d
     * Less than 360 days: months, e.g. 3mo
     * Otherwise: years, e.g. 2y
     */
    public static String formatRelativeTime(Date inDate) {
        final String aTimeStr;
        if (inDate == null) {
            aTimeStr = "";
        } else {
            final long aContentTime = inDate.getTime();
            final long aNow = new Date().getTime();
            // Future dates are measured the same way as past ones, and no sign marks them.
            final boolean aIsInFuture = aContentTime > aNow;
            final long aMillisAgo;
            if (aIsInFuture == false) {
                aMillisAgo = aNow - aContentTime;
            } else {
                aMillisAgo = aContentTime - aNow;
            }
            final long aSeconds = aMillisAgo / 1000;
            if (aSeconds < 1) {
                // Never return a time less than 1s
                aTimeStr = "1s";
            } else {
                // A month counts as 30 days and a year as 360, e.g. 350 days shows "11mo" and 400
                // days "1y". The L suffix matters: 30 days is 2,592,000,000 ms, which overflows
                // int, while one day (86,400,000) fits.
                if (aMillisAgo < 1 * 60 * 1000) {
                    // Less than 1 minute
                    aTimeStr = aMillisAgo / 1000 + "s";
                } else if (aMillisAgo < 1 * 60 * 60 * 1000) {
                    // Less than 1 hour
                    aTimeStr = (long) Math.floor(aMillisAgo / (60 * 1000)) + "m";
                } else if (aMillisAgo < 1 * 24 * 60 * 60 * 1000) {
                    // Less than 1 day
                    aTimeStr = (long) Math.floor((aMillisAgo / (60 * 60 * 1000))) + "h";
                } else if (aMillisAgo < 30 * 24 * 60 * 60 * 1000L) {
                    // Less than 1 month
                    aTimeStr = (long) Math.floor((aMillisAgo / (24 * 60 * 60 * 1000))) + "d";
                } else if (aMillisAgo < 12 * 30 * 24 * 60 * 60 * 1000L) {
                    // Less than 1 year
                    aTimeStr = (long) Math.floor((aMillisAgo / (30 * 24 * 60 * 60 * 1000L))) + "mo";
                } else {
                    aTimeStr = (long) Math.floor((aMillisAgo / (12 * 30 * 24 * 60 * 60 * 1000L))) + "y";
                }
            }
        }
        return aTimeStr;
    }
     
    /**
     * Formats a date in the specified pattern.
     */
    public static String formatDate(long inTimeMs, String inPattern) {
    	// The formatter uses the default locale and time zone.
    	SimpleDateFormat formatter = new SimpleDateFormat(inPattern);
    	return formatter.format(new Date(inTimeMs));
    }
}
