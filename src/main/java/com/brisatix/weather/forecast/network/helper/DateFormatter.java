/*
 * Formats instants as text with Joda-Time. Each method builds a formatter from a pattern or from
 * the medium date style. It applies either a fixed zone made from a millisecond offset or the
 * device default zone. The locale comes from the context's configuration or the default. On any
 * exception the method logs it and returns an empty string, so callers get "" rather than an
 * error.
 */
package com.brisatix.weather.forecast.network.helper;

import android.content.Context;
import android.os.Build;

import com.utility.DebugLog;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter {

    /**
     * timeZone is an offset in milliseconds, not hours. For example, 3600000 gives +01:00, so time
     * 0 with pattern "HH:mm" prints "01:00". An offset beyond about a day, or a bad pattern,
     * throws inside and yields "". With no locale set, month and day names follow the default
     * locale.
     */
    public static String formatTime(long time, int timeZone, String pattern) {
        String result = "";
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(pattern);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            result = format.print(new DateTime(time, dateTimeZone));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatCurrentTime(int timeZone, String pattern) {
        String result = "";
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(pattern);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            // Same as formatTime, except the instant is the clock value read at call time.
            result = format.print(new DateTime(System.currentTimeMillis(), dateTimeZone));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatTimeLocalized(long time, int timeZone, Context cxt) {
        String result = "";
        try {
            Locale locale;
            // From Android N the first entry of the configured locale list is used; older versions
            // only offer the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = cxt.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = cxt.getResources().getConfiguration().locale;
            }

            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dt = new DateTime(time, dateTimeZone);
            // Style "M-" means a medium-length date and no time part, laid out the way the chosen
            // locale writes dates.
            result = DateTimeFormat.forStyle("M-").withLocale(locale).print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatTimeWithPattern(long time, int timeZone, String pattern, Context cxt) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = cxt.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = cxt.getResources().getConfiguration().locale;
            }

            DateTimeFormatter format = DateTimeFormat.forPattern(pattern).withLocale(locale);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            result = format.print(new DateTime(time, dateTimeZone));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatCurrentDateLocalized(Context cxt) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = cxt.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = cxt.getResources().getConfiguration().locale;
            }
            // print(long) on a formatter with no zone set uses the device's default zone, unlike
            // the offset-based methods above.
            long time = Calendar.getInstance().getTime().getTime();
            result = DateTimeFormat.forStyle("M-").withLocale(locale).print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatCurrentDate(Context cxt, String formatStr) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = cxt.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = cxt.getResources().getConfiguration().locale;
            }
            long time = Calendar.getInstance().getTime().getTime();
            result = DateTimeFormat.forPattern(formatStr).withLocale(locale).print(time);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }
}
