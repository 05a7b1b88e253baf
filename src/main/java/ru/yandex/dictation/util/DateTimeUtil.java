package ru.yandex.dictation.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.yandex.dictation.R;

public class DateTimeUtil {

    public static boolean isToday(long timeInMillis) {
        return isSameDay(timeInMillis, System.currentTimeMillis());
    }

    /**
     * Both instants are split into days in the default time zone and locale calendar.
     */
    public static boolean isSameDay(long timeInMillis1, long timeInMillis2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timeInMillis1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(timeInMillis2);

        return isSameDay(cal1, cal2);
    }

    /**
     * <p>Checks if two calendars represent the same day ignoring time.</p>
     *
     * @param cal1 the first calendar, not altered, not null
     * @param cal2 the second calendar, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Era is compared too, so year numbers from different eras are not treated as the same
        // day.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Checks if specified data is yesterday.
     */
    public static boolean isYesterday(long timeInMillis) {
        Calendar yesterday = Calendar.getInstance();
        // Adding -1 day rolls across month and year bounds, e.g. 1 January checks against 31
        // December of the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        return isSameDay(timeInMillis, yesterday.getTimeInMillis());
    }

    /**
     * Checks if specified data is in current week, but before today.
     */
    public static boolean isEarlierThisWeek(long timeInMillis) {
        Calendar firstDayOfWeek = Calendar.getInstance();
        // The first day of the week depends on the locale (e.g. Sunday or Monday). Only the day is
        // changed; the time of day is kept but ignored later.
        firstDayOfWeek.set(Calendar.DAY_OF_WEEK, firstDayOfWeek.getFirstDayOfWeek());

        return isWithinDatePast(timeInMillis, firstDayOfWeek);
    }

    /**
     * Checks if specified data is in current month, but before today.
     */
    public static boolean isEarlierThisMonth(long timeInMillis) {
        // On the first day of the month no time qualifies, since the range ends before today.
        Calendar firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);

        return isWithinDatePast(timeInMillis, firstDayOfMonth);
    }

    /**
     * Checks if specified date is in current year, but before today.
     */
    public static boolean isEarlierThisYear(long timeInMillis) {
        Calendar firstDayOfYear = Calendar.getInstance();
        firstDayOfYear.set(Calendar.DAY_OF_YEAR, 1);

        return isWithinDatePast(timeInMillis, firstDayOfYear);
    }

    /**
     * True when past's day <= the day of timeInMillis < today. With a Monday week start and today
     * Wednesday, Monday and Tuesday match; Wednesday does not.
     */
    public static boolean isWithinDatePast(long timeInMillis, Calendar past) {
        Calendar toCheck = Calendar.getInstance();
        toCheck.setTimeInMillis(timeInMillis);

        return isWithinDatePast(toCheck, past);
    }

    public static boolean isWithinDatePast(Calendar cal, Calendar past) {
        if (cal == null || past == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Today is taken fresh on each call, so results can change across midnight.
        Calendar today = Calendar.getInstance();
        return isBeforeDay(cal, today) && !isBeforeDay(cal, past);
    }

    /**
     * Checks if time1 before time2 ignoring time.
     */
    public static boolean isBeforeDay(long timeInMillis1, long timeInMillis2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timeInMillis1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(timeInMillis2);

        return isBeforeDay(cal1, cal2);
    }

    /**
     * <p>Checks if one calendar is before the second ignoring time.</p>
     *
     * @param cal1 the first calendar, not altered, not null
     * @param cal2 the second calendar, not altered, not null
     * @return true if cal1 is before day of cal2
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    public static boolean isBeforeDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Compares era, then year, then day of year. Each step decides as soon as the values
        // differ, so the time of day never counts.
        if (cal1.get(Calendar.ERA) < cal2.get(Calendar.ERA)) {
            return true;
        }
        if (cal1.get(Calendar.ERA) > cal2.get(Calendar.ERA)) {
            return false;
        }
        if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) {
            return true;
        }
        if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
            return false;
        }
        return cal1.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getFormattedTime(Context context, long timeInMillis) {
        return getFormattedTime(context, new Date(timeInMillis));
    }

    public static String getFormattedTime(Context context, Date date) {
        DateFormat timeFormat = getShortTimeFormat(context);
        return timeFormat.format(date);
    }

    /**
     * Follows the system 12/24-hour setting. A new formatter is built on each call, so none is
     * shared between threads.
     */
    private static DateFormat getShortTimeFormat(Context context) {
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
        int res;

        if (is24Hour) {
            res = R.string.twenty_four_hour_time_format;
        } else {
            res = R.string.twelve_hour_time_format;
        }

        return new SimpleDateFormat(context.getString(res));
    }

    public static String getFormattedDateAndTime(Context context, long timeInMillis) {
        String date = getFormattedDate(context, timeInMillis);
        String time = getFormattedTime(context, timeInMillis);

        // The placeholder string fixes the order and separators of date and time per locale.
        return context.getString(R.string.date_and_time_placeholder, date, time);
    }

    public static String getFormattedDate(Context context, long timeInMillis) {
        return DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_DATE);
    }

    private DateTimeUtil() {
    }
}
