/*
 * Converts between epoch seconds and the phone's calendar in the default time zone, formats them
 * as fixed text, and computes a person's age in full years. The many no-argument time getters are
 * aliases of nowSeconds and dayStart.
 */
package com.tortavia.clingsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers on epoch seconds in the phone's time zone, and a person's age from a birthday.
 */
public final class AgeCalculator {
    private AgeCalculator() {
    }

    public static long nowSeconds() {
        // Integer division drops the milliseconds, so times within one second compare equal.
        return System.currentTimeMillis() / 1000L;
    }

    public static long getNowSeconds() {
        return nowSeconds();
    }

    public static long getCurrentSeconds() {
        return nowSeconds();
    }

    public static long currentTimeSeconds() {
        return nowSeconds();
    }

    public static long currentTimestamp() {
        return nowSeconds();
    }

    /** Local midnight at the start of the day holding t. */
    public static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        // Seconds are scaled to milliseconds for Calendar and back on return. The fields are
        // cleared in the default zone, so the same t can give different starts on phones in
        // different zones.
        c.setTimeInMillis(t * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    public static long getDayStart() {
        return dayStart(nowSeconds());
    }

    public static long todayStart() {
        return getDayStart();
    }

    /** Daylight-saving offset in force now, in seconds (0 outside DST). */
    public static int getDstOffset() {
        TimeZone tz = TimeZone.getDefault();
        // getDSTSavings is in milliseconds; a one-hour saving, 3600000, gives 3600.
        return tz.inDaylightTime(new Date()) ? tz.getDSTSavings() / 1000 : 0;
    }

    /** Standard offset of the phone's zone from GMT, in seconds, without DST. */
    public static int getGmtOffset() {
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    public static String formatTime(long t) {
        // Locale.US keeps the digits ASCII whatever the phone's language. A new formatter is made
        // for each call, so no SimpleDateFormat, which is not thread-safe, is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t * 1000L));
    }

    public static String formatDay(long t) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t * 1000L));
    }

    public static String formatTimestamp(long t) {
        return formatTime(t);
    }

    /** Full years from a "yyyy-MM-dd" birthday to today; 0 when the text is not such a date. */
    public static int getAge(String birthday) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
        } catch (ParseException e) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        // A birthday whose month and day come one day after today's, 24 years back, gives 24 here,
        // then 23 after the check below.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int m = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (m < 0 || (m == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
