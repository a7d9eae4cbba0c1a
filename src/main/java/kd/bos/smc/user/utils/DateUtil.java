package kd.bos.smc.user.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formats and the bounds of the current year used by the online-user statistics.
 */
public class DateUtil {

    public static final String TIME_DATE_FORMAT = "yyyyMMdd";

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    private DateUtil() {
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /**
     * 当年第一天 00:00:00
     */
    public static Date getCurrYearFirst() {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, so the result is January 1 at 00:00:00.000 once the year is
        // set.
        calendar.clear();
        // The year comes from a fresh instance because this one was just cleared.
        calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        return calendar.getTime();
    }

    /**
     * 当年最后一天 00:00:00
     */
    public static Date getCurrYearLast() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        // roll changes only the day of year and never the year, so January 1 wraps to December 31;
        // add would step back into the previous year.
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTime();
    }
}
